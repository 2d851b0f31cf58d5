package com.jetbrains.codeWithMe.certpath;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Verifies a signature with the public key of the first certificate of a path, by that certificate's signature algorithm.
 */
public class Verifier {
  private Signature signature;

  /**
   * Must run before update and verify, which would otherwise use a null signature. Only the first
   * certificate counts; an empty list or a non-X.509 first entry throws.
   */
  public void addCertificates(List<? extends Certificate> certificates) throws GeneralSecurityException {
    X509Certificate signer = (X509Certificate)certificates.get(0);
    signature = Signature.getInstance(signer.getSigAlgName());
    signature.initVerify(signer.getPublicKey());
  }

  public void update(byte[] data, int offset, int length) throws GeneralSecurityException {
    signature.update(data, offset, length);
  }

  public boolean verify(byte[] signatureBytes) throws GeneralSecurityException {
    return signature.verify(signatureBytes);
  }
}
