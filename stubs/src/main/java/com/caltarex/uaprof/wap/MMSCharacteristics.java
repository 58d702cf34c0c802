// Stand-in for the UAProf library (not available): the MMS component of a device profile.
package com.caltarex.uaprof.wap;

public class MMSCharacteristics {

  private final String mmsVersion;

  MMSCharacteristics(String mmsVersion) {
    this.mmsVersion = mmsVersion;
  }

  public String getMmsVersion() {
    return mmsVersion;
  }
}
