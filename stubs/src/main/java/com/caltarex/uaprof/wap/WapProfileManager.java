// Stand-in for the UAProf library (not available): the repository of device profiles.
package com.caltarex.uaprof.wap;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.uaprof.UAProfException;

public class WapProfileManager {

  private final ProxyletConfig config;

  public WapProfileManager(ProxyletConfig config) throws UAProfException {
    this.config = config;
  }
}
