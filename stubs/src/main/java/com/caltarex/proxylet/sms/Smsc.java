// Stand-in for the SMSC behind the SMS client library (not available): an SMSC inside the engine
// process, and the client the transmitters get from SmsClientFactory. It takes submits, cuts user
// data longer than one SMS into concatenated parts, gives each part a message id, writes one line
// per part and destination to smsc.log in the tracer folder, keeps the parts pending, cancels
// pending ones, and delivers each part smsc.reportDelay ms after its submit; when the submit asked
// for a status report, it hands an SMPP delivery receipt to the report sink (the engine, which
// passes it to its DeliverReportProxylets). System properties: smsc.channels (channel names, the
// first is the default; smsc1), smsc.reportDelay (ms; 1000), smsc.undelivered (numbers that are
// never delivered: their parts stay pending).
package com.caltarex.proxylet.sms;

import alcatel.tess.hometop.gateways.tracer.FileTracer;
import alcatel.tess.hometop.gateways.tracer.Tracer;

import com.caltarex.proxylet.sms.client.CancelMessage;
import com.caltarex.proxylet.sms.client.CancelResp;
import com.caltarex.proxylet.sms.client.SubmitMultiResp;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;
import com.caltarex.sms.toolkit.Coder;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class Smsc implements SmsClient {

  private static final Smsc smsc = new Smsc();
  private static volatile Consumer<DeliverReport> reportSink;

  private final Tracer log = new FileTracer("smsc");
  private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
  /** The parts not yet delivered: message id to the part. */
  private final Map<String, Sms> pending = new ConcurrentHashMap<String, Sms>();
  private final ScheduledExecutorService deliveries = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "smsc");
    t.setDaemon(true);
    return t;
  });

  public static SmsClient client() {
    return smsc;
  }

  /** Who gets the delivery reports (the running engine). */
  public static void setReportSink(Consumer<DeliverReport> sink) {
    reportSink = sink;
  }

  public String getDefaultChannel() {
    return getActiveSmppChannels()[0];
  }

  public String[] getActiveSmppChannels() {
    return System.getProperty("smsc.channels", "smsc1").trim().split("\\s*,\\s*");
  }

  public SubmitMessage newSubmitMessage() {
    return new Submit();
  }

  public CancelMessage newCancelMessage() {
    return new Cancel();
  }

  public SubmitResp[] sendSubmit(SubmitMessage message) throws SmsException {
    return sendSubmit(message, message.getChannel());
  }

  public SubmitResp[] sendSubmit(SubmitMessage message, String channel) throws SmsException {
    Submit m = (Submit) message;
    m.setChannel(channel == null ? getDefaultChannel() : channel);
    if (!Arrays.asList(getActiveSmppChannels()).contains(m.channel))
      throw new SmsException("no SMPP channel " + m.channel);
    if (m.destinations == null || m.destinations.length == 0)
      throw new SmsException("no destination address");
    List<byte[][]> parts = m.parts();
    SubmitResp[] resps = new SubmitResp[parts.size()];
    for (int i = 0; i < resps.length; i++) {
      final String id = String.valueOf(ids.incrementAndGet());
      for (String to : m.destinations)
        log.logInfo("submit id=" + id + " channel=" + m.channel + " to=" + to + " dcs=" + String.format("%02X", m.dcs & 0xFF)
            + " udh=" + Coder.bytesToHexString(parts.get(i)[0]) + " ud=" + Coder.bytesToHexString(parts.get(i)[1]) + m.options());
      Set<String> to = ConcurrentHashMap.newKeySet();
      to.addAll(Arrays.asList(m.destinations));
      pending.put(id, new Sms(m.channel, to, m.statusReport));
      deliveries.schedule(() -> deliver(id), Long.getLong("smsc.reportDelay", 1000), TimeUnit.MILLISECONDS);
      resps[i] = m.multi ? new SubmitMultiResp(id, new ArrayList()) : new SubmitResp(id);
    }
    return resps;
  }

  /** Delivers a pending part to its destinations, but for the undelivered numbers. */
  private void deliver(String id) {
    Sms sms = pending.get(id);
    if (sms == null)
      return;
    String undelivered = "," + System.getProperty("smsc.undelivered", "").replaceAll("[^\\d,]", "") + ",";
    for (String to : sms.to) {
      if (undelivered.contains("," + to.replaceAll("\\D", "") + ",") || !sms.to.remove(to))
        continue;
      String receipt = "id:" + id + " sub:001 dlvrd:001 submit date:" + date(sms.submitted) + " done date:" + date(new Date())
          + " stat:DELIVRD err:000";
      log.logInfo("delivered id=" + id + " to=" + to + (sms.report ? " report " + receipt : ""));
      Consumer<DeliverReport> sink = reportSink;
      if (sms.report && sink != null)
        sink.accept(new SMPPDeliverReportFacade(sms.channel, to, receipt));
    }
    if (sms.to.isEmpty())
      pending.remove(id);
  }

  private static String date(Date date) {
    return new SimpleDateFormat("yyMMddHHmm").format(date);
  }

  /** Cancels a part for one destination; OK only when it was pending there. */
  public CancelResp cancel(CancelMessage message) throws SmsException {
    Cancel c = (Cancel) message;
    Sms sms = c.messageId == null ? null : pending.get(c.messageId);
    boolean ok = sms != null && (c.channel == null || c.channel.equals(sms.channel)) && sms.to.remove(c.destination);
    if (sms != null && sms.to.isEmpty())
      pending.remove(c.messageId);
    log.logInfo("cancel id=" + c.messageId + " to=" + c.destination + (ok ? " cancelled" : " refused: not pending"));
    return new CancelResp(ok);
  }

  /** Puts all destinations on the first of the channels that this SMSC has. */
  public Map selectChannel(String[] channels, int messageCount, String[] destinations) throws SmsException {
    for (String channel : channels)
      if (Arrays.asList(getActiveSmppChannels()).contains(channel)) {
        Map<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
        map.put(channel, new ArrayList<String>(Arrays.asList(destinations)));
        return map;
      }
    throw new SmsException("no active SMPP channel among " + Arrays.asList(channels));
  }

  /** A submitted part: its channel, submit time, destinations it is still pending for. */
  private static class Sms {
    final String channel;
    final Set<String> to;
    final boolean report;
    final Date submitted = new Date();

    Sms(String channel, Set<String> to, boolean report) {
      this.channel = channel;
      this.to = to;
      this.report = report;
    }
  }

  /** An SMS to submit: user data as text, or as hex when it has a UDH or a binary data coding. */
  public static class Submit implements SubmitMessage {
    private String userData, source, channel, validity;
    private String[] destinations;
    private boolean multi, statusReport, udhi, replace;
    private short dcs, ref;
    private int maxParts = -1;
    private Hashtable optionalParameters;
    private final Map<String, Object> attributes = new TreeMap<String, Object>();

    public void setUserData(String userData) {
      this.userData = userData;
    }

    /** The application name and reference route reports in the real client; here every report goes to the engine. */
    public void setAppliName(String name) {
    }

    public void setAppliRef(String ref) {
    }

    /** The reference of the concatenated parts. */
    public void setMessageRefNumber(short ref) {
      this.ref = ref;
    }

    public void setDestinationAddress(String address) {
      destinations = new String[] { address };
      multi = false;
    }

    public void setDestinationAddresses(String[] addresses) {
      destinations = addresses;
      multi = true;
    }

    public void setSourceAddress(String address) {
      source = address;
    }

    public void setStatusReportRequest(boolean request) {
      statusReport = request;
    }

    public void setMaxPartsToSend(int max) {
      maxParts = max;
    }

    public void setOptionalParameters(Hashtable params) {
      optionalParameters = params;
    }

    public void setChannel(String channel) {
      this.channel = channel;
    }

    public String getChannel() {
      return channel;
    }

    /** Parts are always concatenated with a UDH element. */
    public void setConcatenationMethod(int method) {
    }

    public void setDCS(short dcs) {
      this.dcs = dcs;
    }

    /** The message mode; this SMSC has one. */
    public void setType(int type) {
    }

    public void setUserDataHeaderIndicator(boolean udhi) {
      this.udhi = udhi;
    }

    public void setAttribute(String name, Object value) {
      attributes.put(name, value);
    }

    public void setRejectDuplicates(boolean reject) {
      replace = reject;
    }

    public void setValidityPeriod(String validity) {
      this.validity = validity;
    }

    /**
     * Each part's UDH and user data. Over 140 octets (160 septets for 7-bit text) the data is cut
     * into parts that each carry the UDH with a concatenation element (00 03 ref total number).
     */
    List<byte[][]> parts() throws SmsException {
      boolean binary = udhi || (dcs & 0xCC) == 0x04 || (dcs & 0xF4) == 0xF4, ucs2 = (dcs & 0xCC) == 0x08;
      byte[] data, udh = new byte[0];
      try {
        data = binary ? HexFormat.of().parseHex(userData) : userData.getBytes(ucs2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
      } catch (RuntimeException e) {
        throw new SmsException("bad user data: " + userData);
      }
      if (udhi && data.length > 0) {
        udh = Arrays.copyOf(data, Math.min(data.length, 1 + (data[0] & 0xFF)));
        data = Arrays.copyOfRange(data, udh.length, data.length);
      }
      List<byte[][]> parts = new ArrayList<byte[][]>();
      int room = binary || ucs2 ? 140 : 160;
      if (udh.length + data.length <= room) {
        parts.add(new byte[][] { udh, data });
        return parts;
      }
      int header = Math.max(udh.length, 1) + 5;
      int size = room - (room == 160 ? (header * 8 + 6) / 7 : header);
      int n = (data.length + size - 1) / size;
      for (int i = 0; i < n && (maxParts < 0 || i < maxParts); i++) {
        byte[] h = Arrays.copyOf(udh.length == 0 ? new byte[1] : udh, header);
        h[0] = (byte) (header - 1);
        System.arraycopy(new byte[] { 0, 3, (byte) ref, (byte) n, (byte) (i + 1) }, 0, h, header - 5, 5);
        parts.add(new byte[][] { h, Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size)) });
      }
      return parts;
    }

    /** The other settings, as the log line shows them. */
    String options() {
      return (source == null ? "" : " from=" + source) + (statusReport ? " report" : "") + (validity == null ? "" : " validity=" + validity)
          + (replace ? " replace" : "") + (optionalParameters == null || optionalParameters.isEmpty() ? "" : " opt=" + optionalParameters)
          + (attributes.isEmpty() ? "" : " attr=" + attributes);
    }
  }

  /** A request to cancel a part for one destination. */
  public static class Cancel implements CancelMessage {
    private String channel, messageId, destination;

    public void setChannel(String channel) {
      this.channel = channel;
    }

    public void setMessageId(String id) {
      messageId = id;
    }

    public void setDestinationAddress(String address) {
      destination = address;
    }

    /** Not checked against the submit's. */
    public void setServiceType(String serviceType) {
    }
  }
}
