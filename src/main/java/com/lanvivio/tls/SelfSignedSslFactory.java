/*
 * Builds an in-memory TLS server context around a newly generated self-signed RSA certificate.
 * BCFIPS supplies keys, randomness, signing and the keystore, while BCJSSE supplies the key
 * managers and the context. createSslContext registers the providers, validates and deduplicates
 * the SAN strings, and picks a common name. It then makes a 2048-bit key pair and a one-year
 * certificate and stores both in a BCFKS keystore under one alias. One shared password protects
 * the key entry and unlocks the key manager, and nothing is cached, so each call yields a fresh
 * key and certificate.
 */
package com.lanvivio.tls;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Programmatic creation of a self-signed TLS context backed by BouncyCastle FIPS providers. */
public final class SelfSignedSslFactory {

  private static final String FIPS_PROVIDER = "BCFIPS";
  private static final String JSSE_PROVIDER = "BCJSSE";
  private static final String KEY_ALIAS = "self";
  private static final char[] PASSWORD = "changeit".toCharArray();
  /**
   * localhost becomes the common name for these defaults because it is the first entry that is not
   * an IP literal.
   */
  private static final List<String> DEFAULT_SANS = List.of("localhost", "127.0.0.1", "::1");

  /** Creates an SSL context that presents localhost/ip-based names. */
  public static SslBundle createDefault() throws GeneralSecurityException {
    return createSslContext(DEFAULT_SANS);
  }

