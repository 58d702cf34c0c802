// Stand-in for the proxylet engine (not available): a message body held in memory.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpBody;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class HttpBodyFacade implements HttpBody {

  private ByteArrayOutputStream content = new ByteArrayOutputStream();

  public synchronized byte[] getContent() {
    return content.toByteArray();
  }

  public byte[] getInternalContent() {
    return getContent();
  }

  public synchronized int getSize() {
    return content.size();
  }

  public String getContentAsString() {
    return new String(getContent(), StandardCharsets.ISO_8859_1);
  }

  public void setContent(String text) {
    byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
    setContent(b, 0, b.length, true);
  }

  public void setContent(String text, String charset) throws UnsupportedEncodingException {
    byte[] b = text.getBytes(charset);
    setContent(b, 0, b.length, true);
  }

  public void setContent(byte[] bytes, boolean copy) {
    setContent(bytes, 0, bytes.length, copy);
  }

  public synchronized void setContent(byte[] bytes, int off, int len, boolean copy) {
    content = new ByteArrayOutputStream(len);
    content.write(bytes, off, len);
  }

  public synchronized void clearContent() {
    content = new ByteArrayOutputStream();
  }

  /** Appends to the content. */
  public synchronized OutputStream getOutputStream() {
    return content;
  }
}
