// Stand-in for the WAP gateway's WSP codec (not available): a WSP-encoded message, its content
// type, headers and body.
package com.caltarex.wspcodec;

import alcatel.tess.hometop.gateways.utils.Bytes;

public class WSPMessage {

  private final Bytes contentType;
  private final Bytes headers;
  private final Bytes body;

  WSPMessage(Bytes contentType, Bytes headers, Bytes body) {
    this.contentType = contentType;
    this.headers = headers;
    this.body = body;
  }

  private static Bytes copy(Bytes b) {
    Bytes c = new Bytes();
    c.addByte(b);
    return c;
  }

  /** A copy that shares no buffer with this message. */
  public WSPMessage dup() {
    return new WSPMessage(copy(contentType), copy(headers), copy(body));
  }

  public Bytes getContentType() {
    return contentType;
  }

  public Bytes getHeaders() {
    return headers;
  }

  public Bytes getBody() {
    return body;
  }
}
