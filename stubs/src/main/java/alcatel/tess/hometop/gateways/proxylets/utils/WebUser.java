// Stand-in for the gateway's user store (not available): a user that browses through the HTTP
// gateway.
package alcatel.tess.hometop.gateways.proxylets.utils;

import com.caltarex.mgmt.bos.SysUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WebUser extends SysUser {

  public WebUser(String clid, String ipAddress, boolean isConfirmed, WebUserInterface userInterface) {
    super(clid, ipAddress, isConfirmed, userInterface);
  }

  public static class WebUserInterface extends SysUser.UserInterface {

    private String appname = "";
    private String instance = "";
    private String host = "";
    private long lastTimeUsed;

    public WebUserInterface() {
    }

    public WebUserInterface(String appname, String instance, String host, long lastTimeUsed) {
      this.appname = appname;
      this.instance = instance;
      this.host = host;
      this.lastTimeUsed = lastTimeUsed;
    }

    public String getType() {
      return "WEB";
    }

    public void decode(DataInputStream in) throws IOException {
      appname = in.readUTF();
      instance = in.readUTF();
      host = in.readUTF();
      lastTimeUsed = in.readLong();
    }

    public void toByteArray(DataOutputStream out) throws IOException {
      out.writeUTF(appname);
      out.writeUTF(instance);
      out.writeUTF(host);
      out.writeLong(lastTimeUsed);
    }
  }
}
