// Stand-in for the proxylet engine (not available): an application message handed to a
// Monitorable as a command event (command id 2: a WSP transmission status).
package alcatel.tess.hometop.gateways.proxylet.engine.mgmt;

import com.caltarex.mgmt.bos.UserMessage;
import com.caltarex.proxylet.mgmt.CommandEvent;

public class IpcEvent extends CommandEvent {

  private final UserMessage message;

  public IpcEvent(int commandId, UserMessage message) {
    super(commandId);
    this.message = message;
  }

  public UserMessage getUserMessage() {
    return message;
  }
}
