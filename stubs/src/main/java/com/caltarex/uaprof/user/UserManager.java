// Stand-in for the UAProf library (not available): finds the device profile of a user.
package com.caltarex.uaprof.user;

import com.caltarex.uaprof.UAProfException;
import com.caltarex.uaprof.wap.WapProfileManager;

public class UserManager {

  private final WapProfileManager profiles;

  public UserManager(WapProfileManager profiles) throws UAProfException {
    this.profiles = profiles;
  }

  public Object getUserProfile(String clid) throws UAProfException {
    throw new UAProfException("no profile known for " + clid);
  }
}
