// Stand-in for the management GUI's manager (not available): holds the FastCache handle the
// plug-ins share (fastcache.host / fastcache.port).
package com.caltarex.mgmt.gui;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

public class GuiManager {

  private FastCache handle;

  public synchronized FastCache getDbHandle() {
    try {
      if (handle == null)
        handle = new FastCache("Gui");
      return handle;
    } catch (FastCacheException e) {
      throw new IllegalStateException("no FastCache server", e);
    }
  }
}
