// Stand-in for the gateway library's growable byte buffer (not available). getBytes gives the
// internal array, which may be longer than getLength until trim() is called.
package alcatel.tess.hometop.gateways.utils;

public class Bytes {

  private byte[] buf;
  private int length;

  public Bytes() {
    buf = new byte[32];
  }

  public Bytes(byte[] bytes) {
    buf = bytes;
    length = bytes.length;
  }

  private void ensure(int more) {
    if (length + more > buf.length) {
      byte[] b = new byte[Math.max(buf.length * 2, length + more)];
      System.arraycopy(buf, 0, b, 0, length);
      buf = b;
    }
  }

  public void addByte(byte b) {
    ensure(1);
    buf[length++] = b;
  }

  public void addByte(byte[] b, int off, int len) {
    ensure(len);
    System.arraycopy(b, off, buf, length, len);
    length += len;
  }

  public void addByte(Bytes b) {
    addByte(b.buf, 0, b.length);
  }

  public byte[] getBytes() {
    return buf;
  }

  public int getLength() {
    return length;
  }

  public void trim() {
    if (buf.length != length) {
      byte[] b = new byte[length];
      System.arraycopy(buf, 0, b, 0, length);
      buf = b;
    }
  }
}
