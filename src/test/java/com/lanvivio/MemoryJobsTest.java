/*
 * Drives memory creation, background processing, listing and deletion through a full server
 * started with a 1 MB gRPC message limit. Tests wait for the job runner by polling GetMemory. Each
 * test creates its own space, so the rows it checks do not overlap with other tests. Outcomes are
 * checked both through the API and by querying PostgreSQL directly with the server's data source.
 * Some tests rewrite bg_job rows to force a retry or fake a dead worker, then poll again for the
 * new state.
 */
package com.lanvivio;

import static com.lanvivio.GrpcTestServer.withApiKey;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.lanvivio.convert2.IdGenerator;
import com.zaxxer.hikari.HikariDataSource;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lanvivio.v1.BackgroundJob;
import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryOuterClass.Memory;
import lanvivio.v1.MemoryOuterClass.ProcessingStatus;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Memories through the real server (TestServer: Main's start path) and its job runner, against
 * PostgreSQL and the provider stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MemoryJobsTest {
  private TestServer server;
  private HikariDataSource db;
  private String key;
  private String rest;
  private MemoryServiceGrpc.MemoryServiceBlockingStub memories;
  /**
   * One working TEI embedder, created at startup and reused by every test that needs embedding to
   * succeed; the failing test makes its own.
   */
  private ByteString teiEmbedder;

  @BeforeAll
  void start() throws Exception {
    // This 1 MB limit is why the 2 MiB content in emptyOrOversizedContentIsRejected fails with
    // RESOURCE_EXHAUSTED.
    server = TestServer.start("--grpc-max-message-size-mb", "1");
    db = server.database();
    key = server.rootKey();
    rest = server.restBaseUrl();
    memories = withApiKey(MemoryServiceGrpc.newBlockingStub(server.channel()), key);
    teiEmbedder = embedder(Common.ProviderType.PROVIDER_TYPE_TEI, "/tei", "tei-model");
  }

  @AfterAll
  void stop() throws Exception {
    server.close();
  }

  /** Plain text reaches COMPLETED with its chunk and a dense pointer per embedder. */
  @Test
  void textMemoryCompletesWithChunksAndDensePointers() throws Exception {
    ByteString space = space(teiEmbedder);
    // create sets the metadata {k: "a"}, which the dense pointer row is later expected to carry
    // verbatim.
    Memory created = memories.createMemory(create(space, "The red fox jumps over the lazy dog.", "a").build());
    assertEquals(ProcessingStatus.PENDING, created.getProcessingStatus());

    // Creation returns PENDING right away, and processing happens on the job runner, so the test
    // polls until COMPLETED.
    Memory done = await(created.getMemoryId(), m -> m.getProcessingStatus() == ProcessingStatus.COMPLETED);
    assertEquals(BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_SUCCEEDED,
        done.getProcessingHistory().getLatestJob().getStatus());
    assertTrue(done.getProcessingHistory().getAttempts(0).getOk());
    UUID id = uuid(created.getMemoryId());
    // The short text gives exactly one completed chunk, and the next query finds one dense pointer
    // tying it to this space and embedder.
    assertEquals(1, count("SELECT count(*) FROM memory_chunk WHERE memory_id = ? AND vector_status = 'COMPLETED'"
        + " AND chunk_text LIKE 'The red fox%'", id));
    assertEquals(1, count("SELECT count(*) FROM dense_chunk_pointer p JOIN memory_chunk c USING (chunk_id)"
        + " WHERE c.memory_id = ? AND p.space_id = ? AND p.embedder_id = ? AND vector_dims(p.embedding_vector) = 1536"
        + " AND p.metadata = '{\"k\": \"a\"}'", id, uuid(space), uuid(teiEmbedder)));
  }

  /**
   * A multipart PDF upload over REST gets text chunks and a page image per page; the content is
   * served with byte ranges.
   */
  @Test
  void pdfOverRestGetsPageImagesAndContentRanges() throws Exception {
    ByteString space = space(teiEmbedder);
    byte[] pdf = twoPagePdf();
    // The random boundary keeps it from turning up inside the PDF bytes.
    String boundary = "b" + UUID.randomUUID();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The multipart body is built by hand. A "request" part holds JSON naming the space and asking
    // for page images, a "file" part holds the PDF, and the closing boundary ends with two dashes.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n"
        + "{\"spaceId\":\"" + uuid(space) + "\",\"extractPageImages\":true}\r\n--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"two.pdf\"\r\n"
        + "Content-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(pdf);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    HttpResponse<String> createdResponse = http(HttpRequest.newBuilder(URI.create(rest + "/v1/memories"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), HttpResponse.BodyHandlers.ofString());
    assertEquals(201, createdResponse.statusCode(), createdResponse.body());
    String location = createdResponse.headers().firstValue("Location").orElseThrow();
    // Location ends in the memory's UUID, which is turned into the byte id the gRPC calls take.
    ByteString id = IdGenerator.toBytes(UUID.fromString(location.substring(location.lastIndexOf('/') + 1)));

    Memory done = await(id, m -> m.getProcessingStatus() == ProcessingStatus.COMPLETED);
    assertEquals(ProcessingStatus.COMPLETED, done.getPageImageStatus());
    assertEquals(2, done.getPageImageCount());
    // ->> returns the JSON value as text. The page count is stored as a number and reads back as
    // '2.0'.
    assertEquals(1, count("SELECT count(*) FROM memory_chunk WHERE memory_id = ? AND chunk_text LIKE '%Page 2 tells%'"
        + " AND metadata->>'source_page_count' = '2.0'", uuid(id)));

    var pages = memories.listMemoryPageImages(
        MemoryOuterClass.ListMemoryPageImagesRequest.newBuilder().setMemoryId(id).build());
    assertEquals(List.of(0, 1), pages.getPageImagesList().stream().map(MemoryOuterClass.MemoryPageImage::getPageIndex).toList());
    var page1 = memories.getMemoryPageImageContent(
        MemoryOuterClass.GetMemoryPageImageContentRequest.newBuilder().setMemoryId(id).setPageIndex(1).build());
    assertEquals("image/png", page1.getContentType());
    assertEquals(pages.getPageImages(1).getImageContentLength(), page1.getImageContent().size());
    // 0x89 followed by P, N and G is the start of the PNG file signature.
    assertEquals(ByteString.copyFrom(new byte[] {(byte) 0x89, 'P', 'N', 'G'}), page1.getImageContent().substring(0, 4));
    // Page 5 does not exist. The batch call still succeeds, and only that entry, in its request
    // position, carries NOT_FOUND.
    var batch = memories.batchGetMemoryPageImageContent(MemoryOuterClass.BatchGetMemoryPageImageContentRequest.newBuilder()
        .addRequests(MemoryOuterClass.GetMemoryPageImageContentRequest.newBuilder().setMemoryId(id).setPageIndex(0))
        .addRequests(MemoryOuterClass.GetMemoryPageImageContentRequest.newBuilder().setMemoryId(id).setPageIndex(5))
        .build());
    assertEquals(0, batch.getResults(0).getPageImageContent().getPageIndex());
    assertEquals(Status.Code.NOT_FOUND.value(), batch.getResults(1).getStatus().getCode());

    // Range bounds are inclusive, so bytes=1-4 is four bytes. A PDF starts with "%PDF-", so those
    // bytes read "PDF-". Content-Range gives the full file length after the slash.
    HttpResponse<byte[]> range = http(HttpRequest.newBuilder(URI.create(rest + location + "/content"))
        .header("Range", "bytes=1-4").GET(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(206, range.statusCode());
    assertEquals("bytes 1-4/" + pdf.length, range.headers().firstValue("Content-Range").orElseThrow());
    assertArrayEquals("PDF-".getBytes(StandardCharsets.US_ASCII), range.body());
  }

  /**
   * An embedder endpoint answering 500 fails the memory with the provider's error in its
   * history; the job is retried until max_attempts is used up.
   */
  @Test
  void failingEmbedderFailsTheMemoryAndIsRetriedUpToMaxAttempts() throws Exception {
    // The space uses only this embedder, whose model name error-500 makes every embedding call
    // fail; the error text later names it.
    ByteString space = space(embedder(Common.ProviderType.PROVIDER_TYPE_OPENAI, "/openai/v1", "error-500"));
    Memory created = memories.createMemory(create(space, "Never embedded.", "a").build());

    Memory failed = await(created.getMemoryId(), m -> m.getProcessingStatus() == ProcessingStatus.FAILED);
    BackgroundJob.BackgroundJobSummary job = failed.getProcessingHistory().getLatestJob();
    // After the first failure the memory is already FAILED, while the job stays PENDING with one
    // attempt, waiting for its retry.
    assertEquals(BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_PENDING, job.getStatus());
    assertEquals(1, job.getAttempts());
    assertFalse(failed.getProcessingHistory().getAttempts(0).getOk());
    assertTrue(failed.getProcessingHistory().getAttempts(0).getErrorMessage().contains("error-500"),
        failed.getProcessingHistory().toString());

    // The retry is due in 30 s; bring it forward and make it the last one allowed.
    execute("UPDATE bg_job SET max_attempts = 2, run_at = now() WHERE id = ?", job.getJobId());
    // With max_attempts 2 the second failure is final, so the job itself turns FAILED with two
    // attempts recorded in the history.
    Memory last = await(created.getMemoryId(), m -> m.getProcessingHistory().getLatestJob().getStatus()
        == BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_FAILED);
    assertEquals(2, last.getProcessingHistory().getLatestJob().getAttempts());
    assertEquals(2, last.getProcessingHistory().getAttemptsCount());
    assertEquals(ProcessingStatus.FAILED, last.getProcessingStatus());
  }

  /** A job left running by a worker that died is reclaimed once its lease is long past, and runs again. */
  @Test
  void jobOfADeadWorkerIsReclaimedAndRunsAgain() throws Exception {
    ByteString space = space(teiEmbedder);
    Memory created = memories.createMemory(create(space, "Processed twice.", "a").build());
    Memory done = await(created.getMemoryId(), m -> m.getProcessingStatus() == ProcessingStatus.COMPLETED);

    // Makes the finished job look claimed by another worker whose lease ran out an hour ago. The
    // memory is set back to PROCESSING so the await below passes only after the job runs again.
    execute("UPDATE bg_job SET status = 'running', locked_by = 'dead-worker', lock_token = gen_random_uuid(),"
        + " lease_until = now() - interval '1 hour' WHERE id = ?", done.getProcessingHistory().getLatestJob().getJobId());
    execute("UPDATE memory SET processing_status = 'PROCESSING' WHERE memory_id = ?", uuid(created.getMemoryId()));
    Memory again = await(created.getMemoryId(), m -> m.getProcessingStatus() == ProcessingStatus.COMPLETED);
    // The reclaimed run counts as a second attempt on the same job, not a new job.
    assertEquals(2, again.getProcessingHistory().getLatestJob().getAttempts());
    assertEquals(BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_SUCCEEDED,
        again.getProcessingHistory().getLatestJob().getStatus());
  }

  /** BatchCreate, then ListMemories page by page and filtered, BatchGet, Delete and BatchDelete. */
  @Test
  void pagingFilteringAndDeletion() throws Exception {
    ByteString space = space(teiEmbedder);
    var batch = MemoryOuterClass.BatchCreateMemoryRequest.newBuilder();
    // Keys a, b, b, c, c with n = 0 to 4 give the filters known answers: k = 'c' and n >= 3 both
    // match indices 3 and 4.
    List<String> ks = List.of("a", "b", "b", "c", "c");
    for (int n = 0; n < ks.size(); n++) {
      var request = create(space, "Memory about " + ks.get(n) + ".", ks.get(n));
      request.getMetadataBuilder().putFields("n", Value.newBuilder().setNumberValue(n).build());
      batch.addRequests(request);
    }
    List<ByteString> ids = memories.batchCreateMemory(batch.build()).getResultsList().stream()
        .map(r -> r.getMemory().getMemoryId()).toList();
    assertEquals(5, ids.size());
    // Waits for all five, so the COMPLETED status filter below sees every one.
    for (ByteString id : ids) {
      await(id, m -> m.getProcessingStatus() == ProcessingStatus.COMPLETED);
    }

    Set<ByteString> listed = new HashSet<>();
    String token = null;
    int pages = 0;
    // Five memories at two per page come back as pages of 2, 2 and 1. A missing or empty token
    // ends the loop.
    do {
      var request = MemoryOuterClass.ListMemoriesRequest.newBuilder().setSpaceId(space).setMaxResults(2);
      if (token != null) {
        request.setNextToken(token);
      }
      var page = memories.listMemories(request.build());
      assertTrue(page.getMemoriesCount() <= 2);
      page.getMemoriesList().forEach(m -> listed.add(m.getMemoryId()));
      token = page.hasNextToken() && !page.getNextToken().isEmpty() ? page.getNextToken() : null;
      pages++;
    } while (token != null);
    assertEquals(Set.copyOf(ids), listed);
    assertEquals(3, pages);
    assertEquals(2, list(space, "CAST(k AS text) = 'c'", ProcessingStatus.COMPLETED).size());
    assertEquals(Set.of(ids.get(3), ids.get(4)),
        Set.copyOf(list(space, "CAST(n AS integer) >= 3", null).stream().map(Memory::getMemoryId).toList()));
    // No memory failed, so the FAILED status filter returns none.
    assertEquals(0, list(space, null, ProcessingStatus.FAILED).size());

    // Asks for a known id, an unknown one, then the known one again. Results keep request order,
    // the duplicate is answered twice, and the unknown id gets its own NOT_FOUND.
    var got = memories.batchGetMemory(MemoryOuterClass.BatchGetMemoryRequest.newBuilder()
        .addMemoryIds(ids.get(0)).addMemoryIds(IdGenerator.toBytes(UUID.randomUUID())).addMemoryIds(ids.get(0))
        .build());
    assertEquals(ids.get(0), got.getResults(0).getMemory().getMemoryId());
    assertEquals(Status.Code.NOT_FOUND.value(), got.getResults(1).getStatus().getCode());
    assertEquals(ids.get(0), got.getResults(2).getMemory().getMemoryId());

    memories.deleteMemory(MemoryOuterClass.DeleteMemoryRequest.newBuilder().setMemoryId(ids.get(0)).build());
    StatusRuntimeException gone = assertThrows(StatusRuntimeException.class, () -> memories.getMemory(
        MemoryOuterClass.GetMemoryRequest.newBuilder().setMemoryId(ids.get(0)).build()));
    assertEquals(Status.Code.NOT_FOUND, gone.getStatus().getCode());
    // Deleting the memory also removed its chunks.
    assertEquals(0, count("SELECT count(*) FROM memory_chunk WHERE memory_id = ?", uuid(ids.get(0))));

    // One selector by id removes memory 1, and one by filter removes memories 3 and 4. The counts
    // per selector are 1 and 2, the total is 3, and only memory 2 remains.
    var deleted = memories.batchDeleteMemory(MemoryOuterClass.BatchDeleteMemoryRequest.newBuilder()
        .addRequests(MemoryOuterClass.DeleteMemorySelector.newBuilder().setMemoryId(ids.get(1)))
        .addRequests(MemoryOuterClass.DeleteMemorySelector.newBuilder().setFilterSelector(
            MemoryOuterClass.FilteredDeleteMemorySelector.newBuilder().setSpaceId(space).setFilter("CAST(k AS text) = 'c'")))
        .build());
    assertEquals(3, deleted.getTotalDeleted());
    assertEquals(List.of(1, 2), deleted.getResultsList().stream().map(MemoryOuterClass.DeleteResult::getDeletedCount).toList());
    assertEquals(List.of(ids.get(2)), list(space, null, null).stream().map(Memory::getMemoryId).toList());
  }

  /** Empty content is refused by CreateMemory; content over the gRPC message limit never reaches it. */
  @Test
  void emptyOrOversizedContentIsRejected() throws Exception {
    ByteString space = space(teiEmbedder);
    // Empty text gives INVALID_ARGUMENT. 2 MiB of text is over the 1 MB message limit and is
    // refused before reaching the service, so the space has no memory rows afterwards.
    StatusRuntimeException empty = assertThrows(StatusRuntimeException.class, () -> memories.createMemory(
        create(space, "", "a").build()));
    assertEquals(Status.Code.INVALID_ARGUMENT, empty.getStatus().getCode());
    StatusRuntimeException oversized = assertThrows(StatusRuntimeException.class, () -> memories.createMemory(
        create(space, "x".repeat(2 * 1024 * 1024), "a").build()));
    assertEquals(Status.Code.RESOURCE_EXHAUSTED, oversized.getStatus().getCode());
    assertEquals(0, count("SELECT count(*) FROM memory WHERE space_id = ?", uuid(space)));
  }

  /**
   * Returns the builder rather than the request, so callers can add metadata such as n before
   * building.
   */
  private MemoryOuterClass.CreateMemoryRequest.Builder create(ByteString space, String text, String k) {
    return MemoryOuterClass.CreateMemoryRequest.newBuilder().setSpaceId(space).setContentType("text/plain")
        .setOriginalContent(ByteString.copyFromUtf8(text))
        .setMetadata(Struct.newBuilder().putFields("k", Value.newBuilder().setStringValue(k).build()));
  }

  /**
   * A null filter or status leaves that field unset, so it does not narrow the list.
   */
  private List<Memory> list(ByteString space, String filter, ProcessingStatus status) {
    var request = MemoryOuterClass.ListMemoriesRequest.newBuilder().setSpaceId(space);
    if (filter != null) {
      request.setFilter(filter);
    }
    if (status != null) {
      request.setStatusFilter(status);
    }
    return memories.listMemories(request.build()).getMemoriesList();
  }

  /** GetMemory with history every 200 ms until the predicate holds (at most 40 s: the runner polls every 3 s). */
  private Memory await(ByteString id, Predicate<Memory> done) throws InterruptedException {
    var request = MemoryOuterClass.GetMemoryRequest.newBuilder().setMemoryId(id).setIncludeProcessingHistory(true).build();
    Memory memory = memories.getMemory(request);
    // The deadline is fixed before the first check. The predicate is tested before each sleep, so
    // a state already reached returns at once, and a timeout fails with the last memory fetched.
    for (long end = System.nanoTime() + 40_000_000_000L; !done.test(memory); memory = memories.getMemory(request)) {
      assertTrue(System.nanoTime() < end, "timed out waiting; last state: " + memory);
      Thread.sleep(200);
    }
    return memory;
  }

  private ByteString embedder(Common.ProviderType type, String path, String model) {
    return withApiKey(EmbedderServiceGrpc.newBlockingStub(server.channel()), key).createEmbedder(
        EmbedderOuterClass.CreateEmbedderRequest.newBuilder()
            .setDisplayName(model + "-" + UUID.randomUUID()).setProviderType(type)
            .setEndpointUrl(server.standInUrl() + path)
            .setModelIdentifier(model).setDimensionality(8)
            .setDistributionType(EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE)
            .setCredentials(Credentials.EndpointAuthentication.newBuilder()
                .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY)
                .setApiKey(Credentials.ApiKeyAuth.newBuilder().setInlineSecret("test-key")))
            .build()).getEmbedderId();
  }

  private ByteString space(ByteString embedder) {
    // Each call makes a fresh space bound to one embedder with weight 1.0, so list and count
    // queries see only the calling test's memories.
    return withApiKey(SpaceServiceGrpc.newBlockingStub(server.channel()), key).createSpace(
        SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("space-" + UUID.randomUUID())
            .addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
                .setEmbedderId(embedder).setDefaultRetrievalWeight(1.0))
            .build()).getSpaceId();
  }

  private <T> HttpResponse<T> http(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler) throws Exception {
    // A new client per request, closed by try-with-resources; every request carries the root key.
    try (HttpClient client = HttpClient.newHttpClient()) {
      return client.send(request.header("x-api-key", key).build(), handler);
    }
  }

  private static UUID uuid(ByteString id) {
    return IdGenerator.fromBytes(id).value();
  }

  private long count(String sql, Object... args) throws Exception {
    // Reads the first column of the first row, so it suits single-value count queries only.
    try (Connection conn = db.getConnection(); PreparedStatement ps = prepare(conn, sql, args);
        ResultSet rs = ps.executeQuery()) {
      rs.next();
      return rs.getLong(1);
    }
  }

  private void execute(String sql, Object... args) throws Exception {
    try (Connection conn = db.getConnection(); PreparedStatement ps = prepare(conn, sql, args)) {
      ps.executeUpdate();
    }
  }

  private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws Exception {
    PreparedStatement ps = conn.prepareStatement(sql);
    // JDBC parameters are numbered from 1, so args[0] binds the first placeholder.
    for (int i = 0; i < args.length; i++) {
      ps.setObject(i + 1, args[i]);
    }
    return ps;
  }

  private static byte[] twoPagePdf() throws Exception {
    // Two Letter pages, each holding one Helvetica line "Page N tells of the red fox." near the
    // top left. Page 2's line is what the chunk query looks for.
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      for (int i = 1; i <= 2; i++) {
        PDPage page = new PDPage();
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.beginText();
          content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
          content.newLineAtOffset(72, 700);
          content.showText("Page " + i + " tells of the red fox.");
          content.endText();
        }
      }
      document.save(out);
      return out.toByteArray();
    }
  }
}
