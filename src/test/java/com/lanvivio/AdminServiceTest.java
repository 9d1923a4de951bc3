/*
 * Drives AdminService through a running server over both gRPC and REST, in a fixed order because
 * the tests share one server and its state. Licence reload is checked first, using a licence file
 * written into the server's licence directory and the rate limit it carries. Purging of finished
 * background jobs is checked next against rows inserted straight into the database. Drain runs
 * last, because after it the server refuses ordinary calls; both transports authenticate with the
 * root key the server exposes.
 */
package com.lanvivio;

import static com.lanvivio.GrpcTestServer.withApiKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;
import com.google.protobuf.Timestamp;

import lanvivio.v1.Admin;
import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ExtensionOuterClass;
import lanvivio.v1.ExtensionServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.Llm;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

/** AdminService over gRPC and REST, through the server as Main starts it; drain runs last. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminServiceTest {
  private TestServer server;
  /**
   * One client reused for every REST call in the class.
   */
  private final HttpClient http = HttpClient.newHttpClient();

  @BeforeAll
  void start() throws Exception {
    server = TestServer.start();
  }

  @AfterAll
  void stop() throws Exception {
    server.close();
  }

  private AdminServiceGrpc.AdminServiceBlockingStub admin() {
    return withApiKey(AdminServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
  }

  /**
   * POSTs a JSON body with the root key in the x-api-key header and returns the body as text
   * whatever the status, so callers check the status themselves.
   */
  private HttpResponse<String> rest(String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(server.restBaseUrl() + path))
        .header("x-api-key", server.rootKey()).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static void assertStatus(Status.Code expected, Executable call) {
    assertEquals(expected, assertThrows(StatusRuntimeException.class, call).getStatus().getCode());
  }

  /**
   * A timestamp the given age in the past, keeping whole seconds only.
   */
  private static Timestamp ago(Duration age) {
    return Timestamp.newBuilder().setSeconds(Instant.now().minus(age).getEpochSecond()).build();
  }

  /** An unsigned licence (no telemetry) with one bucket of one token for ListExtensions. */
  private static byte[] licence() {
    // A bucket of capacity 1 that refills 1 token per hour, so after the first ListExtensions call
    // a second call within the test finds no token.
    LicensePayload.Duration hour = LicensePayload.Duration.newBuilder()
        .setValue(1).setUnit(LicensePayload.DurationUnit.HOURS).build();
    LicensePayload.RateLimitBucket bucket = LicensePayload.RateLimitBucket.newBuilder()
        .setId("list-extensions").setCapacity(1)
        .setRefill(LicensePayload.RefillPolicy.newBuilder()
            .setGreedy(LicensePayload.GreedyRefill.newBuilder().setTokens(1).setPeriod(hour)))
        .addEndpoints(LicensePayload.EndpointPattern.newBuilder()
            .setService(LicensePayload.ServiceMatcher.newBuilder().setName("lanvivio.v1.ExtensionService"))
            .setMethod(LicensePayload.MethodMatcher.newBuilder().setName("ListExtensions")))
        .build();
    // No signature is attached; the serialized License message is written as is as the licence
    // file.
    return License.newBuilder()
        .setPayload(LicensePayload.newBuilder().setLicenseId("lic-admin").setIssuer("test")
            .setCaps(LicensePayload.EnforcementCaps.newBuilder().addBuckets(bucket)))
        .build().toByteArray();
  }

  @Test
  @Order(1)
  void reloadLicenseLoadsTheFileAndItsRateLimits() throws Exception {
    ExtensionServiceGrpc.ExtensionServiceBlockingStub extensions =
        withApiKey(ExtensionServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
    ExtensionOuterClass.ListExtensionsRequest list = ExtensionOuterClass.ListExtensionsRequest.getDefaultInstance();
    // Before any file is written, reload reports NOT_FOUND, and the two calls below both pass,
    // showing that no limit applies yet.
    assertEquals(Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_NOT_FOUND,
        admin().reloadLicense(Admin.ReloadLicenseRequest.getDefaultInstance()).getStatus());
    // No licence, no limits.
    extensions.listExtensions(list);
    extensions.listExtensions(list);

    // license.lic in the server's licence directory is the file that reload picks up, as the
    // returned filename confirms.
    Files.write(server.licenseDir().resolve("license.lic"), licence());
    Admin.ReloadLicenseResponse loaded = admin().reloadLicense(Admin.ReloadLicenseRequest.getDefaultInstance());
    assertEquals(Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_LOADED, loaded.getStatus(), loaded.getMessage());
    assertEquals("license.lic", loaded.getActiveLicense().getFilename());
    // Reloading the same file again, here through REST, reports UNCHANGED.
    HttpResponse<String> again = rest("/v1/admin/license:reload", "{}");
    assertTrue(again.body().contains("RELOAD_LICENSE_STATUS_UNCHANGED"), again.body());

    // The first call after loading takes the bucket's only token; the next is refused because the
    // refill comes hourly.
    extensions.listExtensions(list);
    assertStatus(Status.Code.RESOURCE_EXHAUSTED, () -> extensions.listExtensions(list));
  }

  @Test
  @Order(2)
  void purgeRemovesFinishedJobsOlderThanTheCutoff() throws Exception {
    try (Connection connection = server.dataSource().getConnection();
        Statement statement = connection.createStatement()) {
      // Four rows of type test: succeeded 2 days ago, failed 3 hours ago, pending 2 days ago and
      // succeeded now.
      statement.execute("INSERT INTO lanvivio.bg_job (job_type, payload, status, max_attempts, updated_at) VALUES"
          + " ('test', '{}', 'succeeded', 1, now() - interval '2 days'),"
          + " ('test', '{}', 'failed', 1, now() - interval '3 hours'),"
          + " ('test', '{}', 'pending', 1, now() - interval '2 days'),"
          + " ('test', '{}', 'succeeded', 1, now())");
    }
    // Cutoffs of 59 minutes over gRPC and 30 minutes over REST are both refused, the REST one as
    // status 400.
    assertStatus(Status.Code.INVALID_ARGUMENT, () -> admin().purgeBackgroundJobs(
        Admin.PurgeBackgroundJobsRequest.newBuilder().setOlderThan(ago(Duration.ofMinutes(59))).build()));
    assertEquals(400, rest("/v1/admin/background-jobs:purge",
        "{\"olderThan\":\"" + Instant.now().minus(Duration.ofMinutes(30)) + "\"}").statusCode());

    // With a 2-hour cutoff the 2-day succeeded row and the 3-hour failed row qualify, while the
    // pending row and the new row do not, giving 2; the dry run deletes nothing.
    Admin.PurgeBackgroundJobsResponse dryRun = admin().purgeBackgroundJobs(Admin.PurgeBackgroundJobsRequest
        .newBuilder().setOlderThan(ago(Duration.ofHours(2))).setDryRun(true).build());
    assertEquals(2, dryRun.getJobsPurged());
    // A 1-day cutoff removes only the 2-day succeeded row; the 3-hour failed row remains for the
    // REST purge below, which removes it as its 1.
    assertEquals(1, admin().purgeBackgroundJobs(Admin.PurgeBackgroundJobsRequest.newBuilder()
        .setOlderThan(ago(Duration.ofDays(1))).build()).getJobsPurged());
    HttpResponse<String> purged = rest("/v1/admin/background-jobs:purge",
        "{\"olderThan\":\"" + Instant.now().minus(Duration.ofHours(2)) + "\"}");
    assertTrue(purged.body().contains("\"jobsPurged\":1"), purged.body());
    // The pending row and the new succeeded row are left, and counting only job_type test ignores
    // any other jobs in the table.
    try (Connection connection = server.dataSource().getConnection();
        Statement statement = connection.createStatement();
        ResultSet left = statement.executeQuery("SELECT count(*) FROM lanvivio.bg_job WHERE job_type = 'test'")) {
      left.next();
      assertEquals(2, left.getInt(1));
    }
  }

  @Test
  @Order(3)
  void drainRefusesNewCallsAndRepeatsQuietly() throws Exception {
    LLMServiceGrpc.LLMServiceBlockingStub llms =
        withApiKey(LLMServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
    // A normal call succeeds before draining, so the UNAVAILABLE below comes from the drain.
    llms.listLLMs(Llm.ListLLMsRequest.getDefaultInstance());
    HttpResponse<String> drained = rest("/v1/admin:drain", "{\"reason\":\"test\"}");
    assertEquals(200, drained.statusCode(), drained.body());
    assertTrue(drained.body().contains("LIFECYCLE_STATE_QUIESCED"), drained.body());

    // A second drain with wait for quiesce returns the same quiesced state instead of an error.
    Admin.DrainResponse again = admin().drain(Admin.DrainRequest.newBuilder().setWaitForQuiesce(true).build());
    assertEquals(Admin.LifecycleState.LIFECYCLE_STATE_QUIESCED, again.getState());
    assertTrue(again.getQuiesced());
    // After the drain both transports refuse calls: gRPC with UNAVAILABLE and REST with 503.
    assertStatus(Status.Code.UNAVAILABLE, () -> llms.listLLMs(Llm.ListLLMsRequest.getDefaultInstance()));
    assertEquals(503, http.send(HttpRequest.newBuilder(URI.create(server.restBaseUrl() + "/v1/llms"))
        .header("x-api-key", server.rootKey()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
  }
}
