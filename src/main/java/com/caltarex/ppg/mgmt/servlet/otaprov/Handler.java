/*
 * Admin plugin for OTA provisioning. initPlugin creates the shared ProvMngrBean and imports
 * configuration before any request is served. processClientRequest reads the ProvBean stored under
 * "otaProv" and resolves its command code. It then updates, resets, starts or stops a provisioning
 * identified by key and, except for lookups, failures and sends, returns the manager bean for the
 * list page. acceptClientRequest maps every code to the single "ota.list" right.
 */
package com.caltarex.ppg.mgmt.servlet.otaprov;

import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Handler implements PluginInterface {

  public String getLabel() {
    return Codes.LABEL;
  }

  public String getOnTab() {
    return "";
  }

  public String getOffTab() {
    return "";
  }

  public String getUrl() {
    return Codes.CLIENT_URL;
  }

  /**
   * Static and shared by all instances; set only by initPlugin.
   */
  private static ProvMngrBean provMngr;

  public void initPlugin(Plugin plugin) throws ServletException {
    try {
      provMngr = new ProvMngrBean();
      // A failure here is logged and rethrown as ServletException, so the plugin fails to
      // initialise instead of running half set up.
      ProvMngrBean.importConfigToFc();
    } catch (Exception e) {
      MgmtServlet.logEvent("Error: " + Utils.parse(e));
      throw new ServletException("Can not initialize prov mngr", e);
    }
  }

  public void destroyPlugin() {
  }

  public ResponseBean processClientRequest(ServletConfig config, HttpSession session,
      HttpServletRequest req) {
    try {
      ProvBean ota;

      if ((ota = (ProvBean) req.getAttribute("otaProv")) == null)
        return null;

      int code = ota.getCode();

      if (code == -1)
        code = Codes.PROV_LIST;

      // Unlike the push-initiator handler, a form with neither update.x nor cancel.x is treated as
      // an update, not as an unknown code.
      if (code == Codes.PUSH_FORM) {
        if (req.getParameter("update.x") != null)
          code = Codes.UPDATE_DONE;
        else if (req.getParameter("cancel.x") != null)
          code = Codes.PROV_LIST;
        else
          // no button given: treat as an update
          code = Codes.UPDATE_DONE;
      }

      switch (code) {
      // A missing key gives an error bean; otherwise the stored bean is returned to be shown for
      // editing.
      case Codes.UPDATE_PROV: {
        MgmtServlet.logEvent("Update provisioning requested. Showing input screen");
        MgmtServlet.logEvent("Update provisioning requested for " + ota.getKey());
        MgmtServlet.logEvent("Update provisioning requested. user agents= "
            + ota.getUserAgents());
        ProvBean bean;
        if ((bean = ProvMngrBean.findProvisioning(ota.getKey())) == null) {
          String errorString = "Error: Provisioning " + ota.getKey() + " not found";
          MgmtServlet.logEvent(errorString);
          return MgmtServlet.getErrorBean(Codes.CLIENT_URL, errorString);
        }
        return bean;
      }

      case Codes.UPDATE_DONE:
        MgmtServlet.logEvent("Updating provisioning: " + ota.getDesc());
        ProvMngrBean.updateProvisioning(ota);
        break;

      case Codes.SEND_PROV:
        // Returns whatever startProvisioning gives, skipping the list display below.
        return provMngr.startProvisioning(ota.getKey());

      case Codes.STOP_PROV:
        MgmtServlet.logEvent("Stoping provisionning ...");
        provMngr.stopProvisioning(ota.getKey());
        break;

      case Codes.RESET_PROV:
        // The bean is looked up by key, reset and written back, so an unknown key changes nothing.
        ProvBean bean;
        if ((bean = ProvMngrBean.findProvisioning(ota.getKey())) == null) {
          String errorString = "Error: Provisioning " + ota.getKey() + " not found";
          MgmtServlet.logEvent(errorString);
          return MgmtServlet.getErrorBean(Codes.CLIENT_URL, errorString);
        }
        bean.reset();
        ProvMngrBean.updateProvisioning(bean);
        break;

      case Codes.PROV_LIST:
        MgmtServlet.logEvent("Provisioning list display request");
        break;

      default:
        MgmtServlet.logEvent("Unknown command code received: " + code);
        break;
      }

      // Update, stop, reset, list and unknown codes all end by returning the manager bean for
      // display.
      return provMngr;
    } catch (Exception e) {
      // Any exception in the steps above becomes an error page showing the exception's text.
      return MgmtServlet.getErrorBean(Codes.CLIENT_URL, e.toString());
    }
  }

  /**
   * Resolves the code as processClientRequest does, but every code, known or not, maps to the same
   * "ota.list" right.
   */
  public RightsOperation acceptClientRequest(ServletConfig config, HttpSession session,
      HttpServletRequest req) {
    System.out.println("before get user operation: ");

    RightsOperation authorization;

    ProvBean ota = (ProvBean) req.getAttribute("otaProv");
    if (ota == null) {
      return null;
    }

    int code = ota.getCode();
    if (code == -1)
      code = Codes.PROV_LIST;
    if (code == Codes.PUSH_FORM) {
      if (req.getParameter("update.x") != null)
        code = Codes.UPDATE_DONE;
      else if (req.getParameter("cancel.x") != null)
        code = Codes.PROV_LIST;
      else
        // no button given: treat as an update
        code = Codes.UPDATE_DONE;
    }
    authorization = new RightsOperation();
    if (code == -1)
      code = Codes.PROV_LIST;

    switch (code) {
    case Codes.PROV_LIST:
    case Codes.RESET_PROV:
    case Codes.SEND_PROV:
    case Codes.STOP_PROV:
    case Codes.UPDATE_PROV:
    case Codes.PUSH_FORM:
    case Codes.UPDATE_DONE:
      authorization.setName("ota.list");
      break;
    default:
      authorization.setName("ota.list");
    }

    System.out.println("after get user operation: " + authorization.getName());
    return authorization;
  }

  public String getOperationList(String locale) {
    // The only right this plugin advertises, matching what acceptClientRequest returns.
    return "ota.list";
  }
  
  public boolean getHidden() {
	    return false;
	  }
}
