/*
 * Reads a file of client ids line by line and, for each usable line, posts a multipart/related
 * push request built by the ProvBean to the PPG URL, logging results to a log file. Each line
 * holds a clid, then optional comma-separated parameters starting with mac, sec or wspEncoding.
 * Sends that fail count as errors and the loop goes on; an interrupt or a bad wspEncoding stops
 * the loop. In every outcome the bean's key is removed from the shared table under that table's
 * lock, and the log is closed last.
 */
package com.caltarex.ppg.mgmt.servlet.otaprov;

import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.ppg.test.MultipartSender;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

class ProvisioningThread extends Thread {

  /**
   * Only stores the bean and the table; run removes pb.getKey() from listProvs when it ends,
   * whether it succeeded or failed.
   */
  ProvisioningThread(ProvBean pb, Hashtable listProvs) {
    super();
    setName("Provisioning-Thread");
    this.pb = pb;
    this.listProvs = listProvs;
  }
  
  public void run() {
    PrintWriter pw = null;
    try {
      // FileWriter is opened without append, so each run replaces the previous log.
      pw = new PrintWriter(new FileWriter("/tmp/ppgota.log"));
      String contentType = "multipart/related; boundary=" +
           pb.getXmlBoundary();
      String ppgClids = pb.getPpgClids();
      BufferedReader f = new BufferedReader(new FileReader(ppgClids));
      try {
        int nbProvs = 0;
        int nbErrors = 0;
        String line = null;
        while ((line = f.readLine()) != null) {
          // Interruption is checked once per line, so a request already being sent finishes before
          // the loop stops.
          if (isInterrupted()) {
            pw.println("Provisioning interrupted");
            break;
          }
          line = line.trim();
          // Blank and '#' lines count neither as sent nor as errors.
          if (line.length() == 0 || line.startsWith("#"))
            continue;
          StringTokenizer tok = new StringTokenizer(line, ",");
          // A line "33612345678,mac=ab" gives clid "+33612345678". A line made only of commas has
          // no token, so nextToken throws and the outer catch ends the whole run without the
          // summary line.
          String clid = tok.nextToken();
          if (!clid.startsWith("+"))
            clid = "+" + clid;
          // The bean's encoding is the default, replaced only by a valid wspEncoding parameter on
          // this line.
          String mac = null, sec = null, wspVersion = pb.getWspEncoding();
          boolean error = false;
          while (tok.hasMoreTokens()) {
            String param = tok.nextToken().trim();
            // Matching is a case-insensitive prefix test, so "MAC=01" or "macaddr=01" both land in
            // mac, and the whole token, name and '=' included, is passed to getPushRequest.
            if (param.regionMatches(true, 0, "mac", 0, 3)) {
              mac = param;
            } else if (param.regionMatches(true, 0, "sec", 0, 3)) {
              sec = param;
            } else if (param.regionMatches(true, 0, "wspEncoding", 0, 11)) {
              String wspVersions = "1.1 1.2 1.3 1.4 1.5";
              // getParamValue has already logged the reason when it returns null.
              wspVersion = getParamValue(line, param, wspVersions, pw);
              if (null == wspVersion) {
                error = true;
                break;
              }
            }
          }
          // An invalid wspEncoding parameter stops the whole provisioning
          if(error)
            break;
          // Failures are counted per clid and never stop the loop.
          try {
            String content =
              MultipartSender.send(pb.getPpgUrl(), contentType,
                  pb.getPushRequest(clid, sec, mac, wspVersion));
            // Success is recognised only by this phrase in the response body; any other reply is
            // logged whole and counted as an error.
            if (content.indexOf("Request accepted for processing") == -1) { 
              pw.println("could not perform provisioning for clid " + clid +
                         ": ppg status:\n" + content);
              nbErrors++;
            } else
              nbProvs++;
          } catch (Exception e) {
            pw.println("ota provisioning failed to clid " + clid + ": " +
                       e.toString());
            nbErrors++;
          }
        }
        // Also written after an interrupt or a bad wspEncoding, since both leave the loop by
        // break.
        pw.println("Provisioning done (prov sent=" + nbProvs + ", errors=" +
                   nbErrors + ")");
      } finally {
        try { f.close(); } catch (IOException ie) {}
        // Flushed only: the outer finally closes it, after the outer catch has logged to it
        pw.flush();
      }
    } catch (Exception e) {
      // pw is null only when the log file could not be opened, so stderr is the fallback.
      if (pw != null)
        pw.println("Got exception while provisioning: " + Utils.parse(e));
      else
        System.err.println("Got exception while provisioning: " +
                           Utils.parse(e));
    } finally {
      // The table itself is the lock; the removal runs even when the log could not be opened.
      synchronized (listProvs) {
        listProvs.remove(pb.getKey());
      }
      if (pw != null)
        pw.close();
    }
  }

  /**
   * Returns the text after the first "=" if that text is one of the space separated values, e.g.
   * "wspEncoding=1.3" gives "1.3". Otherwise it logs the reason and returns null.
   */
  private String getParamValue(String line, String param, String values,
                               PrintWriter pw) {
    // Padding both sides with spaces makes the match whole-word: "wspEncoding=1" gives " 1 ",
    // absent from " 1.1 1.2 1.3 1.4 1.5 ", and an empty value gives two spaces, also absent.
    int i = param.indexOf("=");
    if (i == -1) {
      pw.println("Invalid values for parameter " + param + " in line " +
                 line + ": Missing equal.");
      return null;
    }
    String val = param.substring(i + 1);
    if ((" " + values + " ").indexOf(" " + val + " ") == -1) {
      pw.println("Invalid values for parameter " + param + " in line " +
                 line + ": Valid values are " + values + ".");
      return null;
    }
    return val;
  }

  private ProvBean pb;
  private Hashtable listProvs;
}
