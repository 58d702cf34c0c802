// Stand-in for the FastCache database client's error (not available): a code from the server
// (-7 no such key, -8 key exists, -9 already locked, -10 not locked, -1 any other failure).
package com.caltarex.dbase.api;

public class FastCacheException extends Exception {

  private final int code;

  public FastCacheException(int code, String message) {
    super(message + " (" + code + ")");
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
