// Stand-in for the proxylet engine's DNS client (not available): reverse lookups.
package com.caltarex.proxylet.dns;

public interface DNSClient {

  /** The host names of an address, or null when it has none. */
  String[] getHostByAddr(String addr);
}
