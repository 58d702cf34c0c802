// Stand-in for the WAP gateway's WSP agent (not available): a user connected through the WSP
// stack, with the stack instance and session that serve it.
package com.caltarex.wspagent.wsp;

import com.caltarex.mgmt.bos.SysUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WapUser extends SysUser {

  public WapUser(String clid, String ipAddress, WapUserInterface userInterface) {
    super(clid, ipAddress, true, userInterface);
  }

  public static class WapUserInterface extends SysUser.UserInterface {

    private String stackInstance = "";
    private int id;
    private boolean push;
    private boolean confirmedPush;

    public WapUserInterface() {
    }

    /** The stack instance, the WSP session id, and the push kinds the session accepts. */
    public WapUserInterface(String stackInstance, int id, boolean push, boolean confirmedPush) {
      this.stackInstance = stackInstance;
      this.id = id;
      this.push = push;
      this.confirmedPush = confirmedPush;
    }

    public String getType() {
      return "WAP";
    }

    public boolean getConfirmedPush() {
      return confirmedPush;
    }

    public boolean getPush() {
      return push;
    }

    public String getStackInstance() {
      return stackInstance;
    }

    public int getId() {
      return id;
    }

    public void decode(DataInputStream in) throws IOException {
      stackInstance = in.readUTF();
      id = in.readInt();
      push = in.readBoolean();
      confirmedPush = in.readBoolean();
    }

    public void toByteArray(DataOutputStream out) throws IOException {
      out.writeUTF(stackInstance);
      out.writeInt(id);
      out.writeBoolean(push);
      out.writeBoolean(confirmedPush);
    }
  }
}
