// Stand-in for the WAP gateway's WSP codec (not available): an HTTP parser and the WSP builder it
// feeds.
package com.caltarex.wspcodec;

public class WSPCodec {

  private final HTTPParser parser = new HTTPParser();
  private final WSPBuilder builder = new WSPBuilder();

  WSPCodec() {
  }

  public HTTPParser getHTTPParser() {
    return parser;
  }

  public WSPBuilder getWSPBuilder() {
    return builder;
  }
}
