// Stand-in for the UAProf library (not available): the WAP component of a device profile.
package com.caltarex.uaprof.wap;

public class WapCharacteristics {

  private final String wapVersion;

  WapCharacteristics(String wapVersion) {
    this.wapVersion = wapVersion;
  }

  public String getWapVersion() {
    return wapVersion;
  }
}
