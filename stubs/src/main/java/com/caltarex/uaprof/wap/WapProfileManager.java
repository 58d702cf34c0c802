// Stand-in for the UAProf library (not available): the device profiles, read from the UAProf
// files that "uaprof.profiles" names ("name:file, ..."), and the device of each user
// ("uaprof.users": "msisdn:name, ...").
package com.caltarex.uaprof.wap;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.uaprof.UAProfException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class WapProfileManager {

  private final HashMap<String, WapProfile> profiles = new HashMap<String, WapProfile>();
  private final HashMap<String, String> users = new HashMap<String, String>();

  public WapProfileManager(ProxyletConfig config) throws UAProfException {
    for (String[] p : pairs(config.getStringParameter("uaprof.profiles", ""))) {
      try {
        profiles.put(p[0], new WapProfile(Files.readAllBytes(Paths.get(p[1]))));
      } catch (Exception e) {
        throw new UAProfException("cannot read the UAProf profile " + p[1], e);
      }
    }
    for (String[] u : pairs(config.getStringParameter("uaprof.users", "")))
      users.put(u[0], u[1]);
  }

  private static String[][] pairs(String list) {
    String[] items = list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*");
    String[][] pairs = new String[items.length][];
    for (int i = 0; i < items.length; i++)
      pairs[i] = items[i].split("\\s*:\\s*", 2);
    return pairs;
  }

  /** The profile of a user's device, or null when the settings give none. */
  public WapProfile getProfileOf(String msisdn) {
    String name = users.get(msisdn);
    return name == null ? null : profiles.get(name);
  }
}
