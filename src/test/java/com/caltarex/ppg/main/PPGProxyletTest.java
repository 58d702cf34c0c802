/*
 * Posts PAP requests over HTTP to one shared engine and reads results by pulling attribute values
 * out of the response text. It covers push acceptance, refusals of malformed or duplicate pushes,
 * bad-message responses for PAP 1.0 and 2.0, per-recipient cancel and status, and replacement of
 * an earlier push. The two numbers in the settings never get their SMS delivered, so pushes to
 * them stay pending for the cancel and status checks.
 */
package com.caltarex.ppg.main;

import static com.caltarex.ppg.EngineRig.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.ppg.EngineRig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The PPG as the engine stand-in runs it: PAP requests posted over HTTP. */
public class PPGProxyletTest {

  static EngineRig ppg;

  @BeforeClass
  public static void start() throws Exception {
    ppg = new EngineRig("system.smsc.undelivered=8613800138000,8613900139000"); // their SMS stay pending
  }

  /** The values of an attribute in a response, in order. */
  static List<String> values(String name, String response) {
    List<String> values = new ArrayList<String>();
    // The attribute name goes into the regex as it is, and each value runs up to the next double
    // quote, so every occurrence is captured in document order.
    Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(response);
    while (m.find())
      values.add(m.group(1));
    return values;
  }

  static String code(String response) {
    // Takes the first code in the response; with none, get(0) throws IndexOutOfBoundsException.
    return values("code", response).get(0);
  }

  @Test
  public void pushIsAcceptedWithItsProgressNotes() throws Exception {
    // Two recipients, one without a plus sign; requesting progress notes must bring a stage value
    // back in the response.
    String r = ppg.pushMultipart(push("accept-1", "progress-notes-requested=\"true\"", "13800138000", "+8613900139000"));
    assertTrue(r, r.startsWith("200 ") && r.contains("<push-response"));
    assertEquals("1001", code(r));
    assertTrue(r, values("stage", r).contains("Delivery method selected"));
  }

  @Test
  public void refusalsOfHandlePushMessage() throws Exception {
    ppg.pushMultipart(push("dup-1", "", "13800138000"));
    // dup-1 is still known from the push just before, so the repeat is refused with 2007.
    assertEquals("2007", code(ppg.pushMultipart(push("dup-1", "", "13800138000"))));
    // a push-message alone has no content part
    String alone = push("alone-1", "", "13800138000");
    // Keeps only the text from the XML declaration through the closing pap tag, dropping the
    // multipart wrapper and the content part.
    alone = alone.substring(alone.indexOf("<?xml"), alone.indexOf("</pap>") + 6);
    assertEquals("2000", code(ppg.post("application/xml", alone)));
    // Dropping the @ppg suffix of the address gets 2002, while a non-numeric number and a
    // deliver-before time in the past both get 2000.
    String badAddress = push("addr-1", "", "13800138000").replace("/type=PLMN@ppg", "/type=PLMN");
    assertEquals("2002", code(ppg.pushMultipart(badAddress)));
    assertEquals("2000", code(ppg.pushMultipart(push("number-1", "", "not-a-number"))));
    String expired = push("late-1", "deliver-before-timestamp=\"2001-01-01T00:00:00Z\"", "13800138000");
    assertEquals("2000", code(ppg.pushMultipart(expired)));
    // the control part must be XML
    assertTrue(ppg.pushMultipart(push("ct-1", "", "1380013800").replaceFirst("application/xml", "text/plain")).startsWith("500 "));
  }

  @Test
  public void badPapGivesTheBadMessageResponseOfItsVersion() throws Exception {
    String r20 = ppg.pap("<push-message push-id=\"x\"><unknown/></push-message>");
    assertTrue(r20, r20.contains("<badmessage-response") && r20.contains("PAP 2.0"));
    assertEquals("2000", code(r20));
    // A PAP 1.0 document gets a bad-message response of its own version, which carries no code
    // attribute at all.
    String r10 = ppg.post("application/xml", EngineRig.PAP20.replace("2.0", "1.0") + "<pap><push-message/></pap>");
    assertTrue(r10, r10.contains("<badmessage-response") && r10.contains("PAP 1.0"));
    assertTrue(r10, values("code", r10).isEmpty());
  }

  @Test
  public void cancelAndStatusFollowEachRecipient() throws Exception {
    // Both numbers are in the undelivered setting, so both recipients stay pending until
    // cancelled.
    ppg.pushMultipart(push("cs-1", "", "+8613800138000", "+8613900139000"));
    String status = ppg.pap("<statusquery-message push-id=\"cs-1\"/>");
    assertEquals(List.of("pending", "pending"), values("message-state", status));
    String first = "<address address-value=\"wappush=+8613800138000/type=PLMN@ppg\"/>";
    assertEquals("1000", code(ppg.pap("<cancel-message push-id=\"cs-1\">" + first + "</cancel-message>")));
    status = ppg.pap("<statusquery-message push-id=\"cs-1\"/>");
    assertEquals(List.of("cancelled", "pending"), values("message-state", status));
    // Only the first recipient is cancelled; codes follow address order, 6000 for the cancelled
    // one and 1001 for the pending one.
    assertEquals(List.of("6000", "1001"), values("code", status));
    // a cancelled recipient cannot be cancelled again; an unknown one is not found
    String again = ppg.pap("<cancel-message push-id=\"cs-1\">" + first
        + "<address address-value=\"wappush=+8613700137000/type=PLMN@ppg\"/></cancel-message>");
    assertEquals(List.of("2008", "2003"), values("code", again));
    assertEquals("2004", code(ppg.pap("<statusquery-message push-id=\"nothing\"/>")));
    assertEquals("2004", code(ppg.pap("<cancel-message push-id=\"nothing\"/>")));
  }

  @Test
  public void replacementCancelsTheReplacedPush() throws Exception {
    ppg.pushMultipart(push("old-1", "", "+8613800138000"));
    // old-1 is still pending when new-1 names it with replace-method all; afterwards only the old
    // push is cancelled.
    String r = ppg.pushMultipart(push("new-1", "replace-push-id=\"old-1\" replace-method=\"all\"", "+8613800138000"));
    assertEquals("1001", code(r));
    assertEquals(List.of("cancelled"), values("message-state", ppg.pap("<statusquery-message push-id=\"old-1\"/>")));
    assertEquals(List.of("pending"), values("message-state", ppg.pap("<statusquery-message push-id=\"new-1\"/>")));
  }
}
