// Stand-in for the management reporter's error (not available): an error code.
package com.caltarex.mgmt.reporter;

public class ReporterException extends Exception {

  public ReporterException(int code) {
    super("reporter error " + code);
  }
}
