// Stand-in for the legacy JSSE API (gone from Java 17): an SSL context over javax.net.ssl.SSLContext,
// whose legacy X.509 trust managers decide which server and client chains are trusted.
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SSLContext {

  private final javax.net.ssl.SSLContext context;

  private SSLContext(javax.net.ssl.SSLContext context) {
    this.context = context;
  }

  public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
  }

  /** Key managers are not supported (no client certificates); legacy X.509 trust managers are. */
  public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
    javax.net.ssl.TrustManager[] tms = null;
    if (trustManagers != null) {
      tms = new javax.net.ssl.TrustManager[trustManagers.length];
      for (int i = 0; i < tms.length; i++)
        tms[i] = jsse((X509TrustManager) trustManagers[i]);
    }
    context.init(null, tms, random);
  }

  public javax.net.ssl.SSLSocketFactory getSocketFactory() {
    return context.getSocketFactory();
  }

  private static javax.net.ssl.X509TrustManager jsse(final X509TrustManager m) {
    return new javax.net.ssl.X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!m.isClientTrusted(chain))
          throw new CertificateException("client certificate not trusted");
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!m.isServerTrusted(chain))
          throw new CertificateException("server certificate not trusted");
      }

      public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] issuers = m.getAcceptedIssuers();
        return issuers == null ? new X509Certificate[0] : issuers;
      }
    };
  }
}
