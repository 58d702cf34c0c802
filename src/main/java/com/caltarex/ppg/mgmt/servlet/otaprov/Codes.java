/*
 * Constants for the OTA provisioning admin plugin: its label, the command codes a ProvBean
 * carries, and its list page, update page and client URL.
 */
package com.caltarex.ppg.mgmt.servlet.otaprov;

public class Codes {

  public static final String LABEL = "OTA Provisioning";

  public static final int PROV_LIST = 0;
  public static final int UPDATE_PROV = 1;
  public static final int UPDATE_DONE = 2;
  /**
   * A submitted form with no recognised button resolves to UPDATE_DONE in Handler.
   */
  public static final int PUSH_FORM = 3;
  public static final int SEND_PROV = 4;
  public static final int STOP_PROV = 5;
  public static final int RESET_PROV = 6;

  public static final String LIST_PAGE = "/jsp/push/otaprov/listprov.jsp";
  public static final String UPDATE_PAGE = "/jsp/push/otaprov/updateprov.jsp";
  public static final String CLIENT_URL = "/webadmin/jsp/push/otaprov/input.jsp";
}
