// Stand-in for the gateway's user store (not available): a user seen by the gateway, kept in
// FastCache table 27 under "type:clid:ip"; its user interface (the kind of user) is stored with
// its class name and read back through that class.
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class SysUser {

  public static final int TABLE = 27;

  private String clid;
  private String ipAddress;
  private boolean confirmed;
  private Date date = new Date();
  private UserInterface userInterface;

  protected SysUser(String clid, String ipAddress, boolean confirmed, UserInterface userInterface) {
    this.clid = clid == null ? "" : clid;
    this.ipAddress = ipAddress == null ? "" : ipAddress;
    this.confirmed = confirmed;
    this.userInterface = userInterface;
  }

  /** Reads a stored user. */
  public SysUser(byte[] key, byte[] value) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
    clid = in.readUTF();
    ipAddress = in.readUTF();
    confirmed = in.readBoolean();
    date = new Date(in.readLong());
    userInterface = (UserInterface) Class.forName(in.readUTF()).getConstructor().newInstance();
    userInterface.decode(in);
  }

  public String getClid() {
    return clid;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public Date getDate() {
    return date;
  }

  public UserInterface getUserInterface() {
    return userInterface;
  }

  public SysUserKey getKey() {
    return new SysUserKey((userInterface.getType() + ":" + clid + ":" + ipAddress).getBytes());
  }

  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(clid);
    out.writeUTF(ipAddress);
    out.writeBoolean(confirmed);
    out.writeLong(date.getTime());
    out.writeUTF(userInterface.getClass().getName());
    userInterface.toByteArray(out);
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Stores the user in table 27 through the given FastCache handle (a new one when null), for
   * timer seconds (0: no expiry).
   */
  public SysUserKey store(FastCache fc, int timer) throws Exception {
    FastCache handle = fc == null ? new FastCache() : fc;
    try {
      SysUserKey key = getKey();
      handle.update(TABLE, key.getKey(), toByteArray(), timer, true);
      return key;
    } finally {
      if (fc == null)
        handle.disconnect();
    }
  }

  public static void removeIfExists(SysUserKey key) throws Exception {
    if (key == null)
      return;
    FastCache fc = new FastCache();
    try {
      if (fc.check(TABLE, key.getKey()))
        fc.remove(TABLE, key.getKey());
    } finally {
      fc.disconnect();
    }
  }

  public static SysUser[] getAllUsersByClid(String clid) throws Exception {
    ArrayList<SysUser> found = new ArrayList<SysUser>();
    for (SysUser u : getAllUsers())
      if (u.getClid().equals(clid))
        found.add(u);
    return found.toArray(new SysUser[0]);
  }

  public static SysUser[] getAllUsersByIp(String ip) throws Exception {
    ArrayList<SysUser> found = new ArrayList<SysUser>();
    for (SysUser u : getAllUsers())
      if (u.getIpAddress().equals(ip))
        found.add(u);
    return found.toArray(new SysUser[0]);
  }

  private static ArrayList<SysUser> getAllUsers() throws Exception {
    ArrayList<SysUser> users = new ArrayList<SysUser>();
    FastCache fc = new FastCache();
    try {
      fc.listSetup(TABLE, null, false);
      Vector entries;
      while ((entries = fc.listEntries(100)) != null && entries.size() > 0)
        for (Object e : entries)
          users.add(new SysUser(((FastCache.Entry) e).getKey(), ((FastCache.Entry) e).getValue()));
    } finally {
      fc.listDone();
      fc.disconnect();
    }
    return users;
  }

  public String toString() {
    return userInterface.getType() + " user " + clid + "@" + ipAddress;
  }

  /** What kind of user it is, and what the gateway knows of it for that kind. */
  public static class UserInterface {

    public String getType() {
      return "SYS";
    }

    public void decode(DataInputStream in) throws IOException {
    }

    public void toByteArray(DataOutputStream out) throws IOException {
    }
  }
}
