/*
 * Tests license token handling against tokens built inside the test, where a self-signed RSA
 * certificate signs JSON claims and the parts are joined with dots. It expects both a malformed
 * string and this self-signed token to be refused, expects neither chain builder to find a trusted
 * path, and checks that dates parse only in ISO form.
 */
package com.jetbrains.codeWithMe.certpath

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.LocalDate
import java.util.Base64
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.x509.X509V1CertificateGenerator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LicenseTokenTest {
  /**
   * A fresh 2048-bit RSA key pair for each test instance, which signs both the certificate and the
   * claims.
   */
  private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

  // a throwaway self-signed certificate, made here and never stored
  @Suppress("DEPRECATION")
  private val certificate: X509Certificate = X509V1CertificateGenerator().run {
    val name = X500Principal("CN=throwaway")
    setSerialNumber(BigInteger.ONE)
    setIssuerDN(name)
    setSubjectDN(name)
    // Valid from one day (86,400,000 ms) before creation to one day after, so the certificate is
    // inside its validity period while the tests run.
    setNotBefore(Date(System.currentTimeMillis() - 86_400_000))
    setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
    setPublicKey(keys.public)
    setSignatureAlgorithm("SHA256withRSA")
    generate(keys.private)
  }

  private fun signedToken(): String {
    val claims = """{"licenseId":"id","entries":[{"name":"entry"}]}""".toByteArray()
    val signature = Signature.getInstance("SHA256withRSA").run {
      initSign(keys.private)
      update(claims)
      sign()
    }
    val encoder = Base64.getEncoder()
    // Four dot-joined parts: an id, the Base64 claims, the Base64 signature over those claims, and
    // the Base64 DER certificate.
    return listOf("id", encoder.encodeToString(claims), encoder.encodeToString(signature),
                  encoder.encodeToString(certificate.encoded)).joinToString(".")
  }

  @Test
  fun `every token is refused`() {
    for (token in listOf("not a token", signedToken())) {
      // create must return null for a refused token, while the constructor must throw
      // InvalidTokenException.
      assertNull(LicenseToken.create(token, listOf("entry")))
      assertThrows<InvalidTokenException> { LicenseToken(token) }
    }
  }

  @Test
  fun `a self-signed certificate has no path to a trusted one`() {
    for (builder in listOf(CertificateChainBuilder.forProduction(), CertificateChainBuilder.forDevelopment())) {
      // The same certificate is passed as the leaf and as the only member of the chain.
      assertThrows<InvalidTokenException> { builder.buildCertPath(certificate.encoded, listOf(certificate.encoded), true) }
    }
  }

  @Test
  fun `dates are read in ISO form`() {
    assertEquals(LocalDate.of(2026, 12, 12), LicenseToken.parseDate("2026-12-12"))
    // A slash-separated date must yield null, not an exception.
    assertNull(LicenseToken.parseDate("12/12/2026"))
  }
}
