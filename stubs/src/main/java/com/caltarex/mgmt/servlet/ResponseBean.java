// Stand-in for the management web platform's response bean (not available): names the page that
// shows it.
package com.caltarex.mgmt.servlet;

public interface ResponseBean {
  String getPageFile();
}
