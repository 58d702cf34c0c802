/*
 * Response bean for the push-initiator list page and the store-facing side of the handler's
 * changes. initList reloads every initiator from the cache into a static Vector, numbering each by
 * its position. It also creates the PushInitiatorManager that the add, update and delete methods
 * go on to use. The add and update paths first trim and validate the Request, and every method
 * reports failure as a message string rather than throwing.
 */
package com.caltarex.ppg.mgmt.servlet;

import cn.com.norverio.ppg.util.PushInitiatorManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.ppg.Constants;

import java.util.Vector;

public class PushList implements ResponseBean {
  public String getPageFile() {
    return Codes.LIST_PAGE;
  }

  private PushInitiatorManager manager;

  /**
   * Static, so the contents loaded by the last initList are seen by every PushList instance.
   */
  private static Vector list = new Vector();

  public PushList() {
  }

  public int getInitiatorCount() {
    return list.size();
  }

  public Request getInitiator(int index) {
    return (Request) list.elementAt(index);
  }

  /**
   * Must run before any add, update or delete call, since those use the manager created here. It
   * returns null on success or an error message.
   */
  String initList() {
    try {
      manager = new PushInitiatorManager();
      list.clear();

      FastCache cache;

      cache = new FastCache();
      // Entries are read only when listSetup reports a positive count; otherwise the list is left
      // empty.
      if (cache.listSetup(Constants.DB_PUSH_INITIATOR_ID, null, true) > 0) {
        Vector cacheList;
        FastCache.Entry ce;
        int i;

        cacheList = cache.listEntries(0);
        for (i = 0; i < cacheList.size(); i++) {
          Request r;

          ce = (FastCache.Entry) cacheList.elementAt(i);
          r = new Request();
          // The id equals the position in list, which is what findInitiator(int) indexes by. For
          // example, the third cached entry gets id 2.
          r.setId(i);
          r.loadFromByteArray(ce.getValue());
          list.add(r);
        }
      }
      return null;
    } catch (Exception e) {
      // Any failure, including a bad entry during the load, leaves list holding whatever was added
      // before it.
      return "Unable to initial PushInitiatorManager. " + e.getMessage();
    }
  }

  String addInitiator(Request init) {
    String error;

    // Common Control on a push initiator
    if ((error = isInitiatorValid(init)) != null)
      return error;

    try {
      manager.create(init);
      return null;
    } catch (Exception e) {
      return "Failed to create push initiator - " + e.getMessage();
    }
  }

  String updateInitiator(Request init) {
    String creErr;

    // Common control on a push initiator
    if ((creErr = isInitiatorValid(init)) != null)
      return creErr;

    try {
      manager.update(init);
      return null;
    } catch (Exception e) {
      return "Failed to update push initiator - " + e.getMessage();
    }
  }

  String deleteInitiator(String name) {
    try {
      manager.delete(name);
      return null;
    } catch (Exception e) {
      return "Failed to delete push initiator - " + e.getMessage();
    }
  }

  /**
   * Maps the list position to the initiator's name, then deletes by that name through the manager.
   */
  String deleteInitiator(int id) {
    try {
      Request init = findInitiator(id);
      if (init == null)
        return "Push initiator " + id + " not found";
      manager.delete(init.getName());
      return null;
    } catch (Exception e) {
      return "Failed to delete push initiator - " + e.getMessage();
    }
  }

  /**
   * Linear scan that returns the first initiator whose name matches exactly, or null.
   */
  Request findInitiator(String name) {
    Request init;

    for (int i = 0; i < list.size(); i++) {
      init = (Request) list.elementAt(i);
      if (init.getName().equals(name))
        return init;
    }
    return null;
  }

  Request findInitiator(int id) {
    // Out-of-range ids, including negative ones, give null instead of an index exception.
    return id >= 0 && id < list.size() ? (Request) list.get(id) : null;
  }

  /**
   * Trims the fields in place, so the trimmed values are what gets stored. A name of "  " becomes
   * "" and is rejected; a limit of -1 is rejected; a limit of 0 passes.
   */
  private String isInitiatorValid(Request init) {
    init.setName(init.getName().trim());
    init.setAddress(init.getAddress().trim());
    init.setAccount(init.getAccount().trim());
    init.setPassword(init.getPassword().trim());

    if (init.getName().equals("")) {
      return "Push initiator name cannot be empty";
    }
    if (init.getLimit() < 0) {
      return "Push initiator maximum throughput cannot be negative";
    }

    return null;
  }
}
