/*
 * Constants shared by the push-initiator admin plugin: the tab label and images, the button
 * images, the integer command codes a Request carries, and the JSP pages and client URL that the
 * handler and beans return.
 */
package com.caltarex.ppg.mgmt.servlet;

public class Codes {

  public static final String LABEL = "Push Initiators";
  public static final String ON_TAB = "/webadmin/jsp/push/pushtabon.gif";
  public static final String OFF_TAB = "/webadmin/jsp/push/pushtaboff.gif";
  public static final String CREATE_BUTTON = "/webadmin/jsp/root/create.jpg";
  public static final String UPDATE_BUTTON = "/webadmin/jsp/root/update.jpg";

  /**
   * Handler switches on these codes; a Request whose code was never set holds -1, which the
   * handler treats as PUSH_LIST.
   */
  public static final int PUSH_LIST = 0;
  public static final int ADD_PUSH = 1;
  public static final int UPDATE_PUSH = 2;
  public static final int DEL_PUSH = 3;
  public static final int ADD_DONE = 4;
  public static final int UPDATE_DONE = 5;
  public static final int PUSH_FORM = 6;

  public static final String LIST_PAGE = "/jsp/push/push.jsp";
  public static final String ADD_PAGE = "/jsp/push/addpush.jsp";
  public static final String CLIENT_URL = "/webadmin/jsp/push/input.jsp";

}
