/*
 * Checks the CMG proxylet placed before the PPG in the engine chain, which rewrites PAP addresses
 * through cmg.addrRegexp. Pushes built with MSISDN-typed numeric addresses must reach the PPG as
 * PLMN ones, both in multipart push requests and in plain XML PAP requests such as cancel-message.
 * Other address types pass unchanged. Changing the regexp through the engine's console takes
 * effect on the next request. The test restores the regexp afterwards because all tests share one
 * rig.
 */
package com.caltarex.ppg.util;

import static com.caltarex.ppg.EngineRig.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.ppg.EngineRig;

import org.junit.BeforeClass;
import org.junit.Test;

/** CMGProxylet before the PPG in the engine: cmg.addrRegexp makes numeric addresses PLMN ones. */
public class CMGProxyletTest {

  static EngineRig ppg;

  @BeforeClass
  public static void start() throws Exception {
    // The chain order puts cmg ahead of the PPG's proxylets, so it rewrites each request before
    // the PPG parses it.
    ppg = new EngineRig("engine.proxylets=cmg, ppgfirst, ppg");
  }

  static String msisdnPush(String pushId) {
    // Two numeric addresses are turned from PLMN into MSISDN type, so only a rewrite can make them
    // PLMN again.
    return push(pushId, "", "+8613800138000", "+8613900139000").replace("type=PLMN", "type=MSISDN");
  }

  @Test
  public void multipartPushAddressesAreRewritten() throws Exception {
    String r = ppg.pushMultipart(msisdnPush("cmg-1"));
    assertTrue(r, r.contains("code=\"1001\""));
    String status = ppg.pap("<statusquery-message push-id=\"cmg-1\"/>");
    // The status query shows the second address stored with type=PLMN.
    assertTrue(status, status.contains("wappush=+8613900139000/type=PLMN@ppg"));
  }

  @Test
  public void xmlRequestsAreRewrittenAndOtherAddressesLeft() throws Exception {
    ppg.pushMultipart(msisdnPush("cmg-2"));
    String cancel = ppg.pap("<cancel-message push-id=\"cmg-2\">"
        + "<address address-value=\"wappush=+8613800138000/type=MSISDN@ppg\"/></cancel-message>");
    assertTrue(cancel, cancel.contains("code=\"1000\"") && cancel.contains("/type=PLMN@ppg"));
    // A non-numeric USER address does not match the regexp and must come back unchanged.
    String user = ppg.pushMultipart(push("cmg-3", "", "alice").replace("type=PLMN", "type=USER"));
    assertTrue(user, user.contains("wappush=alice/type=USER@ppg"));
    // a new regexp applies at once; what it does not match reaches the PPG as it came
    ppg.engine.command("set cmg.addrRegexp (nothing)(x)(y)");
    try {
      // With nothing matching, the MSISDN addresses reach the PPG unchanged and the reply carries
      // 2002 instead of 1001.
      assertTrue(ppg.pushMultipart(msisdnPush("cmg-4")).contains("code=\"2002\""));
    } finally {
      // The middle group is the address type; for wappush=+8613800138000/type=MSISDN@ppg the
      // groups are "wappush=+8613800138000/type=", "MSISDN" and "@", and the type becomes PLMN.
      ppg.engine.command("set cmg.addrRegexp (wappush=\\+?[0-9]+/type=)([^@\"]+)(@)");
    }
  }
}
