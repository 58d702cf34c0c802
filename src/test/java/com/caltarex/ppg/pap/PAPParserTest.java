/*
 * Checks PAPParser on small PAP documents built around a DOCTYPE whose public id and DTD URL carry
 * the version. Every message kind must parse under both 1.0 and 2.0 with the right name and
 * version, and each broken document must fail with a specific PAPException code.
 */
package com.caltarex.ppg.pap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltarex.ppg.pap.beans.PAPBean;

import org.junit.Test;

public class PAPParserTest {

  static String pap(String version, String body) {
    // Version "2.0" gives the public id "-//WAPFORUM//DTD PAP 2.0//EN" and a system id ending in
    // pap_2.0.dtd.
    return "<?xml version=\"1.0\"?>\n<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP " + version
        + "//EN\" \"http://www.wapforum.org/DTD/pap_" + version + ".dtd\">\n<pap>" + body + "</pap>";
  }

  static PAPBean parse(String xml) {
    byte[] b = xml.getBytes();
    // The whole byte array is parsed, from offset 0 to its length.
    return new PAPParser().parse(b, 0, b.length);
  }

  private static final String ADDRESS = "<address address-value=\"wappush=+33600000001/type=PLMN@ppg\"/>";

  @Test
  public void parsesEachMessageKindInBothVersions() {
    String[][] messages = {
        { "<push-message push-id=\"p1\">" + ADDRESS + "</push-message>", "push-message" },
        { "<cancel-message push-id=\"p1\">" + ADDRESS + "</cancel-message>", "cancel-message" },
        { "<statusquery-message push-id=\"p1\"/>", "statusquery-message" },
        { "<ccq-message query-id=\"q1\">" + ADDRESS + "</ccq-message>", "ccq-message" } };
    for (String version : new String[] { "1.0", "2.0" }) {
      for (String[] m : messages) {
        PAPBean bean = parse(pap(version, m[0]));
        assertEquals(m[1], bean.getName());
        // The version comes from the DOCTYPE, not from the message element.
        assertEquals(version.equals("1.0") ? PAPParser.PAP_1_0 : PAPParser.PAP_2_0, bean.getVersion());
      }
    }
    PAPBean push = parse(pap("2.0", "<push-message push-id=\"p1\">" + ADDRESS + "</push-message>"));
    assertEquals("p1", push.getString("push-id"));
    assertTrue(push.isSet("push-id"));
    // isSet tells a given attribute from one that is absent.
    assertFalse(push.isSet("replace-push-id"));
    // Nested address elements come back as a list of beans, each with its own attributes.
    assertEquals("wappush=+33600000001/type=PLMN@ppg",
        ((PAPBean) push.getList("address").get(0)).getString("address-value"));
  }

  private static void assertRefused(String xml, int code) {
    try {
      parse(xml);
      // fail is reached only if parse returns without throwing; the XML becomes the failure
      // message.
      fail(xml);
    } catch (PAPException e) {
      // The exception's text becomes the assertion message, so a wrong code shows why it failed.
      assertEquals(e.toString(), code, e.getCode());
    }
  }

  @Test
  public void refusesBadDocuments() {
    // A well-formed public id with version 1.1 is refused as unsupported.
    assertRefused(pap("1.1", "<statusquery-message push-id=\"p1\"/>"), PAPException.UNSUP_PAP_VERSION);
    // Changing the owner part of the public id makes it invalid rather than unsupported.
    assertRefused(pap("2.0", "<statusquery-message push-id=\"p1\"/>").replace("WAPFORUM", "OTHER"),
        PAPException.INV_PUBLIC_ID);
    // With no DOCTYPE there is no public id at all.
    assertRefused("<pap><statusquery-message push-id=\"p1\"/></pap>", PAPException.NO_PUBLIC_ID);
    // A push-message without an address is refused as a parse error, like an empty pap element.
    assertRefused(pap("2.0", "<push-message push-id=\"p1\"/>"), PAPException.PARSE_ERROR);
    assertRefused(pap("2.0", ""), PAPException.PARSE_ERROR);
    // An element the message does not allow is reported as an unknown tag.
    assertRefused(pap("2.0", "<statusquery-message push-id=\"p1\"><foo/></statusquery-message>"),
        PAPException.UNKNOWN_TAG);
    // A start tag that is never closed fails as a parse error.
    assertRefused(pap("2.0", "<statusquery-message push-id=\"p1\""), PAPException.PARSE_ERROR);
  }
}
