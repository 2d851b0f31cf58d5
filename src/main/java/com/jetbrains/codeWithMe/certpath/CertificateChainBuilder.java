/*
 * Builds and validates a certificate path for a device certificate with Bouncy Castle's PKIX
 * builder and validator, anchored on trusted certificates held by the instance. buildCertPath
 * parses every input with one certificate factory and can check the current date against the
 * device certificate's validity. It passes the device certificate and any untrusted chain
 * certificates to the builder through a collection store, then validates the path it gets back.
 * When enabled, it also requires a CA certificate in the path with a given common name, and it
 * checks the stored CRLs by hand against the stored certificates. Every failure surfaces as an
 * InvalidTokenException.
 */
package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

public class CertificateChainBuilder {
  private static final String providerNameJ;
  private static final String providerNameS;
  public static final String defaultProviderName;

  /**
   * Set by forProduction and cleared by forDevelopment; it gates only the CA common-name check,
   * since path building and validation run either way.
   */
  private final boolean enabled;
  /**
   * One shared provider instance, handed to every adapter; its name also becomes
   * defaultProviderName.
   */
  private static final BouncyCastleProvider bouncyCastleProvider;
  private static final String[] stringTable;
  private static final String[] stringCache;

  /**
   * Encoded trusted certificates, parsed again on each buildCertPath call and each turned into a
   * trust anchor without name constraints.
   */
  private final Collection<byte[]> rawTrustedCertificates;
  private final byte[] rawCrls;

  static {
    // defaultProviderName is read from this provider, so the provider must be created before that
    // assignment.
    bouncyCastleProvider = new BouncyCastleProvider();
    providerNameJ = "";
    providerNameS = "";
    defaultProviderName = bouncyCastleProvider.getName();
    stringTable = new String[0];
    stringCache = new String[0];
  }

  private CertificateChainBuilder(boolean enabled, Collection<byte[]> rawTrustedCertificates, byte[] rawCrls) {
    this.enabled = enabled;
    this.rawTrustedCertificates = rawTrustedCertificates;
    this.rawCrls = rawCrls;
  }

  /**
   * The maker's trusted certificates and CRLs are not shipped here, so the builder trusts none.
   */
  public static CertificateChainBuilder forProduction() {
    return new CertificateChainBuilder(true, Collections.emptyList(), new byte[0]);
  }

  /**
   * Same empty trust inputs as forProduction but disabled, so buildCertPath skips the CA
   * common-name check.
   */
  public static CertificateChainBuilder forDevelopment() {
    return new CertificateChainBuilder(false, Collections.emptyList(), new byte[0]);
  }

