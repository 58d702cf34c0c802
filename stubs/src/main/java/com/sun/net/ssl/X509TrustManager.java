// Stand-in for the legacy JSSE API (gone from Java 17): decides whether X.509 certificate chains are trusted.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {
  boolean isClientTrusted(X509Certificate[] chain);
  boolean isServerTrusted(X509Certificate[] chain);
  X509Certificate[] getAcceptedIssuers();
}
