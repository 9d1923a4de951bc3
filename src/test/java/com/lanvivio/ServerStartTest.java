/*
 * Starts the whole server through TestServer and checks it from outside: health and API-key checks
 * on gRPC, status codes of REST paths with and without keys, TLS from PEM files on both listeners,
 * and a license file whose rate-limit bucket refuses a second call. Each test owns its server and
 * closes it with try-with-resources.
 */
package com.lanvivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;
import com.lanvivio.ratelimit.RateLimitInterceptor;

import io.grpc.Status;
import io.grpc.TlsChannelCredentials;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.System;
import lanvivio.v1.SystemServiceGrpc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

  /**
   * Returns only the status code; the header is added only when a name is given.
   */
  private static int get(TestServer server, String path, String header, String value) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.restBaseUrl() + path));
    if (header != null) {
      request.header(header, value);
    }
    return HttpClient.newHttpClient()
        .send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
  }

  @Test
  void servesGrpcRestAndInProcessCalls() throws Exception {
    try (TestServer server = TestServer.start()) {
      HealthGrpc.HealthBlockingStub health = HealthGrpc.newBlockingStub(server.channel());
      // The empty name asks for the whole server's health; the other two ask for single services.
      for (String service : new String[] {"", "lanvivio.v1.MemoryService", "lanvivio.v1.SystemService"}) {
        assertEquals(HealthCheckResponse.ServingStatus.SERVING,
            health.check(HealthCheckRequest.newBuilder().setService(service).build()).getStatus());
      }
      assertNotNull(SystemServiceGrpc.newBlockingStub(server.channel())
          .getServerInfo(System.GetServerInfoRequest.getDefaultInstance()));
      SpaceServiceGrpc.SpaceServiceBlockingStub spaces = SpaceServiceGrpc.newBlockingStub(server.channel());
      // Without an API key even listing spaces is refused; the same call with the root key below
      // must not throw.
      assertEquals(Status.Code.UNAUTHENTICATED, assertThrows(StatusRuntimeException.class,
          () -> spaces.listSpaces(SpaceOuterClass.ListSpacesRequest.getDefaultInstance())).getStatus().getCode());
      GrpcTestServer.withApiKey(spaces, server.rootKey())
          .listSpaces(SpaceOuterClass.ListSpacesRequest.getDefaultInstance());

      assertEquals(200, get(server, "/v1/system/info", null, null));
      // /metrics is refused both without the header and with a key value this server was not
      // started with.
      assertEquals(401, get(server, "/metrics", null, null));
      assertEquals(401, get(server, "/metrics", "X-LanviVio-Metrics-Key", "metrics-secret-placeholder"));
      assertEquals(401, get(server, "/v1/llms", null, null));
      // REST resources such as /v1/llms need the x-api-key header, while /v1/system/info does not.
      assertEquals(200, get(server, "/v1/llms", "x-api-key", server.rootKey()));
    }
  }

  @Test
  void servesPemCertificateOnBothListeners() throws Exception {
    // A self-signed RSA certificate for localhost and 127.0.0.1 (with an EC key, as in acme/, the
    // REST listener serves but the gRPC handshake fails).
    Path resources = Path.of(ServerStartTest.class.getResource("/tls/cert.pem").toURI()).getParent();
    byte[] ca = Files.readAllBytes(resources.resolve("cert.pem"));
    // TestServer's start already calls InitializeSystem over gRPC, checked against the certificate.
    try (TestServer server = TestServer.startTls(
        TlsChannelCredentials.newBuilder().trustManager(new java.io.ByteArrayInputStream(ca)).build(),
        "--tls-cert-file", resources.resolve("cert.pem").toString(),
        "--tls-key-file", resources.resolve("key.pem").toString(),
        "--metrics-scrape-secret", "scrape-key")) {
      assertFalse(server.rootKey().isEmpty());
      // An in-memory trust store holding only that certificate lets the JDK HttpClient verify the
      // REST listener too.
      KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
      trust.load(null, null);
      trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
          .generateCertificate(new java.io.ByteArrayInputStream(ca)));
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(trust);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trustManagers.getTrustManagers(), null);
      HttpClient client = HttpClient.newBuilder().sslContext(context).build();
      assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(server.restBaseUrl() + "/v1/system/info")).build(),
          HttpResponse.BodyHandlers.ofString()).statusCode());
      // The scrape secret given on the command line is accepted as the metrics key.
      assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(server.restBaseUrl() + "/metrics"))
          .header("X-LanviVio-Metrics-Key", "scrape-key").build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }
  }

  @Test
  void licenceBucketLimitsCalls(@TempDir Path licenseDir) throws Exception {
    // Capacity 1 with a greedy refill of one token per hour, so a second ListSpaces call within
    // the test finds the bucket empty.
    LicensePayload.RateLimitBucket bucket = LicensePayload.RateLimitBucket.newBuilder()
        .setId("list").setCapacity(1)
        .setRefill(LicensePayload.RefillPolicy.newBuilder().setGreedy(LicensePayload.GreedyRefill.newBuilder()
            .setTokens(1).setPeriod(LicensePayload.Duration.newBuilder()
                .setValue(1).setUnit(LicensePayload.DurationUnit.HOURS))))
        .addEndpoints(LicensePayload.EndpointPattern.newBuilder()
            .setService(LicensePayload.ServiceMatcher.newBuilder().setName("lanvivio.v1.SpaceService"))
            .setMethod(LicensePayload.MethodMatcher.newBuilder().setName("ListSpaces")))
        .build();
    // The license is the serialized License message in license.lic inside the directory given to
    // TestServer.
    Files.write(licenseDir.resolve("license.lic"), License.newBuilder()
        .setPayload(LicensePayload.newBuilder().setLicenseId("lic-1").setIssuer("test")
            .setCaps(LicensePayload.EnforcementCaps.newBuilder().addBuckets(bucket)))
        .build().toByteArray());
    try (TestServer server = TestServer.start(licenseDir)) {
      SpaceServiceGrpc.SpaceServiceBlockingStub spaces =
          GrpcTestServer.withApiKey(SpaceServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
      // The first call takes the bucket's only token and succeeds.
      spaces.listSpaces(SpaceOuterClass.ListSpacesRequest.getDefaultInstance());
      StatusRuntimeException limited = assertThrows(StatusRuntimeException.class,
          () -> spaces.listSpaces(SpaceOuterClass.ListSpacesRequest.getDefaultInstance()));
      assertEquals(Status.Code.RESOURCE_EXHAUSTED, limited.getStatus().getCode());
      // The refused call also carries a retry-after trailer.
      assertNotNull(limited.getTrailers().get(RateLimitInterceptor.RETRY_AFTER_KEY));
    }
  }
}
