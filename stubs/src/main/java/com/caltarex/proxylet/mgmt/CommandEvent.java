// Stand-in for the proxylet engine API (not available): a management command sent to a Monitorable.
package com.caltarex.proxylet.mgmt;

public class CommandEvent {

  private final int commandId;

  public CommandEvent(int commandId) {
    this.commandId = commandId;
  }

  public int getCommandId() {
    return commandId;
  }
}
