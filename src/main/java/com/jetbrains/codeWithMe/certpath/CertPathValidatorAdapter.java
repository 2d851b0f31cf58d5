package com.jetbrains.codeWithMe.certpath;

import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorSpi;

/**
 * A {@link CertPathValidator} over the given implementation and provider.
 */
class CertPathValidatorAdapter extends CertPathValidator {
  /**
   * Exposes CertPathValidator's protected constructor so a given SPI and provider can be wrapped
   * directly.
   */
  CertPathValidatorAdapter(CertificateChainBuilder builder, CertPathValidatorSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
