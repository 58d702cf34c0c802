// Stand-in for the WAP gateway's WSP codec (not available): a pool of codecs, each used by one
// thread at a time.
package com.caltarex.wspcodec;

import java.util.ArrayDeque;

public class WSPCodecPool {

  private final ArrayDeque<WSPCodec> free = new ArrayDeque<WSPCodec>();

  public WSPCodecPool() throws Exception {
  }

  public synchronized WSPCodec acquire() {
    WSPCodec codec = free.poll();
    return codec != null ? codec : new WSPCodec();
  }

  /** Takes back a codec; null is ignored. */
  public synchronized void release(WSPCodec codec) {
    if (codec != null)
      free.push(codec);
  }
}
