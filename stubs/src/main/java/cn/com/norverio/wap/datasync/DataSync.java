// Stand-in for the data-sync host (not available): hands a received whitelist file to the push
// initiator plug-in. Start: DataSync <whitelist file>.
package cn.com.norverio.wap.datasync;

import cn.com.norverio.wap.datasync.pi.PIHandler;

import java.io.FileInputStream;
import java.io.InputStream;

public class DataSync {

  public static void main(String[] args) throws Exception {
    PIHandler handler = (PIHandler) Class.forName("cn.com.norverio.ppg.mgmt.PIMgmtHandler").getDeclaredConstructor().newInstance();
    try (InputStream in = new FileInputStream(args[0])) {
      handler.handle(0, in);
    }
    System.out.println("imported " + args[0]);
  }
}
