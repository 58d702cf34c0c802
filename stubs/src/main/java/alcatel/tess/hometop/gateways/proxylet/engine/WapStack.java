// Stand-in for the WAP gateway's WSP stack (not available), inside the engine process: it opens
// a WSP session for each terminal its settings name (storing the terminal's WapUser record), takes
// the push requests the PPG sends it as application messages, writes each to its log, and answers
// with the transmission status (0 sent; 1 failed, for a session it does not hold) as an
// application message back to the PPG, as from the network: reportDelay ms later, one at a time, in
// the order the pushes came.
package alcatel.tess.hometop.gateways.proxylet.engine;

import com.caltarex.mgmt.bos.UserMessage;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.wspagent.wsp.WapUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class WapStack implements Reporter.Receiver {

  /** Command id of a transmission status. */
  static final int STATUS_WSP = 2;

  private final Engine engine;
  private final String instance;
  private final String log;
  private final long reportDelay;
  private final HashSet<Integer> sessions = new HashSet<Integer>();
  private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "wap-stack");
    t.setDaemon(true);
    return t;
  });

  WapStack(Engine engine, String instance, String log, long reportDelay) {
    this.engine = engine;
    this.instance = instance;
    this.log = log;
    this.reportDelay = reportDelay;
  }

  /** Opens a session for each "msisdn@ip" of terminals and takes the PPG's messages. */
  void start(String terminals) throws Exception {
    int id = 1;
    for (String t : terminals.split("[,\\s]+")) {
      if (t.indexOf('@') < 0)
        continue;
      String[] msisdnIp = t.split("@");
      new WapUser(msisdnIp[0], msisdnIp[1], new WapUser.WapUserInterface(instance, id, true, true)).store(null, 0);
      sessions.add(id++);
    }
    Reporter.register("Wap Stack/" + instance + "/", this);
  }

  public void receive(int type, boolean reply, final String replyTo, UserMessage msg) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      msg.encode(new DataOutputStream(bytes));
    } catch (Throwable t) {
      throw new Exception(t);
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    String pushId = in.readUTF();
    int recipient = in.readInt();
    boolean confirmed = in.readBoolean();
    int session = in.readInt();
    in.readInt();
    byte[][] parts = new byte[3][];
    for (int i = 0; i < 3; i++)
      parts[i] = in.readNBytes(in.readInt());
    int status = sessions.contains(session) ? 0 : 1;
    HexFormat hex = HexFormat.of();
    synchronized (this) {
      try (PrintWriter w = new PrintWriter(new FileWriter(log, true))) {
        w.println(System.currentTimeMillis() + " session=" + session + " push-id=" + pushId + " recipient=" + recipient
            + " confirmed=" + confirmed + " status=" + status + " content-type=" + hex.formatHex(parts[0]) + " headers="
            + hex.formatHex(parts[1]) + " body=" + hex.formatHex(parts[2]));
      }
    }
    if (!reply)
      return;
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(answer);
    out.writeUTF(pushId);
    out.writeInt(recipient);
    out.writeBoolean(confirmed);
    out.writeInt(session);
    out.writeInt(status);
    for (byte[] p : parts) {
      out.writeInt(p.length);
      out.write(p);
    }
    final UserMessage statusMessage = msg.getClass().getConstructor().newInstance();
    try {
      statusMessage.decode(new DataInputStream(new ByteArrayInputStream(answer.toByteArray())));
    } catch (Throwable t) {
      throw new Exception(t);
    }
    network.schedule(() -> {
      try {
        Reporter.sendApplicationMessage(replyTo, STATUS_WSP, false, "Wap Stack/" + instance + "/", statusMessage);
      } catch (Exception e) {
        engine.warn("WapStack: status not delivered to " + replyTo, e);
      }
    }, reportDelay, TimeUnit.MILLISECONDS);
  }
}
