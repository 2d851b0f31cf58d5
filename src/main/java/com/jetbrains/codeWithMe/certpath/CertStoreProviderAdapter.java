/*
 * Builds a CertStore directly from a store implementation through CertStore's protected
 * constructor, instead of through CertStore.getInstance; calls on the resulting store go to the
 * given CertStoreSpi.
 */
package com.jetbrains.codeWithMe.certpath;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

/**
 * A {@link CertStore} over the given implementation and provider.
 */
class CertStoreProviderAdapter extends CertStore {
  CertStoreProviderAdapter(CertificateChainBuilder builder, CertStoreSpi spi, Provider provider, String type,
                           CertStoreParameters parameters) {
    super(spi, provider, type, parameters);
  }
}
