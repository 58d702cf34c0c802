// Stand-in for the legacy JSSE API (gone from Java 17): a trust manager factory over
// javax.net.ssl.TrustManagerFactory; its X.509 trust managers answer the legacy questions.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Wraps a javax.net.ssl.TrustManagerFactory. getTrustManagers keeps only its X.509 managers and
 * wraps each one, so legacy callers get a yes-or-no trust answer, where a CertificateException or
 * IllegalArgumentException gives false.
 */
public class TrustManagerFactory {

  private final javax.net.ssl.TrustManagerFactory factory;

  private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
    this.factory = factory;
  }

  public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
    return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
  }

  public void init(KeyStore keyStore) throws KeyStoreException {
    factory.init(keyStore);
  }

  public TrustManager[] getTrustManagers() {
    java.util.List<TrustManager> managers = new java.util.ArrayList<TrustManager>();
    for (javax.net.ssl.TrustManager m : factory.getTrustManagers())
      if (m instanceof javax.net.ssl.X509TrustManager)
        managers.add(new Legacy((javax.net.ssl.X509TrustManager) m));
    return managers.toArray(new TrustManager[0]);
  }

  /** A JSSE X.509 trust manager asked the legacy way (authentication type not known: "UNKNOWN"). */
  static class Legacy implements X509TrustManager {

    private final javax.net.ssl.X509TrustManager manager;

    Legacy(javax.net.ssl.X509TrustManager manager) {
      this.manager = manager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
      try {
        manager.checkClientTrusted(chain, "UNKNOWN");
        return true;
      } catch (CertificateException | IllegalArgumentException e) {
        return false;
      }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
      try {
        manager.checkServerTrusted(chain, "UNKNOWN");
        return true;
      } catch (CertificateException | IllegalArgumentException e) {
        return false;
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return manager.getAcceptedIssuers();
    }
  }
}
