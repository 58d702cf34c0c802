// Stand-in for the gateway library's reusable byte stream (not available).
package alcatel.tess.hometop.gateways.utils;

import java.io.InputStream;

public class ByteInputStream extends InputStream {

  private byte[] buf = new byte[0];
  private int pos;
  private int end;

  /** Starts reading len bytes of buf from off. */
  public void init(byte[] buf, int off, int len) {
    this.buf = buf;
    this.pos = off;
    this.end = off + len;
  }

  public int read() {
    return pos < end ? buf[pos++] & 0xff : -1;
  }

  public int read(byte[] b, int off, int len) {
    if (pos >= end)
      return len == 0 ? 0 : -1;
    int n = Math.min(len, end - pos);
    System.arraycopy(buf, pos, b, off, n);
    pos += n;
    return n;
  }
}
