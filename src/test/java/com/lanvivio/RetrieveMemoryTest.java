/*
 * Runs retrieval end to end: each test creates embedders and spaces over gRPC with the root API
 * key, then either writes memory, chunk and pointer rows directly with JDBC or ingests text
 * through CreateMemory, and finally calls RetrieveMemory over gRPC or REST and inspects the
 * streamed events. Every dense pointer written by hand is a query vector multiplied by a scale, so
 * the expected ranking and scores follow from the scales alone. The helpers at the end drain the
 * event stream into a list and then pick out chunk texts per result-set stage, status codes or
 * abstract replies, so assertions always see the whole stream in arrival order. The chat and
 * extension checks depend on the provider started by ProviderStandIn and the server built by
 * TestServer answering embedding, rerank and chat calls.
 */
package com.lanvivio;

import static com.lanvivio.GrpcTestServer.withApiKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.auth.FipsInitializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.jobs.JobQueueStore;
import com.lanvivio.retrieval.candidates.DataSourceCandidateFinder;
import com.lanvivio.retrieval.embedding.DatabaseQueryEmbedder;
import com.lanvivio.retrieval.fusion.ResultMerger;
import com.lanvivio.retrieval.hits.PostgresVectorStore;
import com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory;
import com.lanvivio.retrieval.postprocess.PostProcessorFactory;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.DenseChunkPointers;
import com.lanvivio.store.Hit;
import com.lanvivio.store.ResourceRecord;
import com.lanvivio.store.SparseChunkStore;
import com.lanvivio.tokens.EmbedderFactory;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import io.grpc.Channel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.pebbletemplates.pebble.PebbleEngine;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import lanvivio.v1.Common;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.ExtensionOuterClass;
import lanvivio.v1.ExtensionServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.Llm;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.RerankerOuterClass;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import org.junit.jupiter.api.Test;

import standin.ProviderStandIn;

/** RetrieveMemory through MemoryServiceImpl wired as Main wires it, against the stand-in provider. */
class RetrieveMemoryTest {

  /**
   * Two embedders of native dimension 8 and 12 over vectors stored padded to 1536. Each search
   * finds only its own best chunk; the other embedder's score for it comes from scoreAll, which
   * gets the query vectors padded as the stored ones are.
   */
  @Test
  void fusionScoresEveryChunkWithEveryEmbedder() throws Exception {
    FipsInitializer.initialize();
    // Port 0 lets the OS pick a free port; the port actually bound is read back from getAddress()
    // when the embedder endpoint URL is built.
    HttpServer provider = ProviderStandIn.start(0);
    // The data source is closed after the gRPC server, because the server's try block sits inside
    // this one.
    try (HikariDataSource ds = TestDatabase.create()) {
      var queryEmbedder = new DatabaseQueryEmbedder(new DatabaseQueryEmbedder.Dependencies(
          ds, new EmbedderFactory(ds, new UnsupportedDimensionCache())));
      // The same queryEmbedder instance is handed to the service and used by the test for
      // embedQuery below, so the hand-written pointers are built from the query vectors the
      // service computes. PageRange gets 1536 for dense and 524288 for sparse, the same sizes the
      // pointer and store helpers pass to truncate.
      var memories = new MemoryServiceImpl(new MemoryServiceImpl.ServiceContext(
          ds, new PebbleEngine.Builder().build(), null, new JobQueueStore(ds, new SimpleMeterRegistry()),
          new DataSourceCandidateFinder(ds),
          queryEmbedder, new PostgresVectorStore(ds), new ResultMerger(), null, null,
          new MemoryServiceImpl.PageRange(1536, 524288)));
      try (GrpcTestServer server = GrpcTestServer.start(ds, memories)) {
        // InitializeSystem returns both the root API key, used on every later call, and the root
        // user id, used as owner in the audit columns and rows below.
        UserOuterClass.InitializeSystemResponse root = UserServiceGrpc.newBlockingStub(server.channel())
            .initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance());
        String key = root.getRootApiKey();
        // Both embedders point at the /tei path of the provider started above.
        String endpoint = "http://127.0.0.1:" + provider.getAddress().getPort() + "/tei";
        var space = SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("notes");
        List<UUID> embedders = new ArrayList<>();
        // Each embedder joins the space with default retrieval weight 1.0, so neither embedder's
        // score counts more than the other's in fusion.
        for (int dims : new int[] {8, 12}) {
          EmbedderOuterClass.Embedder embedder = withApiKey(EmbedderServiceGrpc.newBlockingStub(server.channel()), key)
              .createEmbedder(EmbedderOuterClass.CreateEmbedderRequest.newBuilder()
                  .setDisplayName("tei-" + dims).setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI)
                  .setEndpointUrl(endpoint).setModelIdentifier("tei-model").setDimensionality(dims)
                  .setDistributionType(EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE).build());
          // Embedder ids arrive as bytes; the UUID form is what embedQuery and the pointer rows
          // take.
          embedders.add(IdGenerator.fromBytes(embedder.getEmbedderId()).value());
          space.addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
              .setEmbedderId(embedder.getEmbedderId()).setDefaultRetrievalWeight(1.0));
        }
        SpaceOuterClass.Space created =
            withApiKey(SpaceServiceGrpc.newBlockingStub(server.channel()), key).createSpace(space.build());
        UUID spaceId = IdGenerator.fromBytes(created.getSpaceId()).value();
        UUID owner = IdGenerator.fromBytes(root.getUserId()).value();

