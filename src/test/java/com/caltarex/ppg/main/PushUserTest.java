/*
 * Checks PushUser: its main runs, a stored user can be read back through SysUser with its port,
 * CPI and IP address and then removed, and serialized CPI data holding an AtomicInteger is refused
 * when read.
 */
package com.caltarex.ppg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserKey;
import com.caltarex.ppg.ToolRun;

import java.io.InvalidClassException;
import java.util.Hashtable;

import org.junit.Test;

public class PushUserTest {

  @Test
  public void mainSerializesASampleUser() throws Exception {
    PushUser.main(new String[0]);
  }

  @Test
  public void storedUserComesBackWithItsPortAndCpi() throws Exception {
    ToolRun.fastCache(27);
    Hashtable cpi = new Hashtable();
    cpi.put("X-Wap-Cpitag", "tag1");
    cpi.put("X-Wap-Push-Accept", new String[] { "text/vnd.wap.si" });
    // store returns the key that removeIfExists uses below; afterwards the lookup by number must
    // find nothing.
    SysUserKey key = new PushUser("+8613800138000", "127.0.0.1", true, "PPG", "ppg1", "host", 7, 4035, cpi).store(null, 0);
    SysUser[] users = SysUser.getAllUsersByClid("+8613800138000");
    PushUser.PushUserInterface intf = (PushUser.PushUserInterface) users[0].getUserInterface();
    assertEquals(4035, intf.getPort());
    assertEquals("tag1", intf.getCPI().get("X-Wap-Cpitag"));
    assertEquals("127.0.0.1", users[0].getIpAddress());
    SysUser.removeIfExists(key);
    assertEquals(0, SysUser.getAllUsersByClid("+8613800138000").length);
  }

  @Test
  public void cpiDataOfAnotherClassIsRefused() throws Exception {
    Hashtable cpi = new Hashtable();
    cpi.put("X-Wap-Cpitag", new java.util.concurrent.atomic.AtomicInteger(1));
    PushUser user = new PushUser("+8613800138000", "127.0.0.1", true, "PPG", "ppg1", "host", 7, 4035, cpi);
    try {
      // Reading the bytes back rejects the AtomicInteger in the CPI table, and the exception names
      // its class.
      new SysUser(user.getKey().getKey(), user.toByteArray());
      fail();
    } catch (InvalidClassException e) {
      assertEquals("java.util.concurrent.atomic.AtomicInteger", e.classname);
    }
  }
}
