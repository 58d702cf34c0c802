// Stand-in for the legacy JSSE API (gone from Java 17): the provider interface of a trust manager factory.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

public abstract class TrustManagerFactorySpi {

  public TrustManagerFactorySpi() {
  }

  protected abstract void engineInit(KeyStore keyStore) throws KeyStoreException;

  protected abstract TrustManager[] engineGetTrustManagers();
}
