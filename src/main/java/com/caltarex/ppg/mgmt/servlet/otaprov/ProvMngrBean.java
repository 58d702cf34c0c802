/*
 * Stores the provisioning records for every terminal series in one FastCache table. Each key is a
 * series name and each value holds the bytes written by ProvBean.write. A reserved
 * OTA_CONFIG_MSISDN_PREFIX entry shares the table, and every listing skips it. importConfigToFc
 * brings the table in line with ppg/otaprov.properties: it drops series no longer listed, applies
 * any leftover .tmp files, and rewrites each listed series. The lookup methods deserialize stored
 * entries by key, user agent or description, and updateProvisioning writes edited fields back.
 * startProvisioning allows one ProvisioningThread per key, tracked in provThreads, and
 * stopProvisioning interrupts that thread and waits for it to end.
 */
package com.caltarex.ppg.mgmt.servlet.otaprov;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.ppg.test.MultipartSender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProvMngrBean implements ResponseBean {

  /**
   * Created once for the whole class. If construction fails, class initialization fails with
   * ExceptionInInitializerError.
   */
  private static FastCache fc;

  static {
    try {
      fc = new FastCache();
    } catch (Exception ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  private static final int DB_OTACONF_ID = 36;
  /**
   * Maps a series key to its running ProvisioningThread. Every access locks on the table itself,
   * and the table is also handed to each thread it creates.
   */
  private static Hashtable provThreads = new Hashtable();

  public String getPageFile() {
    return Codes.LIST_PAGE;
  }

  /**
   * Declared static synchronized so that two imports cannot interleave. Failing to load
   * environment.properties or INSTALL_DIR throws an exception. Failing to load otaprov.properties
   * only logs the event and returns, leaving the cache as it is.
   */
  public static synchronized void importConfigToFc() throws Exception {
    Config config = null;
    Config clProps = null;
    String installDir = null;
    try {
      config = new Config("environment.properties");
    } catch (Exception e) {
      throw new Exception("OtaProvisioning: can not find file "
          + "$INSTALL_DIR/resource/environment.properties.");
    }
    try {
      installDir = config.getString("environment.INSTALL_DIR");
    } catch (Exception e) {
      throw new Exception(
          "OtaProvisioning: can not find proxy install "
              + "directory in file "
              + "$INSTALL_DIR/resource/environment.properties.");
    }

    try {
      // Attempt to import default provisioning parameters if exist.
      clProps = new Config("ppg/otaprov.properties");
    } catch (Exception ex) {
      MgmtServlet
          .logEvent("OtaProvisioning: nothing to import from $INSTALL_RESOURCE/resource/ppg, proceeding with the config stored in the fastcache.");
      return;
    }

    MgmtServlet
        .logEvent("OtaProvisioning: Importing ota config into the fastcache ...");

    // get default MSISDN prefix
    String prefix = clProps.getString("msisdnPrefix");
    MgmtServlet.logEvent("OtaProvisioning: default msisdn prefix is " + prefix);
    // Written under the reserved key that getProvisioningKeys and the search methods skip.
    fc.update(DB_OTACONF_ID, "OTA_CONFIG_MSISDN_PREFIX".getBytes(), prefix
        .getBytes(), 0, true);

    // Retrieve current terminal series from the fastcache
    String[] provKeys = getProvisioningKeys();

    // Get current terminal series from the packages (property file)
    String[] terminalSeries = clProps.getStringArray("mobileSeries", ", ");

    // check if some terminal series have been removed from the package
    // live with the risk not to consider that the terminal series has been
    // renamed.
    for (int i = 0; i < provKeys.length; i++) {
      // Series names are compared without regard to case, so "S60" in the cache matches "s60" in
      // the package.
      boolean foundSerie = false;
      for (int j = 0; j < terminalSeries.length; j++) {
        if (provKeys[i].equalsIgnoreCase(terminalSeries[j])) {
          foundSerie = true;
          break;
        }
      }
      if (!foundSerie) {
        MgmtServlet.logEvent("OtaProvisioning: terminal serie " + provKeys[i]
            + " deleted from fastcache because not found in "
            + "$INSTALL_DIR/resource/ppg");
        removeProvisioning(provKeys[i]);
      }
    }

    terminalSeries = clProps.getStringArray("mobileSeries", ", ");
    for (int i = 0; i < terminalSeries.length; i++) {
      DataInputStream dis = null;
      String serieName = terminalSeries[i];
      String serieDesc = clProps.getString(serieName + ".desc");
      String seriePpgType = clProps.getString(serieName + ".contentType",
          "text/vnd.wap.connectivity-xml");
      String serieXml = clProps.getContentFileFromCP(serieName + ".file");
      // The path is INSTALL_DIR/resource/ followed by the series' .file property and ".tmp". For
      // example, a .file value of "ppg/a.xml" gives resource/ppg/a.xml.tmp.
      File tmpFile = new File(installDir + File.separatorChar + "resource"
          + File.separatorChar + clProps.getString(serieName + ".file")
          + ".tmp");
      boolean isTmpFile = tmpFile.exists();
      // set default values
      String seriePpgUrl = "";
      String productDefXml = serieXml;
      String userAgents = "";
      String ppgNotifUrl = "";
      String contentType = seriePpgType;
      String wspEncoding = "1.4";
      // Reads the tmp file's fields in this order: xml, PPG URL, CLIDs, default XML, user agents,
      // notification URL, then the optional content type and WSP encoding. If those last two are
      // missing, the read throws an IOException and the defaults set above are kept.
      if (isTmpFile) {
        dis = new DataInputStream(new FileInputStream(tmpFile));
        // read XML data
        serieXml = dis.readUTF();
        // read PPG URL
        seriePpgUrl = dis.readUTF();
        // read PPG CLIDs (not used anymore)
        dis.readUTF();
        // read XML default data for this terminal serie (from jar file)
        // ignore it, because may have been updated => use latest
        // version from resource/ppg package.
        dis.readUTF();
        // read User Agents
        userAgents = dis.readUTF();
        // read PPG Notif Url
        ppgNotifUrl = dis.readUTF();
        try {
          contentType = dis.readUTF();
        } catch (IOException ex) {
          // value not set use default one
        }
        try {
          // read WSP Encoding version
          wspEncoding = dis.readUTF();
        } catch (IOException ex) {
          // value not set use default one
        }
        dis.close();
      }
      // A series already in the cache keeps its user-editable values; only desc, xmlDefault and
      // contentTypeDefault are refreshed from the package. Values read from a tmp file are used
      // only when the series is new.
      ProvBean prov = findProvisioning(serieName);
      if (null == prov) {
        prov = new ProvBean();
        prov.setKey(serieName);
        prov.setDesc(serieDesc);
        prov.setXml(serieXml);
        prov.setXmlDefault(productDefXml);
        prov.setUserAgents(userAgents);
        // Without a tmp file, seriePpgUrl is "", which overrides the localhost URL that the
        // constructor's reset set.
        prov.setPpgUrl(seriePpgUrl);
        prov.setPpgNotifUrl(ppgNotifUrl);
        prov.setContentType(contentType);
        prov.setContentTypeDefault(seriePpgType);
        prov.setWspEncoding(wspEncoding);
      } else {
        prov.setDesc(serieDesc);
        prov.setXmlDefault(productDefXml);
        prov.setContentTypeDefault(seriePpgType);
      }

      MgmtServlet.logEvent("OtaProvisioning: importing terminal serie "
          + prov.getDesc() + " ...");
      doUpdateProvisioning(prov);
      // delete tmp file if it exists
      if (isTmpFile) {
        MgmtServlet.logEvent("OtaProvisioning: Removing file " + tmpFile);
        // The tmp file is deleted whether its values were applied or ignored.
        tmpFile.delete();
      }
    }
  }

  /**
   * Walks the listing from its last entry to its first, skipping the reserved prefix key. Keys are
   * decoded with the platform default charset.
   */
  public static String[] getProvisioningKeys() throws Exception {
    Vector entries = null;
    synchronized (fc) {
      fc.listSetup(DB_OTACONF_ID, null, false);
      entries = fc.listEntries(0);
    }
    Vector v = new Vector();
    int nb = entries.size();
    FastCache.Entry entry = null;
    while (--nb >= 0) {
      entry = (FastCache.Entry) entries.elementAt(nb);
      if (new String(entry.getKey()).equals("OTA_CONFIG_MSISDN_PREFIX"))
        continue;
      v.add(new String(entry.getKey()));
    }

    return (String[]) v.toArray(new String[v.size()]);
  }

  public static String getMsisdnPrefix() throws Exception {
    return new String(fc.get(DB_OTACONF_ID,
        "OTA_CONFIG_MSISDN_PREFIX".getBytes()));
  }

  /**
   * A missing key gives null rather than an exception. Any other FastCacheException is rethrown.
   */
  public static ProvBean findProvisioning(String key) throws Exception {
    try {
      byte[] b = fc.get(DB_OTACONF_ID, key.getBytes());
      ProvBean prov = new ProvBean();
      prov.read(new DataInputStream(new ByteArrayInputStream(b)));
      return prov;
    } catch (FastCacheException fce) {
      // -7: no mapping for this key
      if (fce.getCode() == -7)
        return null;
      else
        throw fce;
    }
  }

  /**
   * Removing a key that is not stored returns without error.
   */
  public static void removeProvisioning(String key) throws Exception {
    try {
      fc.remove(DB_OTACONF_ID, key.getBytes());
    } catch (FastCacheException fce) {
      // -7: no mapping for this key
      if (fce.getCode() == -7)
        return;
      else
        throw fce;
    }
  }

  /**
   * Returns the first stored series that has a '|'-separated user-agent token, lower-cased and
   * trimmed, found inside the lower-cased ua. For example, userAgents "Foo1|Bar2" matches ua "x
   * bar2/1.0". Series with no user agents are never matched. listDone runs in the finally block,
   * so the listing is closed even on an early return.
   */
  public static ProvBean findProvisioningForUA(String ua) throws Exception {
    if (ua == null) {
      return null;
    }
    ua = ua.toLowerCase();
    Vector entries = null;
    synchronized (fc) {
      try {
        int nb = fc.listSetup(DB_OTACONF_ID, null, true);
        if (nb == 0)
          return null;
        while (nb > 0) {
          // Entries are read in batches of at most 10. For example, 23 entries are read as 10, 10,
          // then 3.
          int nbToRead = (nb > 10) ? 10 : nb;
          entries = fc.listEntries(nbToRead);
          int size = entries.size();
          FastCache.Entry entry = null;
          while (--size >= 0) {
            entry = (FastCache.Entry) entries.elementAt(size);
            if (new String(entry.getKey()).equals("OTA_CONFIG_MSISDN_PREFIX"))
              continue;
            // Read provisioning data
            ProvBean prov = new ProvBean();
            prov.read(new DataInputStream(new ByteArrayInputStream(entry
                .getValue())));
            // Check terminal user agent
            String uas = prov.getUserAgents();
            if (uas.length() == 0)
              continue;
            for (StringTokenizer st = new StringTokenizer(uas, "|"); st
                .hasMoreTokens();) {
              String uafilter = st.nextToken().toLowerCase().trim();
              if (ua.indexOf(uafilter) != -1)
                return prov;
            }
          }
          nb -= nbToRead;
        }
        return null;
      } finally {
        fc.listDone();
      }
    }
  }

  /**
   * Matches desc without regard to case and returns the first match in listing order, or null if
   * nothing matches.
   */
  public static ProvBean findProvisioningByDesc(String desc) throws Exception {
    if (desc == null) {
      return null;
    }
    desc = desc.toLowerCase();
    Vector entries = null;
    synchronized (fc) {
      try {
        int nb = fc.listSetup(DB_OTACONF_ID, null, true);
        if (nb == 0)
          return null;
        while (nb > 0) {
          int nbToRead = (nb > 10) ? 10 : nb;
          entries = fc.listEntries(nbToRead);
          int size = entries.size();
          FastCache.Entry entry = null;
          while (--size >= 0) {
            entry = (FastCache.Entry) entries.elementAt(size);
            if (new String(entry.getKey()).equals("OTA_CONFIG_MSISDN_PREFIX"))
              continue;
            // Read provisioning data
            ProvBean prov = new ProvBean();
            prov.read(new DataInputStream(new ByteArrayInputStream(entry
                .getValue())));
            // Check terminal desc
            if (desc.equalsIgnoreCase(prov.getDesc()))
              return prov;
          }
          nb -= nbToRead;
        }
        return null;
      } finally {
        fc.listDone();
      }
    }
  }

  /**
   * Copies only the PPG URL, CLIDs, content type, WSP encoding, notification URL, user agents and
   * xml onto the stored record. Key, description and both defaults keep their stored values. An
   * unknown key throws an exception.
   */
  public static void updateProvisioning(ProvBean prov) throws Exception {
    // Retrieve provisioning to update
    ProvBean provRef = findProvisioning(prov.getKey());
    if (provRef == null) {
      throw new Exception("Provisioning " + prov.getKey() + " not found");
    }

    // Update provisioning reference with new one
    provRef.setPpgUrl(prov.getPpgUrl());
    provRef.setPpgClids(prov.getPpgClids());
    provRef.setContentType(prov.getContentType());
    provRef.setWspEncoding(prov.getWspEncoding());
    provRef.setPpgNotifUrl(prov.getPpgNotifUrl());
    provRef.setUserAgents(prov.getUserAgents());
    provRef.setXml(prov.getXml());

    // Save modified provisioning
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    provRef.write(new DataOutputStream(baos));
    byte[] key = prov.getKey().getBytes();
    fc.update(DB_OTACONF_ID, key, baos.toByteArray(), 0, true);
  }

  /**
   * The boundary named in the header matches the one used inside the body. pin becomes the push
   * address that getPushRequest completes.
   */
  public String send(ProvBean prov, String pin, String metaPin, String provPin)
      throws Exception {
    String contentType = "multipart/related" + "; boundary="
        + prov.getXmlBoundary();
    String xml = prov.getPushRequest(pin, metaPin, provPin, prov.getWspEncoding());
    return MultipartSender.send(prov.getPpgUrl(), contentType, xml);
  }

  /**
   * Failures are returned as error beans, not thrown. The lookup and the put happen under one lock
   * on provThreads, so a second start for a key that is still in the table fails with "currently
   * running". The thread is started after the lock is released.
   */
  public ResponseBean startProvisioning(String key) throws Exception {
    ProvBean prov = findProvisioning(key);
    if (prov == null) {
      String msg = "Error: Provisioning " + key + " not found";
      MgmtServlet.logEvent(msg);
      return MgmtServlet.getErrorBean(
          Codes.CLIENT_URL, msg);
    }
    try {
      MgmtServlet.logEvent("sending OTA provisioning for " + prov.getDesc());
      ProvisioningThread pthread = null;
      synchronized (provThreads) {
        pthread = (ProvisioningThread) provThreads.get(key);
        if (null != pthread)
          throw new Exception("Provisioning is currently running");
        pthread = new ProvisioningThread(prov, provThreads);
        provThreads.put(prov.getKey(), pthread);
      }
      pthread.start();
      return new ProvStatusBean("Provisioning started (see logs in "
          + "/tmp/ppgota.log" + ")");
    } catch (Exception ex) {
      String msg = "could not send OTA provisioning";
      MgmtServlet.logEvent(msg + ": " + Utils.parse(ex));
      return MgmtServlet.getErrorBean(
          Codes.CLIENT_URL, msg + ":" + ex.toString());
    }
  }

  /**
   * Does nothing for a null key or a key with no entry. Only the lookup holds the lock, so the
   * join that waits for the thread to finish does not block other callers of provThreads.
   */
  public void stopProvisioning(String key) {
    try {
      // Stop provisioning on this ppg instance
      if (null != key) {
        ProvisioningThread pthread = null;
        synchronized (provThreads) {
          pthread = (ProvisioningThread) provThreads.get(key);
        }
        if (null != pthread) {
          pthread.interrupt();
          pthread.join();
        }
      }
    } catch (InterruptedException e) {
    }
  }

  public boolean isProvisioning(String key) {
    synchronized (provThreads) {
      return provThreads.get(key) != null;
    }
  }

  /**
   * Overwrites the stored record with every field of prov, unlike updateProvisioning, which copies
   * only selected fields onto the stored copy.
   */
  private static void doUpdateProvisioning(ProvBean prov) throws Exception {
    ByteArrayOutputStream dos = new ByteArrayOutputStream();
    prov.write(new DataOutputStream(dos));
    byte[] key = prov.getKey().getBytes();
    fc.update(DB_OTACONF_ID, key, dos.toByteArray(), 0, true);
  }

  /**
   * Returns true at once for "localhost". Otherwise it compares ppgHost with each interface
   * address's host name (ignoring case) or its literal address. Any exception, including a null
   * ppgHost, is printed and the result is false.
   */
  @SuppressWarnings("unused")
  private static boolean runningOnAdminHost(String ppgHost) {
    NetworkInterface netInt = null;
    try {
      // Get a list of all the network interfaces.
      Enumeration networkEnum = NetworkInterface.getNetworkInterfaces();

      if (ppgHost.equals("localhost"))
        return true;

      // For each network interface, get the ip addresses bound to it
      // and compare them with the given ppg host
      while (networkEnum.hasMoreElements()) {
        netInt = (NetworkInterface) networkEnum.nextElement();
        Enumeration ipaddrs = netInt.getInetAddresses();
        while (ipaddrs.hasMoreElements()) {
          InetAddress ip = (InetAddress) ipaddrs.nextElement();
          if (ip.getHostName().equalsIgnoreCase(ppgHost)
              || ip.getHostAddress().equals(ppgHost))
            return true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

}
