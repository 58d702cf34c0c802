/*
 * Tests the PAP push-message model: building it from parsed PAP XML with init, serializing and
 * reloading it, which addresses it takes or refuses, and the DTDUtils status-code and timestamp
 * helpers. push builds the XML for a given PAP version, parses it with PAPParser and calls init
 * with 600. The window test shows that 600 as 600 seconds between the deliver-after and
 * deliver-before timestamps. Refusals surface as DtdException codes.
 */
package com.caltarex.ppg.dtd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.ppg.pap.PAPParser;
import com.caltarex.ppg.pap.beans.PAPBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class PushMessageTest {

  /**
   * The DOCTYPE public id carries the version, which becomes the message's PAP version; the system
   * id is left empty.
   */
  static PushMessage push(String version, String attributes, String body) throws DtdException {
    String xml = "<?xml version=\"1.0\"?>\n<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP " + version
        + "//EN\" \"\">\n<pap><push-message push-id=\"p1\" " + attributes + ">" + body + "</push-message></pap>";
    byte[] b = xml.getBytes();
    PAPBean bean = new PAPParser().parse(b, 0, b.length);
    PushMessage message = new PushMessage();
    message.init(bean, 600);
    return message;
  }

  static String address(String value) {
    return "<address address-value=\"" + value + "\"/>";
  }

  @Test
  public void mainReportsTheReloadedPushEqual() throws Exception {
    // main reads the sample from its working folder, so the sample is copied into a fresh temp
    // folder that the child JVM runs in.
    File dir = Files.createTempDirectory("pushmessage").toFile();
    Files.copy(new File("samples/cmcc_push_message.xml").toPath(), new File(dir, "cmcc_push_message.xml").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    String cwd = System.getProperty("user.dir");
    // PushMessage.main reads the file from the working folder, which a JVM cannot change: run it
    // in a child JVM there.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path") + File.pathSeparator + cwd + "/target/classes",
        "com.caltarex.ppg.dtd.PushMessage").directory(dir).redirectErrorStream(true).start();
    String text = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    // The output must end with true, the comparison of the reloaded push with the original, and
    // must show the address in its full wappush form.
    assertTrue(text, text.trim().endsWith("true"));
    assertTrue(text, text.contains("wappush=+8613800138000/type=PLMN@ppg.example.com"));
  }

  @Test
  public void roundTripKeepsEveryField() throws Exception {
    // Gives a source reference, a notify URL, one PLMN and one IPv4 address, and a
    // quality-of-service with bearer required. Each of these fields then holds a value that the
    // round trip could lose.
    PushMessage message = push("2.0", "source-reference=\"tel:+100\" ppg-notify-requested-to=\"http://pi/n\"",
        address("wappush=+33600000001/type=PLMN@ppg") + address("wappush=127.0.0.1/type=IPV4@ppg")
            + "<quality-of-service priority=\"low\" delivery-method=\"confirmed\" bearer=\"SMS\" bearer-required=\"true\"/>");
    message.setAttribute("x-custom", "a&b");
    PushMessage loaded = new PushMessage();
    loaded.loadFromByteArray(message.toByteArray());
    assertEquals(message.getControl(), loaded.getControl());
    assertEquals(2, loaded.getNumAddresses());
    // The tel: prefix is stripped from the source reference, leaving +100.
    assertEquals("+100", loaded.getSourceAddr());
    assertEquals(message.getDeliverBeforeTimestamp(), loaded.getDeliverBeforeTimestamp());
    assertEquals(PAPParser.PAP_2_0, loaded.getPapVersion());
    assertTrue(loaded.getBearerRequired());
  }

  @Test
  public void initKeepsOneOfEachAddressAndTheWindow() throws Exception {
    // Two of the three addresses differ only in the case of the type, so init keeps one of them
    // and two remain.
    PushMessage message = push("1.0", "", address("wappush=+33600000001/type=PLMN@ppg")
        + address("wappush=+33600000001/type=plmn@ppg") + address("wappush=+33600000002/type=PLMN@ppg"));
    assertEquals(2, message.getNumAddresses());
    // With the 600 that push passes, the window is 600 000 ms when the push gives neither
    // timestamp.
    assertEquals(600000, message.getDeliverBeforeTimestamp() - message.getDeliverAfterTimestamp());
  }

  /**
   * Passes only when init throws DtdException with the given code. The exception's text becomes
   * the failure message.
   */
  private static void assertRefused(int code, String version, String attributes, String body) {
    try {
      push(version, attributes, body);
      fail("expected code " + code);
    } catch (DtdException e) {
      assertEquals(e.getString(), code, e.getCode());
    }
  }

  @Test
  public void initRefusesBadPushes() {
    String plmn = address("wappush=+33600000001/type=PLMN@ppg");
    // A replace-push-id under PAP 1.0, a deliver-before in the past, an after later than the
    // before, and a date without its time part each have their own code.
    assertRefused(DtdException.INV_REPLACE_10, "1.0", "replace-push-id=\"p0\"", plmn);
    assertRefused(DtdException.ALREADY_EXPIRED, "2.0", "deliver-before-timestamp=\"2001-01-01T00:00:00Z\"", plmn);
    assertRefused(DtdException.AFTER_BEFORE, "2.0",
        "deliver-after-timestamp=\"2099-01-02T00:00:00Z\" deliver-before-timestamp=\"2099-01-01T00:00:00Z\"", plmn);
    assertRefused(DtdException.TIMESTAMP_LENGTH, "2.0", "deliver-before-timestamp=\"2099-01-01\"", plmn);
    // Requiring a network or a bearer without naming one is refused, as is an address that does
    // not start with wappush=.
    assertRefused(DtdException.NO_REQUIRED_NETWORK, "2.0", "", plmn + "<quality-of-service network-required=\"true\"/>");
    assertRefused(DtdException.NO_REQUIRED_BEARER, "2.0", "", plmn + "<quality-of-service bearer-required=\"true\"/>");
    assertRefused(DtdException.ADDRESS_MARKER, "2.0", "", address("push=+33600000001/type=PLMN@ppg"));
  }

  @Test
  public void clientAddressForms() throws Exception {
    // With CN as the local country, 13800138000 becomes +8613800138000, and the full address
    // upper-cases the type.
    ClientAddress.setLocalCountryCode("CN");
    ClientAddress plmn = new ClientAddress("wappush=13800138000/type=plmn@ppg");
    assertEquals("+8613800138000", plmn.getSmsAddress());
    assertEquals("wappush=+8613800138000/type=PLMN@ppg", plmn.getFullAddress());
    assertEquals(ClientAddress.CLID_ADDRESS, plmn.getType());
    // In an IPv4 address, the part after the dash is split off as the session address, here 4035.
    ClientAddress ip = new ClientAddress("wappush=127.0.0.1-4035/type=ipv4@ppg");
    assertEquals(ClientAddress.IPV4_ADDRESS, ip.getType());
    assertEquals("127.0.0.1", ip.getIpAddress());
    assertEquals("4035", ip.getSesAddress());
    // Each pair is an address and the code its constructor must throw: a USER type, a non-numeric
    // PLMN number, an unknown type, and a missing @ppg marker.
    String[][] bad = { { "wappush=x/type=USER@ppg", "" + DtdException.USER_ADDRESS },
        { "wappush=abc/type=PLMN@ppg", "" + DtdException.PHONE_NUMBER },
        { "wappush=1.2.3.4/type=FOO@ppg", "" + DtdException.ADDRESS_TYPE },
        { "wappush=+8613800138000/type=PLMN", "" + DtdException.ADDRESS_PPG_MARKER } };
    for (String[] b : bad) {
      try {
        new ClientAddress(b[0]);
        fail(b[0]);
      } catch (DtdException e) {
        assertEquals(b[0], Integer.parseInt(b[1]), e.getCode());
      }
    }
  }

  @Test
  public void storedAddressContentIsReadWhole() throws Exception {
    // 3000 bytes of repeating a to z, long enough for both the split below and several
    // object-stream blocks to fall inside the content.
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) ('a' + i % 26);
    PushMessage message = push("2.0", "", address("wappush=+33600000001/type=PLMN@ppg"));
    Multipart.Part part = new Multipart.Part();
    part.setContentType("text/plain");
    part.setData(data, 0, data.length, true);
    message.setContent(0, part);
    message.getAddress(0).setSmsChannel("ch1");
    // A record that arrives in two chunks, as from a socket, split inside the content.
    byte[] record = message.toByteArray();
    // The second chunk holds the last 1500 bytes, so the cut falls inside the content. A read from
    // SequenceInputStream stops at the chunk boundary, so the loader must keep reading to get all
    // of it.
    int half = record.length - 1500;
    PushMessage loaded = new PushMessage();
    loaded.loadFrom(new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(record, 0, half),
        new ByteArrayInputStream(record, half, record.length - half))));
    assertArrayEquals(data, loaded.getContent(0).getData());
    assertEquals("ch1", loaded.getAddress(0).getSmsChannel());
    // The object-stream form, whose data blocks hold about 1 KB each.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);
    // The address and its content are written separately. The trailing 42 then shows the reader
    // took exactly the bytes written.
    message.getAddress(0).encode(oos);
    message.getAddress(0).encodeContent(oos);
    oos.writeInt(42);
    oos.close();
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    ClientAddress restored = new ClientAddress(ois);
    restored.readContent(ois);
    assertArrayEquals(data, restored.getContent().getData());
    assertEquals(42, ois.readInt());
  }

  @Test
  public void statusCodesMapBothWays() {
    // Checks 4000 and 4001 by name, then checks that every code in errorCodes maps back to its own
    // index.
    assertEquals("4000", DTDUtils.getErrorString(DTDUtils.SERVICE_FAILURE));
    assertEquals("4001", DTDUtils.getErrorString(DTDUtils.SERVICE_NOT_AVAIL));
    for (int i = 0; i < DTDUtils.errorCodes.length; i++)
      assertEquals(DTDUtils.errorCodes[i], i, DTDUtils.getStatusIndex(Integer.parseInt(DTDUtils.errorCodes[i])));
  }

  @Test
  public void timestampsFromConcurrentThreadsAreRight() throws Exception {
    // SimpleDateFormat is not thread-safe, so the reference formatter runs under a lock while
    // getTimestamp runs unguarded on four threads.
    final SimpleDateFormat expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    expected.setTimeZone(TimeZone.getTimeZone("UTC"));
    final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++) {
      // Threads start 400 000 000 000 ms apart and step 86 399 000 ms, one second short of a day,
      // so the time of day shifts each step. All threads stop once any mismatch is recorded.
      final long base = t * 400000000000L;
      threads[t] = new Thread() {
        public void run() {
          for (int i = 0; i < 20000 && wrong.isEmpty(); i++) {
            long time = base + i * 86399000L;
            String s = DTDUtils.getTimestamp(time);
            String e;
            synchronized (expected) {
              e = expected.format(new java.util.Date(time));
            }
            if (!s.equals(e))
              wrong.add(s + " != " + e);
          }
        }
      };
      threads[t].start();
    }
    for (Thread thread : threads)
      thread.join();
    assertEquals(Collections.emptyList(), wrong);
  }
}
