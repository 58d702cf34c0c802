package com.caltarex.ppg.main;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.util.WapClient;
import com.caltarex.ppg.util.WapClientCallback;
import com.caltarex.ppg.util.WapClientFactory;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.wspagent.wsp.WapUser;

import java.io.IOException;

/**
 * Sender of Push Messages using the WSP Gateway interface and using the WapClient utility class. This class is used for
 * delivering push messages to interfaces type "WAP".
 */
public class WspSender implements WapClientCallback {

  private PushHandler handler;
  private WapClient wapClient;

  /**
   * Constructor.
   */
  WspSender(PushHandler handler) throws Exception {
    this.handler = handler;
    this.wapClient = WapClientFactory.newInstance(handler.getConfig(), handler.getPPG(), this);
  }

  /**
   * Passes a command event to the WapClient as a transmission status event.
   */
  boolean processEvent(CommandEvent evt) {
    // Returns whatever the WapClient reports for the event.
    return wapClient.transmissionStatusEvent(evt);
  }

  /**
   * Tells wether the specified user is a WSP Push User in confirmed mode.
   */
  boolean isConfirmedPushUser(SysUser user) {
    // Only "WAP" interfaces are cast to WapUserInterface; any other type is never a push user
    // here.
    if (user.getUserInterface().getType().equals("WAP")) {
      WapUser.WapUserInterface intf = (WapUser.WapUserInterface) user.getUserInterface();
      return intf.getConfirmedPush();
    }

    return false;
  }

  /**
   * Tells wether the specified user is a WSP Push User in unconfirmed mode.
   */
  boolean isUnconfirmedPushUser(SysUser user) {
    if (user.getUserInterface().getType().equals("WAP")) {
      WapUser.WapUserInterface intf = (WapUser.WapUserInterface) user.getUserInterface();
      return intf.getPush();
    }

    return false;
  }

  /**
   * Sends the push message the terminal.
   */
  void sendPushMessage(PushMessage msg, int recipient, SysUser user) {

    // compile the push into wsp/wbxml
    PushCompiler.Data data = handler.getCompiler().compile(msg, recipient);
    // A compilation failure reports TRANSFORM_FAILED and sends nothing.
    if (data == null) {
      handler.warn("WspSender: Unable to compile push into wsp/wbxml");
      if (msg != null)
        handler.getSender().deliveryDone(msg, recipient, DTDUtils.TRANSFORM_FAILED, "WSP");
      return;
    }

    byte[] contentType = data.getContentType().getBytes();
    byte[] headers = data.getHeaders().getBytes();
    byte[] contents = data.getBody().getBytes();
    ClientAddress addr = msg.getAddress(recipient);

    // send the message to the wsp gateway
    String clid = user.getClid();
    WapUser.WapUserInterface intf = (WapUser.WapUserInterface) user.getUserInterface();
    // Success here only means the request was handed to the WSP stack. The final status arrives
    // later through pushTransmissionStatus, keyed by push id and recipient. Only an IOException
    // reports SERVICE_FAILURE immediately.
    try {
      wapClient.sendPush(intf.getStackInstance(), msg.getPushId(), recipient,
          addr.getDeliveryMethod() == DTDUtils.DEL_CONFIRMED, intf.getId(),
          contentType, headers, contents);
      if (handler.doDebug())
        handler.debug("WSP Push transmission requested for ID = " + clid
            + " to WSP stack " + intf.getStackInstance());
    } catch (IOException e) {
      handler.warn("Unable to send Push Request for ID = " + clid
          + " to WSP stack " + intf.getStackInstance(), e);
      handler.getSender().deliveryDone(msg, recipient, DTDUtils.SERVICE_FAILURE, "WSP");
    }
  }

  /**
   * Callback method when receiving a notification of transmission status from the WSP stack.
   */
  public void pushTransmissionStatus(String pushId, int recipient, int status) {
    // The status is forwarded by push id because the callback carries no PushMessage.
    if (handler.doDebug())
      handler.debug("Got WSP Push transmission status, ID=" + pushId + ", recipient="
          + recipient);
    // Notify the sender of the status.
    handler.getSender().deliveryDone(pushId, recipient, status, "WSP");
  }
}
