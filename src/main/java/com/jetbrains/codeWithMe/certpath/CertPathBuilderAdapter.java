package com.jetbrains.codeWithMe.certpath;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderSpi;

/**
 * A {@link CertPathBuilder} over the given implementation and provider.
 */
class CertPathBuilderAdapter extends CertPathBuilder {
  /**
   * Exposes CertPathBuilder's protected constructor so a given SPI and provider can be wrapped
   * directly.
   */
  CertPathBuilderAdapter(CertificateChainBuilder builder, CertPathBuilderSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