        // Chunk X lies on the first embedder's query and Y on the second's, each scaled down for
        // the other embedder.
        float[] q1 = queryEmbedder.embedQuery(embedders.get(0), "red fox").getValue().toArray();
        // q1 has 8 values and q2 has 12, the native sizes; pointer pads each copy to 1536 before
        // it is stored.
        float[] q2 = queryEmbedder.embedQuery(embedders.get(1), "red fox").getValue().toArray();
        UUID memory = UUID.randomUUID();
        UUID chunkX = UUID.randomUUID();
        UUID chunkY = UUID.randomUUID();
        AuditInfo audit = new AuditInfo(Instant.now(), Instant.now(), owner, owner);
        try (Connection conn = ds.getConnection()) {
          // The memory is written as COMPLETED, so retrieval sees it without any job having run.
          sql(conn, "INSERT INTO memory (memory_id, space_id, content_type, processing_status, created_at,"
              + " updated_at, created_by_id, updated_by_id) VALUES (?, ?, 'text/plain', 'COMPLETED', now(),"
              + " now(), ?, ?)", memory, spaceId, owner, owner);
          // Both chunks have sequence number 0 and the same text, so only the chunk id tells X
          // from Y in the result.
          for (UUID chunk : List.of(chunkX, chunkY)) {
            sql(conn, "INSERT INTO memory_chunk (chunk_id, memory_id, chunk_sequence_number, chunk_text,"
                + " vector_status, created_at, updated_at, created_by_id, updated_by_id)"
                + " VALUES (?, ?, 0, 'red fox', 'COMPLETED', now(), now(), ?, ?)", chunk, memory, owner, owner);
          }
          // Scales per embedder: X gets 1 from the first and 0.6 from the second, Y gets 0.2 from
          // the first and 1 from the second, which makes each chunk the top hit of one embedder
          // only.
          DenseChunkPointers.insertAll(conn,
              pointer(embedders.get(0), spaceId, chunkX, q1, 1f, audit),
              pointer(embedders.get(0), spaceId, chunkY, q1, 0.2f, audit),
              pointer(embedders.get(1), spaceId, chunkX, q2, 0.6f, audit),
              pointer(embedders.get(1), spaceId, chunkY, q2, 1f, audit)).value();
        }

