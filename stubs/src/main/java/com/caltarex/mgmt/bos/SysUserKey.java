// Stand-in for the gateway's user store (not available): the key of a stored user.
package com.caltarex.mgmt.bos;

public class SysUserKey {

  private final byte[] key;

  public SysUserKey(byte[] key) {
    this.key = key;
  }

  public byte[] getKey() {
    return key;
  }
}
