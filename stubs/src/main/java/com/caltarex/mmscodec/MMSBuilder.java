// Stand-in for the WAP gateway's MMS codec (not available): holds the MMS message as the parser
// hands it in, unchanged.
package com.caltarex.mmscodec;

import alcatel.tess.hometop.gateways.utils.Bytes;

public class MMSBuilder {

  private Bytes result = new Bytes();

  public MMSBuilder() {
  }

  public void reset() {
    result = new Bytes();
  }

  void add(byte[] content) {
    result.addByte(content, 0, content.length);
  }

  public Bytes getMMSResult() {
    return result;
  }
}
