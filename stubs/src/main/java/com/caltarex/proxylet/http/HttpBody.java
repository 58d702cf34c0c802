// Stand-in for the proxylet engine API (not available): a message body.
package com.caltarex.proxylet.http;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public interface HttpBody {
  byte[] getContent();
  byte[] getInternalContent();
  int getSize();
  String getContentAsString();
  void setContent(String content);
  void setContent(String content, String charset) throws UnsupportedEncodingException;
  void setContent(byte[] content, boolean copy);
  void setContent(byte[] content, int off, int len, boolean copy);
  void clearContent();
  OutputStream getOutputStream();
}
