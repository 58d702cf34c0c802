/*
 * Form and response bean for a single push initiator, built on Initiator. It carries the command
 * code a request asks for, the list position used as its id, and the button image and name the
 * input page shows. A set of getters turns the initiator's boolean and priority settings into
 * "checked" or "" for the page's radio buttons.
 */
package com.caltarex.ppg.mgmt.servlet;

import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.Initiator;

public class Request extends Initiator implements ResponseBean {
  /**
   * Position in PushList's list, assigned by initList; it is not stored with the initiator.
   */
  private int id;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setName(String name) {
    super.setName(name);
  }

  public String getPageFile() {
    return Codes.ADD_PAGE;
  }

  private int code;

  /**
   * -1 marks "no command given"; Handler reads it as a list request.
   */
  public Request() {
    code = -1;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  private String newName;

  {
    newName = "";
  }

  public void setNewName(String newName) {
    // The stored value is always trimmed.
    this.newName = newName.trim();
  }

  public String getNewName() {
    return newName;
  }

  private String buttonImage;

  /**
   * Package-private: only Handler sets the button, choosing create or update.
   */
  void setButtonImage(String buttonImage) {
    this.buttonImage = buttonImage;
  }

  public String getButtonImage() {
    return buttonImage;
  }

  private String buttonName;

  void setButtonName(String buttonName) {
    this.buttonName = buttonName;
  }

  public String getButtonName() {
    return buttonName;
  }

  // Methods for isAuthenticated
  public String getAuthenticatedTrue() {
    // Each Yes/No pair returns "checked" for exactly one of the two, so one radio button is always
    // selected.
    return (getAuthenticated() ? "checked" : "");
  }

  public String getAuthenticatedFalse() {
    return (getAuthenticated() ? "" : "checked");
  }

  // Methods for isEnabled
  public String getEnabledTrue() {
    return (getEnabled() ? "checked" : "");
  }

  public String getEnabledFalse() {
    return (getEnabled() ? "" : "checked");
  }

  // Methods for isMultiReceiverAllowed
  public String getIsMultiReceiverAllowedYes() {
    return (isMultiReceiverAllowed() ? "checked" : "");
  }

  public String getIsMultiReceiverAllowedNo() {
    return (isMultiReceiverAllowed() ? "" : "checked");
  }

  // Methods for maxPriority
  public String getMaxPriorityHigh() {
    // One of the three is checked only when maxPriority equals that constant; any other value
    // leaves all three unchecked.
    return (DTDUtils.PRI_HIGH == getMaxPriority() ? "checked" : "");
  }

  public String getMaxPriorityMedium() {
    return (DTDUtils.PRI_MEDIUM == getMaxPriority() ? "checked" : "");
  }

  public String getMaxPriorityLow() {
    return (DTDUtils.PRI_LOW == getMaxPriority() ? "checked" : "");
  }

  // Methods for isForwardedRequired
  public String getIsForwardedRequiredYes() {
    return (isForwardedRequired() ? "checked" : "");
  }

  public String getIsForwardedRequiredNo() {
    return (isForwardedRequired() ? "" : "checked");
  }

  // Methods for isGateway
  public String getIsGatewayYes() {
    return (isGateway() ? "checked" : "");
  }

  public String getIsGatewayNo() {
    return (isGateway() ? "" : "checked");
  }
}
