// Stand-in for the management platform's authorisation operation (not available): the name of
// the right a request needs, e.g. "push.add".
package com.caltarex.mgmt.bos;

public class RightsOperation {

  private String name;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
