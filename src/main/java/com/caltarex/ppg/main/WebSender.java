package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.proxylets.utils.WebUser;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.util.PPGUtils;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.http.HttpClient;
import com.caltarex.proxylet.http.HttpClientFactory;

import java.util.Enumeration;

/**
 * Sender of Push Messages over HTTP.
 */
public class WebSender {

  private PushHandler handler;
  private int poTcpPort;
  // PPG Identity and Password
  private String ppgIdentity;
  private String ppgPassword;
  // Authenticate the Terminal in the OPTIONS request ?
  private boolean authenticateTerminal;

  WebSender(PushHandler handler) throws Exception {
    this.handler = handler;
    ProxyletConfig config = handler.getConfig();

    // get port for Poll mode
    poTcpPort = config.getIntParameter("Web.GatewayPort");

    // get the PPG identity/password
    String identity = config.getStringParameter("Push.PPGIdentity");
    // Splits at the first colon, so the password may itself contain colons: "ppg:a:b" gives
    // identity "ppg" and password "a:b". A value without a colon stops construction.
    int colon = identity.indexOf(':');
    if (colon == -1)
      throw new Exception("Invalid Push.PPGIdentity configuration value: " + identity);
    ppgIdentity = identity.substring(0, colon);
    ppgPassword = identity.substring(colon + 1);

    // get the property authenticateTerminal
    this.authenticateTerminal = config.getBooleanParameter("Push.authenticateTerminal");
  }

  /**
   * Tells wether the specified user is a Web Push User (either Poll or Web Push)
   */
  boolean isPushUser(SysUser user) {
    return user.getUserInterface() instanceof PushUser.PushUserInterface
        || user.getUserInterface() instanceof WebUser.WebUserInterface;
  }

  /**
   * Sends the PushMessage to MT2 terminals and Poll MT1 terminals.
   */
  void sendPushMessage(PushMessage msg, int recipient, SysUser user) {

    // retrieve the address.
    msg.getAddress(recipient);

    // A user with any other interface type gets nothing sent and no delivery status reported.
    if (user.getUserInterface() instanceof PushUser.PushUserInterface) {
      sendTOTcpPushMessage(msg, recipient, user);
    } else if (user.getUserInterface() instanceof WebUser.WebUserInterface) {
      // send the push message in Polling
      sendPOTcpPushMessage(msg, recipient, user.getIpAddress());
    }
  }

  /**
   * Sends the PushMessage to the terminal in Push OverTCP
   */
  void sendTOTcpPushMessage(PushMessage msg, int recipient, SysUser user) {

    String clid = user.getClid();

    if (handler.doDebug())
      handler.debug("sendHttpPush: Sending TO-TCP PushMessage to " + clid);

    // Any exception, including one while building the client, reports SERVICE_FAILURE for this
    // recipient.
    try {

      // get the HTTP Url.
      PushUser.PushUserInterface intf = (PushUser.PushUserInterface) user.getUserInterface();
      String cpiTag = (String) intf.getCPI().get("X-Wap-Cpitag");
      String remoteAddress = user.getIpAddress();
      int push_tcp_port = intf.getPort();
      StringBuffer request = new StringBuffer();
      request.append("http://");
      request.append(remoteAddress);
      request.append(':');
      request.append(push_tcp_port);
      request.append("/wappush");

      // get the HttpClient instance
      HttpClient client = HttpClientFactory.newHttpClient(request.toString());
      
      int status = sendTcpPushMessage(client,msg,recipient,cpiTag,remoteAddress,push_tcp_port);
      handler.getSender().deliveryDone(msg, recipient, status, "HTTP");

    } catch (Exception e) {
      handler.warn("sendHttpPush: PushMessage transmission to " + clid + " failed", e);
      handler.getSender().deliveryDone(msg, recipient, DTDUtils.SERVICE_FAILURE, "HTTP");
    }
  }