  /**
   * Returns the device certificate with its built path. It throws InvalidTokenException when
   * parsing fails, the date check fails, no path to a trusted certificate exists, validation
   * fails, the CA name is missing while enabled, or a CRL revokes a stored certificate.
   */
  @NotNull
  public CertPathResult buildCertPath(byte[] rawCertificate, Collection<byte[]> rawChainCertificates, boolean checkCertificateDate)
    throws InvalidTokenException {
    long key = 124906873019653L;
    try {
      var certificateFactory = CertificateFactory.getInstance(decodeString(634116660 + 1557, 634116660 - 2594, (int)key));

      var crls = certificateFactory.generateCRLs(new ByteArrayInputStream(rawCrls));
      var deviceCertificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(rawCertificate));

      Set<X509Certificate> trustedCertificates = new HashSet<>();
      for (byte[] rawTrustedCertificate : rawTrustedCertificates) {
        trustedCertificates.add((X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(rawTrustedCertificate)));
      }

      var selector = new X509CertSelector();
      selector.setCertificate(deviceCertificate);

      PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustedCertificates.stream()
                                                                     .map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet()),
                                                                   selector);
      // PKIX revocation stays off because CRLs are checked by hand after validation, and only
      // against the certificates in the store.
      parameters.setRevocationEnabled(false);
      if (!checkCertificateDate) {
        // Validate the chain as of the moment the certificate became valid
        parameters.setDate(deviceCertificate.getNotBefore());
      }
      else {
        // The accepted range includes notBefore and excludes notAfter: if now equals notAfter,
        // now.before(notAfter) is false, so the second test throws.
        Date now = new Date();
        if (deviceCertificate.getNotBefore() != null && now.before(deviceCertificate.getNotBefore())) {
          throw new InvalidTokenException(decodeString(634116660 + 1556, -634116660 - 9505, (int)key));
        }
        if (deviceCertificate.getNotAfter() != null && !now.before(deviceCertificate.getNotAfter())) {
          throw new InvalidTokenException(decodeString(634116660 + 1555, 634116660 - 22275, (int)key));
        }
      }

      Set<Certificate> certificatesStorage;
      // With no chain certificates, the store holds only the device certificate, so the builder
      // must link it to a trust anchor directly.
      if (rawChainCertificates.isEmpty()) {
        certificatesStorage = Collections.singleton(deviceCertificate);
      }
      else {
        certificatesStorage = new HashSet<>();
        certificatesStorage.add(deviceCertificate);
        for (byte[] chainCertificate : rawChainCertificates) {
          var c = certificateFactory.generateCertificate(new ByteArrayInputStream(chainCertificate));

          // Trusted certificates are skipped because they already act as anchors; leaving them out
          // of the store also keeps them out of the CRL loop below.
          if (trustedCertificates.contains(c)) {
            continue;
          }

          certificatesStorage.add(c);
        }
      }

      var certStoreParameters = new CollectionCertStoreParameters(certificatesStorage);
      parameters.addCertStore(new CertStoreProviderAdapter(this, new CertStoreCollectionSpi(certStoreParameters), bouncyCastleProvider,
                                                           decodeString(634116660 + 1554, -634116660 - -1198, (int)key),
                                                           certStoreParameters));

      var pathBuilder = new CertPathBuilderAdapter(this, new PKIXCertPathBuilderSpi(), bouncyCastleProvider,
                                                   decodeString(634116660 + 1553, -634116660 - -8758, (int)key));
      var validator = new CertPathValidatorAdapter(this, new PKIXCertPathValidatorSpi(), bouncyCastleProvider,
                                                   decodeString(634116660 + 1552, -634116660 - -5801, (int)key));

      // A failed build surfaces as an exception that the Throwable catch wraps; a null path is
      // rejected separately.
      CertPath certPath = pathBuilder.build(parameters).getCertPath();

      if (certPath == null) {
        throw new InvalidTokenException(decodeString(634116660 + 1551, 634116660 + 8744, (int)key));
      }

      // Validate certificate chain
      CertPathValidatorResult res = validator.validate(certPath, parameters);
      if (res == null) {
        throw new InvalidTokenException(decodeString(634116660 + 1551, 634116660 + 8744, (int)key));
      }

      if (enabled) {
        // Some CA certificate in the path must carry the expected common name
        boolean caNameFound = false;
        List<? extends Certificate> pathCerts = certPath.getCertificates();
        for (Certificate cert : pathCerts) {
          if (!(cert instanceof X509Certificate)) {
            continue;
          }
          X509Certificate x509Cert = (X509Certificate)cert;
          boolean[] keyUsage = x509Cert.getKeyUsage();
          // Key-usage bit 5 is keyCertSign, and getBasicConstraints is non-negative only for CA
          // certificates, so both must hold. A certificate without a key-usage extension returns
          // null and is skipped.
          boolean isCA = keyUsage != null && keyUsage[5];
          int basicConstraints = x509Cert.getBasicConstraints();
          if (isCA && basicConstraints >= 0) {
            // The subject is re-encoded as a Bouncy Castle name so its CN attributes can be
            // walked; only string-typed values are compared.
            X500Name subject = X500Name.getInstance(X500Name.getInstance(x509Cert.getSubjectX500Principal().getEncoded()));
            RDN[] rdns = subject.getRDNs(BCStyle.CN);
            for (RDN rdn : rdns) {
              for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                ASN1Encodable value = tv.getValue();
                if (value instanceof ASN1String) {
                  String name = decodeString(634116660 + 1550, -634116660 - -11441, (int)key);
                  // A match on any CN of any qualifying certificate is enough; the loops do not
                  // stop early, so later certificates are still examined.
                  if (name.equals(((ASN1String)value).getString())) {
                    caNameFound = true;
                  }
                }
              }
            }
          }
        }
        if (!caNameFound) {
          throw new InvalidTokenException(decodeString(634116660 + 1549, 634116660 - 3738, (int)key));
        }
      }

      // Each CRL is tested against the device certificate and the untrusted chain certificates;
      // trust anchors were kept out of the store and are never checked here.
      for (CRL crl : crls) {
        for (Certificate cert : certificatesStorage) {
          if (crl.isRevoked(cert)) {
            throw new InvalidTokenException(decodeString(634116660 + 1548, 634116660 + 6082, (int)key));
          }
        }
      }

      return new CertPathResult(deviceCertificate, certPath);
    }
    catch (InvalidTokenException t) {
      throw t;
    }
    catch (Throwable e) {
      // Parse errors, build and validation exceptions and runtime errors all become
      // InvalidTokenException with the cause kept; a null message is appended as the text null.
      String message = e.getMessage();
      throw new InvalidTokenException(decodeString(634116660 + 1579, 634116660 - 11382, (int)key) + message, e);
    }
  }

  /**
   * Ignores its three arguments and returns one constant for every call, so each message, the
   * factory type and the expected CA name in buildCertPath all come out the same.
   */
  private static String decodeString(int id, int seed, int key) {
    // the string table is empty: no slot holds an entry
    return "";
  }
}
