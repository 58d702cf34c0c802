/*
 * Checks the CDMA SMPP transmitter plugged into the PPG through Push.smsTransmitter, by reading
 * the submits that the rig's SMSC logs. A push to two numbers must produce exactly one submit
 * each, with the WSP PDU as user data and the ports as optional parameters. A second test shows
 * that a push's priority selects the SMS channel of that name when it is configured as selectable.
 */
package com.caltarex.ppg.util;

import static com.caltarex.ppg.EngineRig.push;
import static com.caltarex.ppg.EngineRig.smsc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.ppg.EngineRig;

import java.util.List;

import org.junit.Test;

public class CdmaSmppSmsTransmitterTest {

  @Test
  public void wapPushGoesOutWithTheCdmaPortsAsOptionalParameters() throws Exception {
    EngineRig ppg = new EngineRig("Push.smsTransmitter=com.caltarex.ppg.util.CdmaSmppSmsTransmitter");
    ppg.pushMultipart(push("cdma-1", "", "13800000011", "13800000012"));
    // National numbers go out with a +86 prefix, so 13800000011 is looked up as to=+8613800000011.
    for (String to : List.of("+8613800000011", "+8613800000012")) {
      // Picks the logged SMSC lines that contain both fragments.
      List<String> sms = smsc(" submit id=", "to=" + to);
      assertEquals(1, sms.size());
      // no UDH: the WSP push PDU alone, the ports given apart
      assertTrue(sms.get(0), sms.get(0).matches(".* dcs=F5 udh= ud=0106[0-9A-F]{2}ADAF82.* report attr=\\{optionalParameters=\\{.*\\}, using_CDMA_Network=true\\}"));
      // Both port numbers must appear among the logged optional parameters.
      assertTrue(sms.get(0), sms.get(0).contains("sourcePort=9200") && sms.get(0).contains("destinationPort=2948"));
    }
  }

  @Test
  public void theRequestedChannelIsTakenWhenItIsASelectableOne() throws Exception {
    // Set before the rig starts so that the SMSC knows the channel "high"; the finally block puts
    // the single channel back for later tests.
    System.setProperty("smsc.channels", "smsc1, high");
    try {
      EngineRig ppg = new EngineRig("Push.smsTransmitter=com.caltarex.ppg.util.CdmaSmppSmsTransmitter", "Push.SmsTransmitterChannel=smsc1, high");
      // the PPG asks for the channel named as the push's priority
      ppg.pushMultipart(push("cdma-2", "", "13800000013").replace("</push-message>", "<quality-of-service priority=\"high\"/></push-message>"));
      List<String> sms = smsc(" submit id=", "to=+8613800000013");
      assertTrue(sms.toString(), sms.get(0).contains(" channel=high "));
    } finally {
      System.setProperty("smsc.channels", "smsc1");
    }
  }
}
