/*
 * Starts a pebble ACME server as a child process, points the application's ACME options at it and
 * checks over HTTPS that the served certificate names localhost and chains to pebble's root. It
 * then stops pebble and starts the application again with the same storage directory, proving by
 * serial number that the stored certificate is served again. A second test checks that ACME
 * options without --tls-acme-agree-tos are refused when Main is built. Helpers fetch over HTTPS
 * trusting exactly one certificate, parse PEM certificates, wait for ports and pick free ones.
 */
package com.lanvivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.ChannelCredentials;
import io.grpc.TlsChannelCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ACME against Debian's pebble on 127.0.0.1 (bin/test installs it). Pebble's own HTTPS uses the
 * test CA in src/test/resources (pebble.minica.pem, which acme4j's acme://pebble provider trusts
 * from the class path, and acme/cert.pem + key.pem for localhost); HTTP-01 is validated for real
 * against the server's challenge listener.
 */
class AcmeServerTest {

  @Test
  void servesPebbleCertificateAndReusesStoredOneOnRestart(@TempDir Path dir) throws Exception {
    // Three ports for pebble's ACME, management and HTTP-01 listeners; the HTTP-01 port is also
    // passed to the application, so validation reaches its challenge listener.
    int acmePort = freePort();
    int managementPort = freePort();
    int http01Port = freePort();
    Path resources = Path.of(AcmeServerTest.class.getResource("/acme/cert.pem").toURI()).getParent();
    Path config = dir.resolve("pebble.json");
    // pebble's own HTTPS uses the test cert and key from the resources directory; a fourth free
    // port fills tlsPort, which this test uses nowhere else.
    Files.writeString(config, """
        {"pebble": {"listenAddress": "127.0.0.1:%d", "managementListenAddress": "127.0.0.1:%d",
          "certificate": "%s", "privateKey": "%s", "httpPort": %d, "tlsPort": %d,
          "ocspResponderURL": "", "externalAccountBindingRequired": false}}
        """.formatted(acmePort, managementPort, resources.resolve("cert.pem"), resources.resolve("key.pem"),
        http01Port, freePort()));
    ProcessBuilder builder = new ProcessBuilder("pebble", "-config", config.toString())
        .redirectErrorStream(true)
        .redirectOutput(dir.resolve("pebble.log").toFile());
    // These variables are set only for pebble's process, turning off its validation delay and its
    // random nonce rejection so issuance is quick and repeatable.
    builder.environment().put("PEBBLE_VA_NOSLEEP", "1");
    builder.environment().put("PEBBLE_WFE_NONCEREJECT", "0");
    Process pebble = builder.start();
    try {
      // Both listeners must accept connections before the root is fetched and before the
      // application asks for a certificate.
      awaitPort(acmePort);
      awaitPort(managementPort);
      // The root pebble signs with (made anew on each pebble start), from its management listener.
      byte[] pebbleRoot = get(URI.create("https://127.0.0.1:" + managementPort + "/roots/0"),
          readCertificate(AcmeServerTest.class.getResourceAsStream("/pebble.minica.pem"))).body();
      // This root, not the minica file, is what issued certificates chain to, so it becomes the
      // only trust anchor for the REST checks and the gRPC credentials.
      X509Certificate root = readCertificate(new ByteArrayInputStream(pebbleRoot));
      ChannelCredentials credentials =
          TlsChannelCredentials.newBuilder().trustManager(new ByteArrayInputStream(pebbleRoot)).build();
      String[] args = {
          "--tls-self-signed-dev=false",
          "--tls-acme-enabled",
          "--tls-acme-directory-url", "acme://pebble/localhost:" + acmePort,
          "--tls-acme-email", "admin@example.org",
          "--tls-acme-domains", "localhost",
          "--tls-acme-storage-dir", dir.resolve("acme").toString(),
          "--tls-acme-http01-bind", "127.0.0.1",
          "--tls-acme-http01-port", String.valueOf(http01Port),
          "--tls-acme-agree-tos"};

      // TestServer's start already calls InitializeSystem over gRPC with TLS checked against
      // pebble's root for the name localhost.
      BigInteger issued;
      // The first start finds nothing in the storage directory and must order a certificate from
      // pebble.
      try (TestServer server = TestServer.startTls(credentials, args)) {
        X509Certificate served = restCertificate(server, root);
        // Subject alternative names come as [type, value] pairs, and type 2 is a DNS name.
        assertTrue(served.getSubjectAlternativeNames().contains(List.of(2, "localhost")));
        issued = served.getSerialNumber();
      }

      // Without pebble the second start can only serve the stored certificate.
      pebble.destroy();
      // Waiting for the exit makes sure pebble can no longer answer when the second start runs.
      pebble.waitFor();
      try (TestServer server = TestServer.startTls(credentials, args)) {
        // An equal serial number shows the certificate came from storage, not from a new order.
        assertEquals(issued, restCertificate(server, root).getSerialNumber());
      }
    } finally {
      // Destroying again has no effect on a process that has already exited, and it stops pebble
      // if an assertion failed first.
      pebble.destroy();
    }
  }

  @Test
  void acmeWithoutAgreeingToTermsIsRefused() {
    // Parsing accepts these options; the missing agreement is only caught when Main is
    // constructed.
    ServerOptions options = ServerOptions.parseArgs(new String[] {
        "--tls-self-signed-dev=false",
        "--tls-acme-enabled",
        "--tls-acme-directory-url", "acme://pebble/localhost:14000",
        "--tls-acme-email", "admin@example.org",
        "--tls-acme-domains", "localhost"}).getValue();
    IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> new Main(options));
    assertTrue(refused.getMessage().contains("--tls-acme-agree-tos"), refused.getMessage());
  }

  /** GET /v1/system/info over https trusting only the given root; returns the served leaf. */
  private static X509Certificate restCertificate(TestServer server, X509Certificate root) throws Exception {
    // A 200 shows that the handshake and the request succeeded before the leaf, the first peer
    // certificate, is returned.
    HttpResponse<byte[]> response = get(URI.create(server.restBaseUrl() + "/v1/system/info"), root);
    assertEquals(200, response.statusCode());
    return (X509Certificate) response.sslSession().orElseThrow().getPeerCertificates()[0];
  }

  private static HttpResponse<byte[]> get(URI uri, X509Certificate trusted) throws Exception {
    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // load(null, null) initializes an empty key store, which must happen before an entry can be
    // set.
    trustStore.load(null, null);
    trustStore.setCertificateEntry("root", trusted);
    // Only the one given certificate is trusted, so a server chain that does not lead to it fails
    // the handshake.
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(trustStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trustManagers.getTrustManagers(), null);
    return HttpClient.newBuilder().sslContext(context).build()
        .send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static X509Certificate readCertificate(InputStream pem) throws Exception {
    // The stream is closed even if parsing fails.
    try (pem) {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
    }
  }

  private static void awaitPort(int port) throws Exception {
    // Up to 100 attempts 100 ms apart, about 10 seconds in all, before giving up.
    for (int attempt = 0; attempt < 100; attempt++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("pebble did not listen on port " + port);
  }

  private static int freePort() throws IOException {
    // Binding port 0 and closing again yields a port the system had free at that moment; it is
    // released before pebble or the server binds it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
