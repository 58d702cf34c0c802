// Stand-in for the UAProf library (not available): a profile that cannot be read or found.
package com.caltarex.uaprof;

public class UAProfException extends Exception {

  public UAProfException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