        // Requested size 1 keeps only the best fused chunk, so the assertions below check which
        // one won and its fused score.
        var events = withApiKey(MemoryServiceGrpc.newBlockingStub(server.channel()), key)
            .retrieveMemory(MemoryOuterClass.RetrieveMemoryRequest.newBuilder()
                .setMessage("red fox").setRequestedSize(1)
                .addSpaceIds(MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.newBuilder()
                    .setSpaceId(created.getSpaceId()))
                .build());
        List<MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference> chunks = new ArrayList<>();
        events.forEachRemaining(e -> {
          // Boundary and status events are skipped; only retrieved chunk items are kept.
          if (e.hasRetrievedItem() && e.getRetrievedItem().hasChunk()) {
            chunks.add(e.getRetrievedItem().getChunk());
          }
        });

        // X: -(|q1|^2 + 0.6 |q2|^2); Y: -(0.2 |q1|^2 + |q2|^2). Both norms are 1 or near it.
        double s1 = dot(q1, q1);
        double s2 = dot(q2, q2);
        assertEquals(1, chunks.size());
        assertEquals(chunkX, IdGenerator.fromBytes(chunks.getFirst().getChunk().getChunkId()).value());
        // The 1e-4 tolerance absorbs float rounding between the stored vectors and the double dot
        // products computed here.
        assertEquals(-(s1 + 0.6 * s2), chunks.getFirst().getRelevanceScore(), 1e-4);
      }
    } finally {
      // Stopped in finally so the provider's listener is released even when an assertion fails.
      provider.stop(0);
    }
  }

  /**
   * Through the server as Main starts it. Space A holds "red fox" (kind animal) and "blue sky" (kind weather), space B "red fox den";
   * embedders: dense and sparse TEI in A, the dense one and a failing one in B. Dense pointers are
   * the query vector scaled (blue sky 1, red fox den 0.6, red fox 0.3), so dense order is the
   * reverse of word overlap.
   */
  @Test
  void retrievalFusionAndPostProcessors() throws Exception {
    // The failing embedder answers 404 only after a second: the code's rule cancels embeddings
    // still running at the first failure, so it must fail after the working ones are done.
    HttpServer slowFailure = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // The handler ignores the request entirely: it waits 1000 ms, then answers 404. An interrupt
    // during the wait is re-flagged on the thread and the 404 still goes out.
    slowFailure.createContext("/", exchange -> {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // A length of -1 tells HttpExchange that no response body follows.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    slowFailure.start();
    try (TestServer server = TestServer.start()) {
      // The server's own pool is used to seed rows and to embed queries, so the hand-written
      // pointers match what the running server computes.
      HikariDataSource ds = server.database();
      var queryEmbedder = new DatabaseQueryEmbedder(new DatabaseQueryEmbedder.Dependencies(
          ds, new EmbedderFactory(ds, new UnsupportedDimensionCache())));
      String key = server.rootKey();
      String base = server.standInUrl();
      ByteString dense = embedder(server.channel(), key, base + "/tei", "tei-model", EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE);
      ByteString sparse = embedder(server.channel(), key, base + "/tei", "tei-model", EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE);
      // Same model and distribution as the dense embedder, but pointed at the slow 404 server
      // above.
      ByteString failing = embedder(server.channel(), key, "http://127.0.0.1:" + slowFailure.getAddress().getPort() + "/tei", "tei-model", EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE);
      // The dense embedder is shared by both spaces; the sparse one is only in A and the failing
      // one only in B.
      ByteString spaceA = space(server.channel(), key, "a", dense, sparse);
      ByteString spaceB = space(server.channel(), key, "b", dense, failing);
      // A fresh random id that fills only the audit columns of the rows written by store.
      UUID owner = UUID.randomUUID();
      // All dense pointers below are scaled copies of this one query vector.
      float[] q = queryEmbedder.embedQuery(uuid(dense), "red fox").getValue().toArray();
      store(ds, queryEmbedder, owner, uuid(spaceA), uuid(dense), uuid(sparse), q, "red fox", 0.3f, "animal");
      store(ds, queryEmbedder, owner, uuid(spaceA), uuid(dense), uuid(sparse), q, "blue sky", 1f, "weather");
      // Passing null for the sparse embedder writes a dense pointer only, since space B has no
      // sparse embedder.
      store(ds, queryEmbedder, owner, uuid(spaceB), uuid(dense), null, q, "red fox den", 0.6f, "animal");
      var stub = withApiKey(MemoryServiceGrpc.newBlockingStub(server.channel()), key);

      // Dense alone (sparse weight 0) puts blue sky first; sparse at weight 2 lifts red fox above.
      assertEquals(List.of("blue sky", "red fox"), texts(retrieve(stub, request(spaceA, sparse, 0f))));
      // The red fox chunk's sparse pointer is the sparse embedding of the very text the query
      // sends, so weight 2 on the sparse embedder is enough to outrank blue sky's dense lead.
      assertEquals(List.of("red fox", "blue sky"), texts(retrieve(stub, request(spaceA, sparse, 2f))));
      // The filter keeps animals only.
      var filtered = request(spaceA, sparse, 0f);
      // The filter is set on the first space key and names kind, the metadata key that store
      // writes into both the memory row and the pointers.
      filtered.setSpaceIds(0, filtered.getSpaceIds(0).toBuilder().setFilter("CAST(kind AS text) = 'animal'"));
      assertEquals(List.of("red fox"), texts(retrieve(stub, filtered)));
      // Over both spaces the failing embedder is reported and the rest goes on.
      List<RetrieveMemoryEvent> both = retrieve(stub, request(spaceA, sparse, 0f).addSpaceIds(
          RetrieveMemoryRequest.SpaceKey.newBuilder().setSpaceId(spaceB)));
      // With sparse at weight 0 the order follows the dense scales alone: blue sky 1, red fox den
      // 0.6, red fox 0.3, even though the two chunks come from different spaces.
      assertEquals(List.of("blue sky", "red fox den", "red fox"), texts(both));
      assertTrue(statuses(both).contains(Common.LanviVioStatusCode.EMBEDDER_FAILED));
      // An unknown space is refused.
      assertEquals(Status.Code.NOT_FOUND, assertThrows(StatusRuntimeException.class,
          () -> retrieve(stub, RetrieveMemoryRequest.newBuilder().setMessage("red fox").addSpaceIds(
              RetrieveMemoryRequest.SpaceKey.newBuilder().setSpaceId(IdGenerator.toByteString(UUID.randomUUID())))))
          .getStatus().getCode());

      // The reranker reorders by word overlap; the LLM's reply to the Pebble prompt over the
      // context and the TemplateRetrievalItems comes back as abstract reply.
      ByteString reranker = withApiKey(RerankerServiceGrpc.newBlockingStub(server.channel()), key)
          .createReranker(RerankerOuterClass.CreateRerankerRequest.newBuilder().setDisplayName("rr")
              .setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI).setEndpointUrl(base + "/tei")
              .setModelIdentifier("rerank-model").addSupportedModalities(Common.Modality.MODALITY_TEXT).build())
          .getRerankerId();
      // The LLM is registered as a vLLM provider at the provider's /openai/v1 path.
      ByteString llm = withApiKey(LLMServiceGrpc.newBlockingStub(server.channel()), key)
          .createLLM(Llm.CreateLLMRequest.newBuilder().setDisplayName("chat")
              .setProviderType(Llm.LLMProviderType.LLM_PROVIDER_TYPE_VLLM).setEndpointUrl(base + "/openai/v1")
              .setModelIdentifier("chat-model").addSupportedModalities(Common.Modality.MODALITY_TEXT).build())
          .getLlm().getLlmId();
      // Sparse weight 0 again, so before reranking the order is blue sky then red fox. The prompt
      // template loops over the context items, then the results with their index, chunk text and
      // metadata kind, and ends with the user query.
      List<RetrieveMemoryEvent> chat = retrieve(stub, request(spaceA, sparse, 0f)
          .addContext(RetrieveMemoryRequest.ContextItem.newBuilder().setText("We talked about animals."))
          .setPostProcessor(RetrieveMemoryRequest.PostProcessor.newBuilder()
              .setName(ChatPostProcessorFactory.class.getName())
              .setConfig(Struct.newBuilder()
                  .putFields("reranker_id", Value.newBuilder().setStringValue(uuid(reranker).toString()).build())
                  .putFields("chronological_resort", Value.newBuilder().setBoolValue(false).build())
                  .putFields("llm_id", Value.newBuilder().setStringValue(uuid(llm).toString()).build())
                  .putFields("sys_prompt", Value.newBuilder().setStringValue("Answer from the notes.").build())
                  .putFields("prompt", Value.newBuilder().setStringValue("{% for c in context %}{{ c.text }} {% endfor %}"
                      + "{% for r in results %}Note {{ r.index }} is {{ r.chunkText }} of kind {{ r.memoryMetadata.kind }}. {% endfor %}"
                      + "What about {{ userQuery }}?").build()))));
      // Only items after the boundary whose stage name is rerank are read here; the reply below
      // shows r.index starting at 1 in that reranked order.
      assertEquals(List.of("red fox", "blue sky"), texts(chat, "rerank"));
      // The stand-in answers with the prompt's sentences: context, then the items in reranked order.
      assertEquals(List.of("We talked about animals. Note 1 is red fox of kind animal. Note 2 is blue sky of kind"
          + " weather. What about red fox?"), replies(chat));

      // An extension JAR stored through ExtensionService is named as post-processor.
      withApiKey(ExtensionServiceGrpc.newBlockingStub(server.channel()), key).createExtension(
          ExtensionOuterClass.CreateExtensionRequest.newBuilder().setDisplayName("echo")
              .setExtensionType("JAVA_PROCESSOR").setFilename("echo.jar")
              .setPluginContent(ByteString.copyFrom(extensionJar())).build());
      // The post-processor is named by the factory class listed in the JAR's service file, not by
      // the extension's display name.
      List<RetrieveMemoryEvent> ext = retrieve(stub, request(spaceA, sparse, 0f)
          .setPostProcessor(RetrieveMemoryRequest.PostProcessor.newBuilder().setName("ext.EchoFactory")));
      // ctx.resultSet().size() is 2, the two chunks of space A, and the message is red fox, which
      // gives the expected reply text.
      assertEquals(List.of("echo 2 red fox"), replies(ext));
      // flushOriginalStage in the extension emits the retrieve stage unchanged, so the dense order
      // is still visible.
      assertEquals(List.of("blue sky", "red fox"), texts(ext));
      // An unknown post-processor gives CONFIGURATION_ERROR beside the plain results.
      List<RetrieveMemoryEvent> unknown = retrieve(stub, request(spaceA, sparse, 0f)
          .setPostProcessor(RetrieveMemoryRequest.PostProcessor.newBuilder().setName("no.such.Factory")));
      // Exactly one status event is expected, and the retrieve stage is still streamed in full
      // beside it.
      assertEquals(List.of(Common.LanviVioStatusCode.CONFIGURATION_ERROR), statuses(unknown));
      assertEquals(List.of("blue sky", "red fox"), texts(unknown));
    } finally {
      // Stopped in finally so the slow listener is released whatever the outcome.
      slowFailure.stop(0);
    }
  }

  /**
   * Through the server as Main starts it: two memories ingested by CreateMemory and the job
   * runner into a space with a dense and a sparse embedder, then retrieved over REST, GET as SSE and POST as NDJSON; the nearest comes first.
   */
  @Test
  void restRetrieveStreamsSseAndNdjson() throws Exception {
    try (TestServer server = TestServer.start()) {
      ByteString dense = embedder(server.channel(), server.rootKey(), server.standInUrl() + "/tei", "tei-model",
          EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE);
      ByteString sparse = embedder(server.channel(), server.rootKey(), server.standInUrl() + "/tei", "tei-model",
          EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE);
      // The space gets both a dense and a sparse embedder, each at weight 1.0.
      ByteString space = space(server.channel(), server.rootKey(), "rest", dense, sparse);
      var memories = withApiKey(MemoryServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
      List<ByteString> ids = new ArrayList<>();
      for (String text : List.of("The blue sky is clear.", "A red fox runs.")) {
        // CreateMemory only stores the content; chunking and embedding happen later in the job
        // runner, hence the polling below.
        ids.add(memories.createMemory(MemoryOuterClass.CreateMemoryRequest.newBuilder().setSpaceId(space)
            .setContentType("text/plain").setOriginalContent(ByteString.copyFromUtf8(text)).build()).getMemoryId());
      }
      for (ByteString id : ids) {
        // Polls each memory up to 100 times, 200 ms apart, so ingestion gets roughly 20 seconds
        // before the test fails.
        for (int i = 0; memories.getMemory(MemoryOuterClass.GetMemoryRequest.newBuilder().setMemoryId(id).build())
            .getProcessingStatus() != MemoryOuterClass.ProcessingStatus.COMPLETED; i++) {
          assertTrue(i < 100, "memory not processed");
          Thread.sleep(200);
        }
      }
      HttpClient http = HttpClient.newHttpClient();
      String spaceId = uuid(space).toString();
      // The GET form takes its parameters from the query string, where + encodes the space; the
      // Accept header selects the SSE framing.
      String sse = http.send(HttpRequest.newBuilder(URI.create(server.restBaseUrl()
              + "/v1/memories:retrieve?message=red+fox&spaceIds=" + spaceId))
          .header("x-api-key", server.rootKey()).header("Accept", "text/event-stream").build(),
          HttpResponse.BodyHandlers.ofString()).body();
      // The stream opens with an item event whose data is a JSON object.
      assertTrue(sse.startsWith("event: item\ndata: {"), sse);
      // red fox must appear before blue sky, and the stream must end with a close event carrying
      // type completed followed by a blank line.
      assertTrue(sse.indexOf("red fox") < sse.indexOf("blue sky") && sse.endsWith("event: close\ndata: {\"type\":\"completed\"}\n\n"), sse);
      // The POST form carries the same request as JSON with spaceKeys, and its Accept header
      // selects NDJSON instead of SSE.
      HttpResponse<String> ndjson = http.send(HttpRequest.newBuilder(URI.create(server.restBaseUrl() + "/v1/memories:retrieve"))
          .header("x-api-key", server.rootKey()).header("Accept", "application/x-ndjson")
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString("{\"message\":\"red fox\",\"spaceKeys\":[{\"spaceId\":\"" + spaceId + "\"}]}"))
          .build(), HttpResponse.BodyHandlers.ofString());
      assertEquals("application/x-ndjson; charset=utf-8", ndjson.headers().firstValue("Content-Type").orElseThrow());
      List<String> lines = ndjson.body().lines().toList();
      // Every line of the body must be one whole JSON object.
      assertTrue(lines.stream().allMatch(l -> l.startsWith("{") && l.endsWith("}")), ndjson.body());
      assertTrue(ndjson.body().indexOf("red fox") < ndjson.body().indexOf("blue sky"), ndjson.body());
    }
  }

  private static UUID uuid(ByteString id) {
    return IdGenerator.fromBytes(id).value();
  }

  /**
   * Dimensionality is always 8. The display name joins type and URL, which differs for each of the
   * three embedders the tests create.
   */
  private static ByteString embedder(Channel channel, String key, String url, String model,
                                     EmbedderOuterClass.DistributionType type) {
    return withApiKey(EmbedderServiceGrpc.newBlockingStub(channel), key)
        .createEmbedder(EmbedderOuterClass.CreateEmbedderRequest.newBuilder()
            .setDisplayName(type + url).setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI)
            .setEndpointUrl(url).setModelIdentifier(model).setDimensionality(8)
            .setDistributionType(type).build()).getEmbedderId();
  }

  /**
   * Every embedder joins the space with default retrieval weight 1.0; per-request weights override
   * it in request.
   */
  private static ByteString space(Channel channel, String key, String name, ByteString... embedders) {
    var space = SpaceOuterClass.CreateSpaceRequest.newBuilder().setName(name);
    for (ByteString embedder : embedders) {
      space.addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
          .setEmbedderId(embedder).setDefaultRetrievalWeight(1.0));
    }
    return withApiKey(SpaceServiceGrpc.newBlockingStub(channel), key).createSpace(space.build()).getSpaceId();
  }

  /** One memory with one chunk: a dense pointer of q scaled, a sparse pointer of the text's own sparse vector. */
  private static void store(HikariDataSource ds, DatabaseQueryEmbedder embedder, UUID owner, UUID space, UUID dense,
                            UUID sparse, float[] q, String text, float scale, String kind) throws Exception {
    UUID memory = UUID.randomUUID();
    UUID chunk = UUID.randomUUID();
    AuditInfo audit = new AuditInfo(Instant.now(), Instant.now(), owner, owner);
    // The single metadata object {"kind": kind} goes into the memory row as jsonb and onto both
    // pointers, which is what the filter and the prompt's memoryMetadata.kind read.
    JsonNode metadata = new ObjectMapper().createObjectNode().put("kind", kind);
    try (Connection conn = ds.getConnection()) {
      sql(conn, "INSERT INTO memory (memory_id, space_id, content_type, metadata, processing_status, created_at,"
          + " updated_at, created_by_id, updated_by_id) VALUES (?, ?, 'text/plain', ?::jsonb, 'COMPLETED', now(),"
          + " now(), ?, ?)", memory, space, metadata.toString(), owner, owner);
      sql(conn, "INSERT INTO memory_chunk (chunk_id, memory_id, chunk_sequence_number, chunk_text,"
          + " vector_status, created_at, updated_at, created_by_id, updated_by_id)"
          + " VALUES (?, ?, 0, ?, 'COMPLETED', now(), now(), ?, ?)", chunk, memory, text, owner, owner);
      // pointer leaves metadata null, so its id and padded vector are copied into a new record
      // that carries the metadata.
      ResourceRecord pointer = pointer(dense, space, chunk, q, scale, audit);
      DenseChunkPointers.insertAll(conn, new ResourceRecord(pointer.pointerId(), dense, space, chunk,
          pointer.vector(), metadata, audit)).value();
      if (sparse != null) {
        // The sparse vector is the sparse embedding of the chunk's own text, bounded at 524288 as
        // in the first test's PageRange.
        SparseChunkStore.upsert(conn, new Hit(UUID.randomUUID(), sparse, space, chunk,
            ((SparseFloat32Vector) embedder.embedQuery(sparse, text).getValue()).truncate(524288), metadata, audit)).value();
      }
    }
  }

  /**
   * Always asks for red fox in a single space; only the sparse embedder gets a request weight, so
   * the dense one keeps its space default.
   */
  private static RetrieveMemoryRequest.Builder request(ByteString space, ByteString sparse, float sparseWeight) {
    return RetrieveMemoryRequest.newBuilder().setMessage("red fox").addSpaceIds(
        RetrieveMemoryRequest.SpaceKey.newBuilder().setSpaceId(space).addEmbedderWeights(
            RetrieveMemoryRequest.EmbedderWeight.newBuilder().setEmbedderId(sparse).setWeight(sparseWeight)));
  }

  private static List<RetrieveMemoryEvent> retrieve(MemoryServiceGrpc.MemoryServiceBlockingStub stub,
                                                    RetrieveMemoryRequest.Builder request) {
    List<RetrieveMemoryEvent> events = new ArrayList<>();
    // Drains the blocking iterator fully, so any gRPC error surfaces here and every event is kept
    // in arrival order.
    stub.retrieveMemory(request.build()).forEachRemaining(events::add);
    return events;
  }

  /** Chunk texts of the result set of the given stage ("retrieve" unless named). */
  private static List<String> texts(List<RetrieveMemoryEvent> events, String... stage) {
    String wanted = stage.length == 0 ? "retrieve" : stage[0];
    List<String> texts = new ArrayList<>();
    // Tracks the stage of the latest ResultSetBoundary; items before the first boundary are
    // skipped because current is still null.
    String current = null;
    for (RetrieveMemoryEvent e : events) {
      if (e.hasResultSetBoundary()) {
        current = e.getResultSetBoundary().getStageName();
      } else if (e.hasRetrievedItem() && wanted.equals(current)) {
        texts.add(e.getRetrievedItem().getChunk().getChunk().getChunkText());
      }
    }
    return texts;
  }

  private static List<Common.LanviVioStatusCode> statuses(List<RetrieveMemoryEvent> events) {
    // Keeps status codes in stream order, so a test can assert both their count and their order.
    return events.stream().filter(RetrieveMemoryEvent::hasStatus).map(e -> e.getStatus().getCode()).toList();
  }

  private static List<String> replies(List<RetrieveMemoryEvent> events) {
    // Texts of every abstract reply, in stream order.
    return events.stream().filter(RetrieveMemoryEvent::hasAbstractReply).map(e -> e.getAbstractReply().getText()).toList();
  }

  /** A JAR with ext.EchoFactory, compiled here, whose processor flushes and replies "echo N tag". */
  private static byte[] extensionJar() throws Exception {
    // Source and class files are written to a fresh temporary directory.
    Path dir = Files.createTempDirectory("ext");
    // The processor flushes the original stage first, then sends one abstract reply naming the
    // result-set size and the request message.
    Path source = Files.writeString(dir.resolve("EchoFactory.java"), """
        package ext;
        import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent;
        public class EchoFactory implements com.lanvivio.retrieval.postprocess.PostProcessorFactory {
          public com.lanvivio.retrieval.postprocess.PostProcessor create() {
            return (ctx, config) -> {
              ctx.flushOriginalStage();
              ctx.responseObserver().onNext(RetrieveMemoryEvent.newBuilder().setAbstractReply(
                  RetrieveMemoryEvent.AbstractReply.newBuilder().setText(
                      "echo " + ctx.resultSet().size() + " " + ctx.request().getMessage())).build());
            };
          }
        }
        """);
    // The class path is built from the code-source locations of the four classes the source refers
    // to, so javac can resolve them.
    String classPath = Stream.of(PostProcessorFactory.class, RetrieveMemoryEvent.class, Struct.class, StreamObserver.class)
        .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath())
        .collect(Collectors.joining(java.io.File.pathSeparator));
    // run returns 0 on success; the null streams make the compiler use the process's standard
    // streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", classPath, "-d", dir.toString(), source.toString()));
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar)) {
      // The entry path must mirror the package ext so the class can be loaded by name from the
      // JAR.
      out.putNextEntry(new JarEntry("ext/EchoFactory.class"));
      out.write(Files.readAllBytes(dir.resolve("ext/EchoFactory.class")));
      // A ServiceLoader registration file named after the PostProcessorFactory interface, listing
      // the factory class.
      out.putNextEntry(new JarEntry("META-INF/services/" + PostProcessorFactory.class.getName()));
      out.write("ext.EchoFactory\n".getBytes(StandardCharsets.UTF_8));
    }
    // Read only after try-with-resources has closed the JarOutputStream, since closing is what
    // completes the archive.
    return jar.toByteArray();
  }

  private static ResourceRecord pointer(UUID embedder, UUID space, UUID chunk, float[] q, float scale, AuditInfo audit) {
    // Works on a clone so the caller's q is left as it was for the other pointers built from it.
    float[] v = q.clone();
    for (int i = 0; i < v.length; i++) {
      v[i] *= scale;
    }
    return new ResourceRecord(UUID.randomUUID(), embedder, space, chunk,
        new DenseFloat32Vector(v).truncate(1536), null, audit);
  }

  private static double dot(float[] a, float[] b) {
    // Products are summed in double to limit rounding over the 8 to 12 terms.
    double sum = 0;
    for (int i = 0; i < a.length; i++) {
      sum += (double) a[i] * b[i];
    }
    return sum;
  }

  private static void sql(Connection conn, String sql, Object... args) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) {
        // Arguments are bound in order with setObject, 1-based, so UUIDs and strings go in as they
        // are.
        ps.setObject(i + 1, args[i]);
      }
      ps.executeUpdate();
    }
  }
}
