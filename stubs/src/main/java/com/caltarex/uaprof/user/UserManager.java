// Stand-in for the UAProf library (not available): the device profile of a user registered in
// the gateway's user store (FastCache table 27).
package com.caltarex.uaprof.user;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.uaprof.UAProfException;
import com.caltarex.uaprof.wap.WapProfileManager;

public class UserManager {

  private final WapProfileManager profiles;

  public UserManager(WapProfileManager profiles) throws UAProfException {
    this.profiles = profiles;
  }

  /** The WapProfile of a registered user; null for a user not registered or without a profile. */
  public Object getUserProfile(String clid) throws UAProfException {
    try {
      if (SysUser.getAllUsersByClid(clid).length == 0)
        return null;
    } catch (Exception e) {
      throw new UAProfException("cannot read the user store", e);
    }
    return profiles.getProfileOf(clid);
  }
}
