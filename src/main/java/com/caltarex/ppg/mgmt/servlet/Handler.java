/*
 * Admin plugin that lists, adds, updates and deletes push initiators. processClientRequest reads
 * the Request bean stored under the "pushRequest" attribute and resolves its command code. It then
 * either returns a Request to drive the input form or applies a change through the shared
 * PushList. After a change it reloads that list and returns it for display. acceptClientRequest
 * resolves the code the same way and maps it to one of the right names that getOperationList
 * advertises.
 */
package com.caltarex.ppg.mgmt.servlet;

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
    return Codes.ON_TAB;
  }

  public String getOffTab() {
    return Codes.OFF_TAB;
  }

  public String getUrl() {
    return Codes.CLIENT_URL;
  }

  /**
   * Static, so all Handler instances share one list; initPlugin must run before
   * processClientRequest, because every path that reaches the list uses this field.
   */
  private static PushList pushList;

  public void initPlugin(Plugin plugin)
      throws ServletException {
    pushList = new PushList();
  }

  public void destroyPlugin() {
  }

  public ResponseBean processClientRequest(ServletConfig config,
      HttpSession session, HttpServletRequest req) {
    Request pushRequest;
    String error;

    // Without the bean there is nothing to act on, and null is returned.
    if ((pushRequest = (Request) req.getAttribute("pushRequest")) == null)
      return null;

    int code = pushRequest.getCode();

    // -1 is the code Request's constructor sets when no command was given.
    if (code == -1)
      code = Codes.PUSH_LIST;

    // A submitted form is resolved by which image button was pressed: an image input named
    // "create" sends "create.x". If none of the three parameters is present, the code stays
    // PUSH_FORM and reaches the default branch.
    if (code == Codes.PUSH_FORM) {
      if (req.getParameter("create.x") != null) // Control on button created
                                                // by a form
        code = Codes.ADD_DONE;
      // This is a separate if, and its else binds only to the update check, so a present cancel.x
      // still overrides an earlier create.x match.
      if (req.getParameter("update.x") != null)
        code = Codes.UPDATE_DONE;
      else if (req.getParameter("cancel.x") != null)
        code = Codes.PUSH_LIST;
    }

    switch (code) {
    // The new Request's page is ADD_PAGE, so the empty form is shown with the create button.
    case Codes.ADD_PUSH: {
      MgmtServlet.logEvent("Add push initiator requested. Showing input screen");
      Request req2 = new Request();
      req2.setButtonImage(Codes.CREATE_BUTTON);
      req2.setButtonName("create");
      return req2;
    }

    // The id is a position in the list as loaded by the last initList. The stored Request itself
    // is returned, with its button fields set for the update form.
    case Codes.UPDATE_PUSH: {
      MgmtServlet.logEvent("Update push initiator requested name="
          + pushRequest.getName() + " id=" + pushRequest.getId());
      Request request;
      if ((request = pushList.findInitiator(pushRequest.getId())) == null) {
        MgmtServlet.logEvent("Error: Push initiator " + pushRequest.getId()
            + " not found");
        return MgmtServlet.getErrorBean(Codes.CLIENT_URL, "Push initiator "
            + pushRequest.getId() + " not found");
      }
      request.setButtonImage(Codes.UPDATE_BUTTON);
      request.setButtonName("update");

      return request;
    }

    // Each successful change falls out of the switch to the reload below, so the list is shown
    // with fresh ids.
    case Codes.DEL_PUSH:
      MgmtServlet.logEvent("Delete requested for push initiator name="
          + pushRequest.getName() + " id=" + pushRequest.getId());
      if ((error = pushList.deleteInitiator(pushRequest.getId())) != null) {
        MgmtServlet.logEvent("Error: " + error);
        return MgmtServlet.getErrorBean(Codes.CLIENT_URL, error);
      }
      break;

    case Codes.ADD_DONE:
      MgmtServlet.logEvent("Adding push initiator name["
          + pushRequest.getName() + "],newName[" + pushRequest.getNewName()
          + "]");
      // Validation and manager failures come back as message strings; null means success.
      if ((error = pushList.addInitiator(pushRequest)) != null) {
        MgmtServlet.logEvent("Error: " + error);
        return MgmtServlet.getErrorBean(Codes.CLIENT_URL, error);
      }
      break;

    case Codes.UPDATE_DONE:
      MgmtServlet.logEvent("Updating push initiator " + pushRequest.getName());
      if ((error = pushList.updateInitiator(pushRequest)) != null) {
        MgmtServlet.logEvent("Error: " + error);
        return MgmtServlet.getErrorBean(Codes.CLIENT_URL, error);
      }
      break;

    case Codes.PUSH_LIST:
      MgmtServlet.logEvent("Push initiators list display request");
      break;

    default:
      MgmtServlet.logEvent("Unknown command code received: " + code);
      break;
    }

    // Reload the initiator list before returning it for display.
    if ((error = pushList.initList()) != null) {
      MgmtServlet.logEvent("Error: " + error);
      return MgmtServlet.getErrorBean(Codes.CLIENT_URL, error);
    }
    // PushList's page is LIST_PAGE, so list requests, unknown codes and successful changes all end
    // on the list page.
    return pushList;
  }

  /**
   * Resolves the command code exactly as processClientRequest does, so the right checked matches
   * the action taken.
   */
  public RightsOperation acceptClientRequest(ServletConfig config,
      HttpSession session, HttpServletRequest req) {

	System.out.println("before get user operation: ");

    Request pushRequest = (Request) req.getAttribute("pushRequest");
    if (pushRequest == null)
    {
    	return null;
    }
    
    int code = pushRequest.getCode();
    

    if (code == -1)
      code = Codes.PUSH_LIST;

    if (code == Codes.PUSH_FORM) {
      if (req.getParameter("create.x") != null) // Control on button created
                                                // by a form
        code = Codes.ADD_DONE;
      if (req.getParameter("update.x") != null)
        code = Codes.UPDATE_DONE;
      else if (req.getParameter("cancel.x") != null)
        code = Codes.PUSH_LIST;
    }
    
    final RightsOperation authorization = new RightsOperation();
    
    if(code == -1) {
    	code = Codes.PUSH_LIST;
    }
    switch(code)
    {
    case Codes.ADD_PUSH:
    	authorization.setName("push.add");
    	break;
    case Codes.UPDATE_PUSH:
    	authorization.setName("push.update");
    	break;
    case Codes.DEL_PUSH:
    	authorization.setName("push.delete");
    	break;
    case Codes.ADD_DONE:
    	authorization.setName("push.add");
    	break;
    case Codes.UPDATE_DONE:
    	authorization.setName("push.update");
    	break;
    // PUSH_FORM reaches this point only when no button parameter was sent.
    case Codes.PUSH_FORM:
    	authorization.setName("push.list");
    	break;
    case Codes.PUSH_LIST:
    	authorization.setName("push.list");
    	break;
    default:
    	authorization.setName("push.list");
    }
    
    System.out.println("after get user operation: " + authorization.getName());
    return authorization;
  }


  /**
   * Comma-separated list of every right name acceptClientRequest can return; the locale is not
   * used.
   */
  public String getOperationList(String locale) {
	 return "push.list,push.add,push.update,push.delete";
  }
  
  public boolean getHidden() {
	    return false;
  }
}
