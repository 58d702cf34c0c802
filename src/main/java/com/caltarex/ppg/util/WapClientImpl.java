/*
 * Sends push requests to a named WAP stack through the management Reporter and turns the stack's
 * transmission-status replies into callback notifications. sendPush packs its arguments into a
 * PushMessage, builds the stack and application address strings, and hands the message to
 * Reporter.sendApplicationMessage. transmissionStatusEvent takes events back from the stack,
 * handles only IpcEvents whose command id is STATUS_WSP, maps the carried wsp status to a DTDUtils
 * code and passes it to the callback. PushMessage is the object on the wire, so its encode and
 * decode must keep the same field order.
 */
package com.caltarex.ppg.util;

import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.IpcEvent;

import com.caltarex.mgmt.bos.UserMessage;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.mgmt.reporter.ReporterException;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class WapClientImpl implements WapClient
{
  public WapClientImpl(ProxyletContext ctx, Monitorable mon,
                       WapClientCallback callback)
  {
    this.ctx = ctx;
    this.callback = callback;
    this.mon = mon;
  }
  
  /**
   * {@inheritDoc}
   */
  public void sendPush(String stackName, String pushId, int recipient,
                       boolean askForConfirmation, int sessionId,
                       byte[] contentType, byte[] headers, byte[] body)
    throws IOException
  {
    // The Reporter is the context attribute keyed by the monitor's instance name for mon; here it
    // only supplies the application name.
    Reporter rptr = (Reporter)ctx.getAttribute(ctx.getMonitor().getInstanceName(mon));
    try {
      // construct stack name
      StringBuffer sb = new StringBuffer();
      // For stackName "s1" the stack address becomes "Wap Stack/s1/".
      sb.append("Wap Stack/");
      sb.append(stackName);
      sb.append("/");
      // construct application name
      StringBuffer app = new StringBuffer();
      // For application name "ppg" this yields "/ppg/".
      app.append("/");
      app.append(rptr.getApplicationName());
      app.append("/");
      
      PushMessage msg = new PushMessage(pushId, recipient, askForConfirmation,
                                        sessionId, contentType, headers, body);
      if (ctx.isDebugEnabled()) {
        ctx.debug("Sending wsp message: " + msg.dump());
      }
      Reporter.sendApplicationMessage(sb.toString(), 1, true,
                                      app.toString(), msg);
    }
    catch (ReporterException e) {
      // The ReporterException is kept only as text in the message; it is not chained as the cause.
      throw new IOException("Could not send push request to wap stack "
                            + stackName + ": " + e.toString());
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean transmissionStatusEvent(CommandEvent e)
  {
    // Casting through Object lets the instanceof test and cast compile whatever the static
    // relation between CommandEvent and IpcEvent; false tells the caller the event was not handled
    // here.
    if (!((Object) e instanceof IpcEvent))
      return false;
    IpcEvent ev = (IpcEvent) (Object) e;
    
    // get message type
    int msgType = ev.getCommandId();
    switch (msgType) {
    // STATUS_WSP is a command id; it shares the value 2 with STATUS_ABORTED, but that constant is
    // a status inside the message, not a command.
    case STATUS_WSP: {
      // The user message must be a PushMessage, or the cast throws ClassCastException.
      PushMessage msg = (PushMessage) ev.getUserMessage();
      if (ctx.isDebugEnabled()) {
        ctx.debug("Got WSP Push transmission status=" + msg.getStatus()
                  + ", ID=" + msg.getPushId() + ", recipient="
                  + msg.getRecipient());
      }
      // convert from wsp status to WapClient status
      int status = msg.getStatus();
      // Any other value is passed to the callback unchanged.
      switch (status) {
      // For example wsp status 1 becomes DTDUtils.SERVICE_FAILURE, while an unlisted status such
      // as 7 reaches the callback as 7.
      case STATUS_OK:
        status = DTDUtils.SUCCESS;
        break;
      case STATUS_FAILED:
        status = DTDUtils.SERVICE_FAILURE;
        break;
      case STATUS_ABORTED:
        status = DTDUtils.CLIENT_ABORT;
        break;
      }
      this.callback.pushTransmissionStatus(msg.getPushId(),
                                           msg.getRecipient(), status);
      return true;
    }
    default: {
      // Any command id other than STATUS_WSP is logged and reported as unhandled.
      ctx.warn("Unknown application message received: code=" + msgType);
      return false;
    }
    }
  }
  
  public static class PushMessage implements UserMessage
  {
    /**
     * Leaves every field at its default (null or zero); decode fills them in.
     */
    public PushMessage()
    {}
    
    PushMessage(String pushId, int recipient, boolean confirmation,
                int sessionId, byte[] contentType, byte[] headers, byte[] body)
    {
      this.pushId = pushId;
      this.recipient = recipient;
      this.confirmed = confirmation;
      this.sessionId = sessionId;
      // Outgoing messages start at STATUS_OK (0); a real status arrives only through decode.
      this.status = STATUS_OK;
      this.contentType = contentType;
      this.headers = headers;
      this.body = body;
    }
    
    /**
     * Reads in exactly the order encode writes: UTF push id, recipient, confirmation flag, session
     * id, status, then each byte array as an int length followed by that many bytes.
     */
    public void decode(DataInputStream in)
      throws Throwable
    {
      this.pushId = in.readUTF();
      this.recipient = in.readInt();
      this.confirmed = in.readBoolean();
      this.sessionId = in.readInt();
      this.status = in.readInt();
      this.contentType = new byte[in.readInt()];
      in.read(this.contentType);
      this.headers = new byte[in.readInt()];
      in.read(this.headers);
      this.body = new byte[in.readInt()];
      in.read(this.body);
    }
    
    public void encode(DataOutputStream out)
      throws Throwable
    {
      // writeUTF prefixes the string with a two-byte length, and each array gets a four-byte
      // length, so a 3-byte body costs 7 bytes; null pushId or arrays throw NullPointerException.
      out.writeUTF(pushId);
      out.writeInt(recipient);
      out.writeBoolean(confirmed);
      out.writeInt(sessionId);
      out.writeInt(status);
      out.writeInt(contentType.length);
      out.write(contentType, 0, contentType.length);
      out.writeInt(headers.length);
      out.write(headers, 0, headers.length);
      out.writeInt(body.length);
      out.write(body, 0, body.length);
    }
    
    /**
     * Only the array lengths are printed, not their bytes; used for debug logging in sendPush.
     */
    String dump()
    {
      String result = "";
      result += "        PushID:              " + pushId + "\n";
      result += "        Recipient:           " + recipient + "\n";
      result += "        Confirmed:           " + confirmed + "\n";
      result += "        Session ID:          " + sessionId + "\n";
      result += "        Status:              " + status + "\n";
      result += "        Content type length: " + contentType.length + "\n";
      result += "        Headers length:      " + headers.length + "\n";
      result += "        Body length:         " + body.length;
      return result;
    }
    
    String getPushId()
    {
      return this.pushId;
    }
    
    int getRecipient()
    {
      return this.recipient;
    }
    
    int getStatus()
    {
      return this.status;
    }
    
    private String pushId;
    private int recipient;
    private boolean confirmed;
    private int sessionId;
    private int status;
    private byte[] contentType;
    private byte[] headers;
    private byte[] body;
  }
  
  private Monitorable mon;
  private ProxyletContext ctx;
  private WapClientCallback callback;
  // communication with wsp
  private static final int STATUS_WSP = 2;
  // wsp transmission status
  private static final int STATUS_OK = 0;
  private static final int STATUS_FAILED = 1;
  private static final int STATUS_ABORTED = 2;
}