  /**
   * Sends the PushMessage to the terminal in Poll Over TCP
   */
  void sendPOTcpPushMessage(PushMessage msg, int recipient, String remoteAddress) {

    String clid = msg.getAddress(recipient).getClientAddress();

    if (handler.doDebug())
      handler.debug("sendHttpPush: Sending PO-TCP PushMessage to " + clid);

    try {

      // get the HTTP Url.
      StringBuffer request = new StringBuffer();
      request.append("http://");
      request.append(remoteAddress);
      request.append(':');
      request.append(poTcpPort);
      request.append("/wappush");

      // Poll mode always uses the configured Web.GatewayPort. The OPTIONS exchange runs first so
      // that the CPI tag can be read from its response headers.
      HttpClient client = HttpClientFactory.newHttpClient(request.toString());
      PPGUtils.doOptions(client, ppgIdentity, ppgPassword, authenticateTerminal);

      int status = sendTcpPushMessage(client, msg, recipient, (String) client.getHeaders()
          .get("X-Wap-Cpitag"), remoteAddress, poTcpPort);
      // Status 25 and exceptions are reported with an extra argument (18 and 17); other outcomes
      // are reported without one.
      if (DTDUtils.CLIENT_ABORT == status) {
        handler.getSender().deliveryDone(msg, recipient, status, "HTTP", 18);
      } else {
        handler.getSender().deliveryDone(msg, recipient, status, "HTTP");
      }

    } catch (Exception e) {
      handler.warn("sendHttpPush: PushMessage transmission to " + clid + " failed", e);
      handler.getSender().deliveryDone(msg, recipient, DTDUtils.SERVICE_FAILURE, "HTTP", 17);
    }
  }

  /**
   * Send a message to a terminal through the specified HttpClient;
   */
  private int sendTcpPushMessage(HttpClient client, PushMessage msg, int recipient,
      String cpiTag, String ipAddress, int port) throws Exception {

    // Stays 23 unless a response changes it. A missing push status header returns 23 at once.
    int answerStatus = DTDUtils.SERVICE_FAILURE;

    String clid = msg.getAddress(recipient).getClientAddress();
    int nbCpiTag = 0;
    int pushStatus;

    // Headers are set again on every pass so that a retry carries the new CPI tag. The fixed
    // headers are set before the message's own headers are copied, so a message header with the
    // same name overrides them.
    do {

      // Sets the header Host.
      client.setHeader("Host", "");

      // Sets the Push version.
      client.setHeader("X-Wap-Push-Ota-Version", "1.0");

      // Sets the cpi tag (note that its value may have been modified)
      client.setHeader("X-Wap-Cpitag", cpiTag);

      // Restore the destination content-type
      client.setHeader("Content-Type", null);

      // Copy back the original headers
      for (Enumeration e = msg.getContent(recipient).getHeaderNames(); e.hasMoreElements();) {
        String header = (String) e.nextElement();
        String value = msg.getContent(recipient).getHeader(header);
        client.setHeader(header, value);
      }

      // Post the content
      client.doPOST(msg.getContent(recipient).getContentType(), msg.getContent(recipient)
          .getData());

      /*********************************************************
       * Check the HttpResponse in order to know if we can go on
       *********************************************************/

      // Check the HTTP status
      switch (client.getStatus()) {
        case 200:
        case 204:
          break;

        // A rejected HTTP status sets 25 only provisionally; the push status below can still
        // overwrite it, for example 400 or 401 set 0.
        default:
          handler.warn("sendHttpPush: Terminal " + clid
              + " rejected push message (status=" + client.getStatus() + ")");
          answerStatus = DTDUtils.CLIENT_ABORT;
          break;
      }

      // Check the Push Header Status
      String status = (String) client.getHeaders().get("X-Wap-Push-Status");
      if (status == null) {
        handler.warn("sendHttpPush: Could not retrieve the POST http status for clid=" + clid);
        answerStatus = DTDUtils.SERVICE_FAILURE;
        return answerStatus;
      }

      // Continue the processing depending on the push status
      pushStatus = Integer.parseInt(status);
      // A non-numeric push status makes parseInt throw before this switch, and the caller's catch
      // reports it.
      switch (pushStatus) {
        case 400: {
          if (handler.doDebug())
            handler.debug("SendHttpPush: Push request accepted by clid " + clid);
          answerStatus = DTDUtils.SUCCESS;
          break;
        }
        case 401: {
          if (handler.doDebug())
            handler.debug("SendHttpPush: Push request accepted by clid " + clid);
          answerStatus = DTDUtils.SUCCESS;
          break;
        }
        case 256: {
          // retry with the new cpi tag, at most twice
          cpiTag = (String) client.getHeaders().get("X-Wap-Cpitag");
          // nbCpiTag is post-incremented. With a new tag each time, the first 256 moves it from 0
          // to 1 and the loop retries. The second gives up with 25, and the loop condition ends the
          // loop.
          if (cpiTag == null || nbCpiTag++ >= 1) {
            handler.warn("SendHttpPush: " + PushUser.getErrorDesc(pushStatus) + " (clid=" + clid + ")");
            answerStatus = DTDUtils.CLIENT_ABORT;
            break;
          }
          break;
        }
        default: {
          handler.warn("SendHttpPush: " + PushUser.getErrorDesc(pushStatus) + " (clid=" + clid + ")");
          answerStatus = DTDUtils.CLIENT_ABORT;
          break;
        }
      }

    } while (pushStatus == 256 && nbCpiTag <= 1);

    return answerStatus;
  }
}
