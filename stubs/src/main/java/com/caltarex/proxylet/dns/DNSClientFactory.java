// Stand-in for the proxylet engine's DNS client factory (not available): reverse lookups over
// the JDK's resolver.
package com.caltarex.proxylet.dns;

import java.net.InetAddress;

public class DNSClientFactory {

  public static DNSClient newDNSClient() {
    return new DNSClient() {
      public String[] getHostByAddr(String addr) {
        try {
          String name = InetAddress.getByName(addr).getCanonicalHostName();
          // the resolver gives the address back when it finds no name
          return name.equals(addr) ? null : new String[] { name };
        } catch (Exception e) {
          return null;
        }
      }
    };
  }
}