  /**
   * Creates an SSL context whose certificate carries the supplied DNS or literal IP subject
   * alternative names.
   */
  public static SslBundle createSslContext(List<String> subjectAltNames)
      throws GeneralSecurityException {
    // This must run first, because every later getInstance call names BCFIPS or BCJSSE and would
    // fail if they were not installed.
    registerProviders();

    List<String> sanValues = validateSans(subjectAltNames);
    String commonName = findCommonName(sanValues);
    GeneralName[] generalNames = toGeneralNames(sanValues);

    KeyPair keyPair = generateKeyPair(2048);
    X500Name subject = new X500Name("CN=" + commonName);
    X509Certificate certificate = buildCertificate(keyPair, subject, generalNames);

    KeyStore keyStore = KeyStore.getInstance("BCFKS", FIPS_PROVIDER);
    try {
      // Loading from a null stream creates an empty keystore; without it setKeyEntry throws
      // because the keystore is uninitialized.
      keyStore.load(null, null);
    } catch (IOException e) {
      throw new GeneralSecurityException("Failed to initialize in-memory keystore", e);
    }
    // The chain holds only the self-signed certificate, and the key password must match the one
    // given to the key manager factory below.
    keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), PASSWORD, new Certificate[] {certificate});

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX", JSSE_PROVIDER);
    keyManagerFactory.init(keyStore, PASSWORD);

    SSLContext sslContext = SSLContext.getInstance("TLS", JSSE_PROVIDER);
    // Null trust managers and a null random source let the provider use its defaults, so only
    // server-side key material is configured.
    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

    return new SslBundle(sslContext, certificate, keyStore);
  }

  /** Returns a copy of the password used for the in-memory keystore. */
  public static char[] password() {
    // The clone keeps callers from overwriting the shared array that protects the keystores this
    // class builds.
    return PASSWORD.clone();
  }

  /**
   * Trims entries, removes surrounding brackets and drops duplicates in first-seen order, so ["
   * localhost ", "[::1]", "localhost"] yields [localhost, ::1]. Null or blank entries are
   * rejected, and so is an empty result, so later steps always get at least one entry.
   */
  private static List<String> validateSans(List<String> subjectAltNames) {
    Objects.requireNonNull(subjectAltNames, "subjectAltNames");
    LinkedHashSet<String> deduped = new LinkedHashSet<>();
    for (String san : subjectAltNames) {
      if (san == null) {
        throw new IllegalArgumentException("SAN entry cannot be null");
      }
      String trimmed = san.trim();
      if (trimmed.isEmpty()) {
        throw new IllegalArgumentException("SAN entry cannot be blank");
      }
      String withoutBrackets = stripBrackets(trimmed);
      if (withoutBrackets.isEmpty()) {
        throw new IllegalArgumentException("SAN entry cannot be blank");
      }
      deduped.add(withoutBrackets);
    }
    if (deduped.isEmpty()) {
      throw new IllegalArgumentException("At least one SAN entry is required");
    }
    return List.copyOf(deduped);
  }

  private static String stripBrackets(String value) {
    if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
      // The inner text is trimmed again, so "[ ::1 ]" becomes "::1".
      return value.substring(1, value.length() - 1).trim();
    }
    return value;
  }

  private static String findCommonName(List<String> sans) {
    for (String san : sans) {
      if (!InetAddresses.isInetAddress(san)) {
        return san;
      }
    }
    return sans.get(0);
  }

  private static GeneralName[] toGeneralNames(List<String> sans) {
    List<GeneralName> names = new ArrayList<>(sans.size());
    for (String san : sans) {
      // IP literals become iPAddress entries, which BouncyCastle encodes as address octets;
      // everything else is stored as a dNSName string.
      if (InetAddresses.isInetAddress(san)) {
        names.add(new GeneralName(GeneralName.iPAddress, san));
      } else {
        names.add(new GeneralName(GeneralName.dNSName, san));
      }
    }
    return names.toArray(new GeneralName[0]);
  }

  private static void registerProviders() {
    // Each provider is added only when absent, so repeated calls do not install duplicates, and
    // every lookup here names its provider explicitly.
    if (Security.getProvider(FIPS_PROVIDER) == null) {
      Security.addProvider(new BouncyCastleFipsProvider());
    }
    if (Security.getProvider(JSSE_PROVIDER) == null) {
      Security.addProvider(new BouncyCastleJsseProvider());
    }
  }

  private static KeyPair generateKeyPair(int keySize) throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", FIPS_PROVIDER);
    generator.initialize(keySize, secureRandom());
    return generator.generateKeyPair();
  }

  private static X509Certificate buildCertificate(
      KeyPair keyPair, X500Name subject, GeneralName[] sanNames) throws GeneralSecurityException {
    Objects.requireNonNull(keyPair, "keyPair");
    Objects.requireNonNull(subject, "subjectAndIssuer");
    Objects.requireNonNull(sanNames, "subjectAltNames");

    Instant now = Instant.now();
    // The start is set one minute back so that a peer whose clock lags slightly still sees the
    // certificate as valid.
    java.util.Date notBefore = java.util.Date.from(now.minusSeconds(60));
    java.util.Date notAfter = java.util.Date.from(now.plus(365, ChronoUnit.DAYS));
    SecureRandom random = secureRandom();
    // 128 random bits give a non-negative serial below 2^128.
    BigInteger serial = new BigInteger(128, random).abs();

    // The same name is passed as subject and issuer, which is what makes the certificate
    // self-signed.
    X509v3CertificateBuilder certBuilder =
        new JcaX509v3CertificateBuilder(
            subject, serial, notBefore, notAfter, subject, keyPair.getPublic());

    try {
      certBuilder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sanNames));
      // Critical basic constraints with CA set to false mark this as an end-entity certificate
      // that cannot sign others.
      certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
      certBuilder.addExtension(
          Extension.keyUsage,
          true,
          new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
      certBuilder.addExtension(
          Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
    } catch (CertIOException e) {
      throw new GeneralSecurityException("Failed to add certificate extensions", e);
    }

    ContentSigner signer;
    try {
      // The certificate is signed with SHA256withRSA through BCFIPS, using the private key whose
      // public half it carries.
      signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(FIPS_PROVIDER).build(keyPair.getPrivate());
    } catch (OperatorCreationException e) {
      throw new GeneralSecurityException("Failed to create content signer", e);
    }

    X509Certificate certificate;
    // Any failure while building or decoding the certificate is rethrown as a
    // GeneralSecurityException.
    try {
      certificate =
          new JcaX509CertificateConverter()
              .setProvider(FIPS_PROVIDER)
              .getCertificate(certBuilder.build(signer));
    } catch (Exception e) {
      throw new GeneralSecurityException("Failed to convert certificate", e);
    }

    // This self-check throws if the validity window does not cover the current time or if the
    // signature fails against the generated public key.
    certificate.checkValidity(Date.from(Instant.now()));
    certificate.verify(keyPair.getPublic(), FIPS_PROVIDER);
    return certificate;
  }

  private static SecureRandom secureRandom() throws GeneralSecurityException {
    // Asks BCFIPS for its SecureRandom registered as DEFAULT, creating a new instance on each
    // call.
    return SecureRandom.getInstance("DEFAULT", FIPS_PROVIDER);
  }

  private SelfSignedSslFactory() {}

  /** Container for the generated SSL context, certificate, and keystore. */
  public static record SslBundle(
      SSLContext sslContext, X509Certificate certificate, KeyStore keyStore) {
    /**
     * These are bean-style aliases for the record's own certificate() and keyStore() accessors.
     */
    public X509Certificate getCertificate() {
      return certificate;
    }

    public KeyStore getKeyStore() {
      return keyStore;
    }
  }
}
