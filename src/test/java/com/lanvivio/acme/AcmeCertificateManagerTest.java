/*
 * Checks when AcmeCertificateManager keeps a stored certificate and when it tries to order a new
 * one. The directory URL points at a port nobody listens on, so any order attempt fails.
 * expiringIn makes a self-signed localhost certificate with a chosen remaining lifetime, and it is
 * stored through AcmeStorage before the managers are built.
 */
package com.lanvivio.acme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.auth.FipsInitializer;

import java.io.StringWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcmeCertificateManagerTest {

  /**
   * The directory URL points at a closed port, so ensureCertificate succeeds only when it keeps
   * the stored certificate and fails whenever it tries to order a new one.
   */
  @Test
  void ordersOnlyWhenStoredCertificateIsDueOrCoversOtherDomains(@TempDir Path dir) throws Exception {
    // FIPS initialization has to succeed before expiringIn asks for the BCFIPS provider by name.
    assertTrue(FipsInitializer.initialize().isOk());
    int closedPort;
    // Binding and then closing the socket leaves a port number with no listener behind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String directoryUrl = "acme://pebble/localhost:" + closedPort;
    assertTrue(AcmeStorage.saveCertificate(dir, directoryUrl, "localhost", expiringIn(Duration.ofDays(10))).isOk());

    // The stored certificate has 10 days left. With a 5-day renewal window it is kept, so the call
    // succeeds.
    assertTrue(manager(dir, directoryUrl, List.of("localhost"), 5).ensureCertificate().isOk());
    // With a 30-day window the same 10 days are due, so an order is attempted against the closed
    // port and fails.
    assertFalse(manager(dir, directoryUrl, List.of("localhost"), 30).ensureCertificate().isOk());
    assertFalse(manager(dir, directoryUrl, List.of("localhost", "www.localhost"), 5).ensureCertificate().isOk());
  }

  private static AcmeCertificateManager manager(Path dir, String directoryUrl, List<String> domains, int renewBeforeDays) {
    return new AcmeCertificateManager(dir, directoryUrl, "admin@example.org", domains, "127.0.0.1", 0,
        renewBeforeDays, 24);
  }

  private static CertificateData expiringIn(Duration validity) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BCFIPS");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=localhost");
    Instant now = Instant.now();
    // The certificate is valid from one day ago until now plus validity; issuer and subject are
    // the same name, the serial is 1, and it is signed with its own key.
    var holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date.from(now.minus(Duration.ofDays(1))),
        Date.from(now.plus(validity)), name, keyPair.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BCFIPS").build(keyPair.getPrivate()));
    StringWriter key = new StringWriter();
    StringWriter chain = new StringWriter();
    try (JcaPEMWriter keyWriter = new JcaPEMWriter(key); JcaPEMWriter chainWriter = new JcaPEMWriter(chain)) {
      keyWriter.writeObject(keyPair.getPrivate());
      chainWriter.writeObject(holder);
    }
    // Key and chain are PEM text, and the metadata lists the single domain the certificate covers.
    return new CertificateData(key.toString(), chain.toString(), Map.of("domains", "localhost"));
  }
}
