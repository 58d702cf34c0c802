// Stand-in for the gateway's management library (not available): a message carried between
// applications (see com.caltarex.mgmt.reporter.Reporter).
package com.caltarex.mgmt.bos;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface UserMessage {
  void decode(DataInputStream in) throws Throwable;
  void encode(DataOutputStream out) throws Throwable;
}
