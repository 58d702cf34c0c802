// Stand-in for the management web platform's plug-in interface (not available): what MgmtServlet
// calls on a tab's handler.
package com.caltarex.mgmt.servlet;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface PluginInterface {
  String getLabel();
  String getOnTab();
  String getOffTab();
  String getUrl();
  void initPlugin(Plugin plugin) throws ServletException;
  void destroyPlugin();
  ResponseBean processClientRequest(ServletConfig config, HttpSession session, HttpServletRequest req);
  RightsOperation acceptClientRequest(ServletConfig config, HttpSession session, HttpServletRequest req);
  String getOperationList(String locale);
  boolean getHidden();
}
