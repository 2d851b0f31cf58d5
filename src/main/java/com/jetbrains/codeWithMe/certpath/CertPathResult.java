package com.jetbrains.codeWithMe.certpath;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * The device certificate and the validated path from it to a trusted certificate.
 */
public class CertPathResult {
  private final X509Certificate deviceCertificate;
  private final CertPath certPath;

  /**
   * Both references are stored as given, without checks, and either may be null.
   */
  public CertPathResult(X509Certificate deviceCertificate, CertPath certPath) {
    this.deviceCertificate = deviceCertificate;
    this.certPath = certPath;
  }

  public X509Certificate getDeviceCertificate() {
    return deviceCertificate;
  }

  public CertPath getCertPath() {
    return certPath;
  }
}
