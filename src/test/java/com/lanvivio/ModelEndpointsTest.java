/*
 * Runs one started server over gRPC and REST through the LLM, reranker and embedder services,
 * ping, extensions and the inference proxy, with a local HTTP provider that accepts only
 * PROVIDER_KEY. start creates both servers once for the PER_CLASS instance, so every test shares
 * them and the rows earlier tests left behind, and stop tears them down. The stub helpers attach
 * the server's root key to each call. The model builders point every model at the provider URL
 * with inline API-key credentials, so ping and proxy calls reach the provider authenticated. Tests
 * use distinct model names because resending an identical create request fails with
 * ALREADY_EXISTS.
 */
package com.lanvivio;

import static com.lanvivio.GrpcTestServer.withApiKey;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.retrieval.postprocess.InMemoryJarClassLoader;
import com.lanvivio.retrieval.postprocess.PostProcessorRegistry;
import com.lanvivio.store.ExtensionRecord;
import com.lanvivio.store.ExtensionRepository;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.ExtensionOuterClass;
import lanvivio.v1.ExtensionServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.Llm;
import lanvivio.v1.Ping;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerOuterClass;
import lanvivio.v1.RerankerServiceGrpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.function.Executable;

/**
 * LLM, reranker and embedder endpoints, ping, extensions and the inference proxy, through the
 * server as Main starts it, against a provider stand-in that wants its own API key.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModelEndpointsTest {
  /**
   * The only key the provider accepts; every model built by llm, reranker and embedder carries it
   * as an inline secret, so the server must present it when it calls the provider.
   */
  private static final String PROVIDER_KEY = "provider-secret";
  /**
   * Shared mapper used only to parse REST response bodies and to convert JSON nodes to maps.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  private TestServer server;
  private HttpServer provider;
  /**
   * Base URL of the provider, built in start from the port the OS assigned; model endpoint paths
   * are appended to it.
   */
  private String providerUrl;
  /**
   * One client reused by every REST call in rest.
   */
  private final HttpClient http = HttpClient.newHttpClient();

  /**
   * PER_CLASS lets this method be non-static and set instance fields; port 0 asks the OS for a
   * free port, which is read back from the bound address.
   */
  @BeforeAll
  void start() throws Exception {
    server = TestServer.start();
    provider = standin.ProviderStandIn.start(0, PROVIDER_KEY);
    providerUrl = "http://127.0.0.1:" + provider.getAddress().getPort();
  }

  @AfterAll
  void stop() throws Exception {
    // Zero delay stops the provider without waiting for exchanges still in progress; the server is
    // closed after it.
    provider.stop(0);
    server.close();
  }

  /**
   * Each helper builds a fresh blocking stub over the shared channel, authenticated with the
   * server's root key, so tests act with full rights.
   */
  private LLMServiceGrpc.LLMServiceBlockingStub llms() {
    return withApiKey(LLMServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
  }

  private RerankerServiceGrpc.RerankerServiceBlockingStub rerankers() {
    return withApiKey(RerankerServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
  }

  private EmbedderServiceGrpc.EmbedderServiceBlockingStub embedders() {
    return withApiKey(EmbedderServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
  }

  private PingServiceGrpc.PingServiceBlockingStub pings() {
    return withApiKey(PingServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
  }

  private ExtensionServiceGrpc.ExtensionServiceBlockingStub extensions() {
    return withApiKey(ExtensionServiceGrpc.newBlockingStub(server.channel()), server.rootKey());
  }

  /**
   * Credentials of kind API_KEY with the secret inline, as opposed to the GCP ADC kind used in the
   * LLM test.
   */
  private static Credentials.EndpointAuthentication apiKey(String secret) {
    return Credentials.EndpointAuthentication.newBuilder()
        .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY)
        .setApiKey(Credentials.ApiKeyAuth.newBuilder().setInlineSecret(secret))
        .build();
  }

  /**
   * Returns the builder rather than a request so a test can add labels, capabilities or other
   * credentials before building; the model name doubles as the display name.
   */
  private Llm.CreateLLMRequest.Builder llm(String model) {
    return Llm.CreateLLMRequest.newBuilder().setDisplayName(model)
        .setProviderType(Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPENAI)
        .setEndpointUrl(providerUrl + "/openai/v1").setModelIdentifier(model)
        .setCredentials(apiKey(PROVIDER_KEY));
  }

  /**
   * TEI reranker rooted at the provider's /tei path; the server appends the API path, which the
   * reranker test expects to be /rerank.
   */
  private RerankerOuterClass.CreateRerankerRequest.Builder reranker(String model) {
    return RerankerOuterClass.CreateRerankerRequest.newBuilder().setDisplayName(model)
        .setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI).setEndpointUrl(providerUrl + "/tei")
        .setModelIdentifier(model).setCredentials(apiKey(PROVIDER_KEY));
  }

  /**
   * Dimensionality 8 is what the ping test later reads back as the vector_dimension metadata.
   */
  private EmbedderOuterClass.CreateEmbedderRequest.Builder embedder(String model) {
    return EmbedderOuterClass.CreateEmbedderRequest.newBuilder().setDisplayName(model)
        .setProviderType(Common.ProviderType.PROVIDER_TYPE_OPENAI).setEndpointUrl(providerUrl + "/openai/v1")
        .setModelIdentifier(model).setDimensionality(8)
        .setDistributionType(EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE)
        .setCredentials(apiKey(PROVIDER_KEY));
  }

  /**
   * Wraps one label in the StringMap type that update requests take for merging or replacing
   * labels.
   */
  private static Common.StringMap labels(String key, String value) {
    return Common.StringMap.newBuilder().putLabels(key, value).build();
  }

  /**
   * Fails unless the call throws StatusRuntimeException with exactly the expected gRPC code; a
   * successful call also fails the assertion.
   */
  private static void assertStatus(Status.Code expected, Executable call) {
    assertEquals(expected, assertThrows(StatusRuntimeException.class, call).getStatus().getCode());
  }

  /**
   * Headers come as alternating name and value pairs, so an odd count runs past the array end; a
   * null body sends none. Content-Type is always JSON, and this overload adds no API key, which
   * lets tests send a request without one.
   */
  private HttpResponse<String> rest(String method, String path, String body, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.restBaseUrl() + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Default overload that authenticates with the root key as x-api-key.
   */
  private HttpResponse<String> rest(String method, String path, String body) throws Exception {
    return rest(method, path, body, "x-api-key", server.rootKey());
  }

  /**
   * Turns a protobuf id into UUID text, the form REST paths and JSON bodies use.
   */
  private static String uuid(ByteString id) {
    return IdGenerator.bytesToUuid(id.toByteArray());
  }

  @Test
  void llmLifecycleInfersCapabilitiesAndKeepsLabels() {
    // Streaming is set false explicitly, while chat and completion are left for the server to
    // infer from the model identifier.
    Llm.CreateLLMRequest request = llm("o1-mini").putLabels("team", "a")
        .setCapabilities(Llm.LLMCapabilities.newBuilder().setSupportsStreaming(false)).build();
    Llm.CreateLLMResponse created = llms().createLLM(request);
    Llm.LLM llm = created.getLlm();
    // The inferred chat support is true and completion false, while the explicit streaming false
    // is kept rather than overwritten.
    assertTrue(llm.getCapabilities().getSupportsChat());
    assertFalse(llm.getCapabilities().getSupportsCompletion());
    assertFalse(llm.getCapabilities().getSupportsStreaming());
    // One LLM_CAPABILITY_INFERRED status per capability the server filled in; this request expects
    // five.
    assertEquals(5, created.getStatusesList().stream()
        .filter(s -> s.getCode() == Common.LanviVioStatusCode.LLM_CAPABILITY_INFERRED).count());
    assertEquals("/chat/completions", llm.getApiPath());
    assertEquals("o1-mini", llms().getLLM(Llm.GetLLMRequest.newBuilder().setLlmId(llm.getLlmId()).build())
        .getModelIdentifier());
    // The same built request sent twice is rejected, so the first create cannot be repeated by
    // accident.
    assertStatus(Status.Code.ALREADY_EXISTS, () -> llms().createLLM(request));

    // Selecting team=a yields only this LLM; other tests' LLMs carry no team label, and team=b
    // matches none.
    assertEquals(List.of(llm.getLlmId()), llms().listLLMs(Llm.ListLLMsRequest.newBuilder()
        .putLabelSelectors("team", "a").build()).getLlmsList().stream().map(Llm.LLM::getLlmId).toList());
    assertEquals(0, llms().listLLMs(Llm.ListLLMsRequest.newBuilder()
        .putLabelSelectors("team", "b").build()).getLlmsCount());
    // The stored LLM has no max_context_length; an update that leaves it out keeps it unset.
    Llm.LLM merged = llms().updateLLM(Llm.UpdateLLMRequest.newBuilder().setLlmId(llm.getLlmId())
        .setMergeLabels(labels("env", "x")).build());
    // Merging adds env to the existing team label.
    assertEquals(Map.of("team", "a", "env", "x"), merged.getLabelsMap());
    assertFalse(merged.hasMaxContextLength());
    // Replacing drops both earlier labels, leaving only the new one.
    assertEquals(Map.of("only", "y"), llms().updateLLM(Llm.UpdateLLMRequest.newBuilder()
        .setLlmId(llm.getLlmId()).setReplaceLabels(labels("only", "y")).build()).getLabelsMap());

    // Overrides the builder's API-key credentials with GCP ADC to show that kind is stored and
    // returned unchanged.
    Llm.LLM adc = llms().createLLM(llm("gpt-4o").setCredentials(Credentials.EndpointAuthentication.newBuilder()
        .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_GCP_ADC)
        .setGcpAdc(Credentials.GcpAdcAuth.newBuilder().addScopes("https://www.googleapis.com/auth/cloud-platform")))
        .build()).getLlm();
    assertEquals(Credentials.CredentialKind.CREDENTIAL_KIND_GCP_ADC, adc.getCredentials().getKind());

    // After delete, a get on the same id reports NOT_FOUND.
    llms().deleteLLM(Llm.DeleteLLMRequest.newBuilder().setLlmId(llm.getLlmId()).build());
    assertStatus(Status.Code.NOT_FOUND,
        () -> llms().getLLM(Llm.GetLLMRequest.newBuilder().setLlmId(llm.getLlmId()).build()));
  }

  @Test
  void rerankersAndEmbeddersFollowTheSameLifecycle() {
    RerankerOuterClass.CreateRerankerRequest request = reranker("bge-reranker").putLabels("team", "a").build();
    RerankerOuterClass.Reranker reranker = rerankers().createReranker(request);
    // Without an explicit path the reranker gets the /rerank API path.
    assertEquals("/rerank", reranker.getApiPath());
    // A percent-encoded endpoint URL comes back byte for byte, not decoded to a space.
    assertEquals(providerUrl + "/tei%20v2", rerankers().createReranker(reranker("encoded")
        .setEndpointUrl(providerUrl + "/tei%20v2").build()).getEndpointUrl());
    assertStatus(Status.Code.ALREADY_EXISTS, () -> rerankers().createReranker(request));
    // Count is 1 because the encoded reranker carries no labels.
    assertEquals(1, rerankers().listRerankers(RerankerOuterClass.ListRerankersRequest.newBuilder()
        .putLabelSelectors("team", "a").build()).getRerankersCount());
    // Merge for rerankers behaves as for LLMs, keeping team and adding env.
    assertEquals(Map.of("team", "a", "env", "x"), rerankers().updateReranker(
        RerankerOuterClass.UpdateRerankerRequest.newBuilder().setRerankerId(reranker.getRerankerId())
            .setMergeLabels(labels("env", "x")).build()).getLabelsMap());
    rerankers().deleteReranker(RerankerOuterClass.DeleteRerankerRequest.newBuilder()
        .setRerankerId(reranker.getRerankerId()).build());
    assertStatus(Status.Code.NOT_FOUND, () -> rerankers().getReranker(
        RerankerOuterClass.GetRerankerRequest.newBuilder().setRerankerId(reranker.getRerankerId()).build()));

    // The embedder repeats create, list by label, replace labels and delete.
    EmbedderOuterClass.Embedder embedder = embedders().createEmbedder(embedder("text-embedding-3-small")
        .putLabels("team", "a").build());
    assertEquals(List.of(embedder.getEmbedderId()), embedders().listEmbedders(
        EmbedderOuterClass.ListEmbeddersRequest.newBuilder().putLabelSelectors("team", "a").build())
        .getEmbeddersList().stream().map(EmbedderOuterClass.Embedder::getEmbedderId).toList());
    assertEquals(Map.of("only", "y"), embedders().updateEmbedder(EmbedderOuterClass.UpdateEmbedderRequest
        .newBuilder().setEmbedderId(embedder.getEmbedderId()).setReplaceLabels(labels("only", "y")).build())
        .getLabelsMap());
    embedders().deleteEmbedder(EmbedderOuterClass.DeleteEmbedderRequest.newBuilder()
        .setEmbedderId(embedder.getEmbedderId()).build());
  }

  @Test
  void restRoutesReachTheLlmAndRerankerServices() throws Exception {
    // JSON fragment with protobuf camelCase field names, shared by both REST creates.
    String credentials = "\"credentials\":{\"kind\":\"CREDENTIAL_KIND_API_KEY\",\"apiKey\":{\"inlineSecret\":\""
        + PROVIDER_KEY + "\"}}";
    // providerType uses the short name OPENAI, not the full enum constant the gRPC tests use.
    HttpResponse<String> created = rest("POST", "/v1/llms", "{\"displayName\":\"rest\",\"providerType\":\"OPENAI\","
        + "\"endpointUrl\":\"" + providerUrl + "/openai/v1\",\"modelIdentifier\":\"gpt-4o-mini\","
        + "\"labels\":{\"via\":\"rest\"}," + credentials + "}");
    // The body is the failure message, so a rejected create shows the server's error.
    assertEquals(201, created.statusCode(), created.body());
    // The LLM create response nests the model under llm, unlike the reranker response, which is
    // the reranker itself.
    String llmId = JSON.readTree(created.body()).at("/llm/llmId").asText();
    // A 201 carries a Location header pointing at the new resource.
    assertEquals("/v1/llms/" + llmId, created.headers().firstValue("Location").orElseThrow());
    assertEquals("rest", JSON.readTree(rest("GET", "/v1/llms/" + llmId, null).body()).get("displayName").asText());
    // The query parameter label.via=rest acts as the label selector used over gRPC.
    assertEquals(llmId, JSON.readTree(rest("GET", "/v1/llms?label.via=rest", null).body()).at("/llms/0/llmId").asText());
    JsonNode updated = JSON.readTree(rest("PUT", "/v1/llms/" + llmId, "{\"mergeLabels\":{\"env\":\"x\"}}").body());
    assertEquals("x", updated.at("/labels/env").asText());
    // Delete answers 204 with no body, and a later get answers 404.
    assertEquals(204, rest("DELETE", "/v1/llms/" + llmId, null).statusCode());
    assertEquals(404, rest("GET", "/v1/llms/" + llmId, null).statusCode());

    HttpResponse<String> reranker = rest("POST", "/v1/rerankers", "{\"displayName\":\"rest\",\"providerType\":\"TEI\","
        + "\"endpointUrl\":\"" + providerUrl + "/tei\",\"modelIdentifier\":\"bge\",\"labels\":{\"via\":\"rest\"},"
        + credentials + "}");
    assertEquals(201, reranker.statusCode(), reranker.body());
    // The reranker id sits at the top level of the create response.
    String rerankerId = JSON.readTree(reranker.body()).get("rerankerId").asText();
    assertEquals(rerankerId, JSON.readTree(rest("GET", "/v1/rerankers?label.via=rest", null).body())
        .at("/rerankers/0/rerankerId").asText());
    // Labels are converted to a Map so the whole set can be compared, proving replace dropped via.
    assertEquals(Map.of("only", "y"), JSON.convertValue(JSON.readTree(rest("PUT", "/v1/rerankers/" + rerankerId,
        "{\"replaceLabels\":{\"only\":\"y\"}}").body()).get("labels"), Map.class));
    assertEquals(204, rest("DELETE", "/v1/rerankers/" + rerankerId, null).statusCode());
  }

  @Test
  void pingProbesEachTargetKindOverGrpcAndRest() throws Exception {
    ByteString embedderId = embedders().createEmbedder(embedder("ping-embedder").build()).getEmbedderId();
    ByteString rerankerId = rerankers().createReranker(reranker("ping-reranker").build()).getRerankerId();
    ByteString llmId = llms().createLLM(llm("ping-llm").build()).getLlm().getLlmId();
    // Each target kind is pinged by id alone, so the server resolves the kind itself.
    for (ByteString id : List.of(embedderId, rerankerId, llmId)) {
      // The client clock is truncated to milliseconds and converted, so 1500 ms gives
      // 1,500,000,000 ns; the server's nanosecond receive time must be no earlier.
      long before = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
      Ping.PingResult result = pings().pingOnce(Ping.PingOnceRequest.newBuilder().setTargetId(id).build());
      assertTrue(result.getOk(), result.toString());
      assertTrue(result.getTiming().getServerReceivedTimeUnixNanos() >= before, result.toString());
      assertEquals(200, result.getHttpStatus());
    }
    // Embedder pings report the stored dimensionality as text metadata.
    assertEquals("8", pings().pingOnce(Ping.PingOnceRequest.newBuilder().setTargetId(embedderId).build())
        .getMetadataOrThrow("vector_dimension"));
    // The assertions expect the provider to answer this model with HTTP 500, which ping reports as
    // ok false with the status, not as a gRPC error.
    ByteString failingLlm = llms().createLLM(llm("error-500").build()).getLlm().getLlmId();
    Ping.PingResult failed = pings().pingOnce(Ping.PingOnceRequest.newBuilder().setTargetId(failingLlm).build());
    assertFalse(failed.getOk());
    assertEquals(500, failed.getHttpStatus());
    // A random UUID matches no stored row.
    ByteString unknown = IdGenerator.toProtoId(UUID.randomUUID());
    assertStatus(Status.Code.NOT_FOUND,
        () -> pings().pingOnce(Ping.PingOnceRequest.newBuilder().setTargetId(unknown).build()));
    // A hint naming the LLM kind for a reranker id is rejected as INVALID_ARGUMENT rather than
    // probing the wrong kind.
    assertStatus(Status.Code.INVALID_ARGUMENT, () -> pings().pingOnce(Ping.PingOnceRequest.newBuilder()
        .setTargetId(rerankerId).setTargetTypeHint(Ping.TargetType.TARGET_TYPE_LLM).build()));

    // The bidirectional ping collects every server message; done completes on close or fails on
    // error.
    List<Ping.PingServerMessage> messages = new ArrayList<>();
    CompletableFuture<Void> done = new CompletableFuture<>();
    StreamObserver<Ping.PingClientMessage> requests = withApiKey(PingServiceGrpc.newStub(server.channel()),
        server.rootKey()).ping(new StreamObserver<>() {
          @Override
          public void onNext(Ping.PingServerMessage message) {
            messages.add(message);
          }

          @Override
          public void onError(Throwable t) {
            done.completeExceptionally(t);
          }

          @Override
          public void onCompleted() {
            done.complete(null);
          }
        });
    // Asks for three probes at 1 ms apart with up to four in flight.
    requests.onNext(Ping.PingClientMessage.newBuilder().setConfig(Ping.PingConfig.newBuilder()
        .setTargetId(rerankerId).setCount(3).setIntervalMs(1).setMaxInFlight(4)).build());
    // The client half-closes right after the config; the server still sends all probes before
    // completing.
    requests.onCompleted();
    // Bounded wait so a stream that never closes fails the test instead of hanging it.
    done.get(30, TimeUnit.SECONDS);
    // The first message is a notice that the concurrency was lowered.
    assertEquals("CONCURRENCY_CLAMPED", messages.getFirst().getNotice().getCode());
    assertEquals(3, messages.stream().filter(Ping.PingServerMessage::hasResult).count());
    Ping.PingSummary summary = messages.getLast().getSummary();
    assertEquals(3, summary.getRequests());
    assertEquals(3, summary.getOk());
    // The summary reports the limit actually applied, 1 instead of the requested 4.
    assertEquals("1", summary.getAppliedLimitsOrThrow("max_in_flight"));

    // REST takes the target id as UUID text.
    HttpResponse<String> once = rest("POST", "/v1/ping:once", "{\"targetId\":\"" + uuid(llmId) + "\"}");
    assertTrue(JSON.readTree(once.body()).get("ok").asBoolean(), once.body());
    assertEquals(404, rest("POST", "/v1/ping:once", "{\"targetId\":\"" + uuid(unknown) + "\"}").statusCode());
    String stream = "{\"targetId\":\"" + uuid(embedderId) + "\",\"count\":2,\"intervalMs\":1}";
    // Without an SSE Accept header the stream is one JSON object per line: two results plus the
    // summary gives three lines.
    List<String> lines = rest("POST", "/v1/ping:stream", stream).body().lines().toList();
    assertEquals(3, lines.size());
    assertEquals(2, JSON.readTree(lines.getLast()).at("/summary/ok").asInt());
    // With Accept text/event-stream the same stream becomes item events and a final close event.
    String sse = rest("POST", "/v1/ping:stream", stream, "x-api-key", server.rootKey(),
        "Accept", "text/event-stream").body();
    assertTrue(sse.startsWith("event: item\ndata: {\"result\""), sse);
    assertTrue(sse.endsWith("event: close\ndata: {\"type\":\"completed\"}\n\n"), sse);
  }

  @Test
  void proxyForwardsWithTheStoredCredentialsAfterItsChecks() throws Exception {
    String llmId = uuid(llms().createLLM(llm("proxied").build()).getLlm().getLlmId());
    String path = "/v1/proxy/llms/" + llmId + "/chat/completions";
    String chat = "{\"model\":\"proxied\",\"messages\":[{\"role\":\"user\",\"content\":\"Proxy says hello.\"}]}";
    // The stand-in answers 401 unless it gets its own key, so the caller's Authorization is replaced.
    HttpResponse<String> forwarded = rest("POST", path, chat,
        "x-api-key", server.rootKey(), "Authorization", "Bearer " + server.rootKey());
    assertEquals(200, forwarded.statusCode(), forwarded.body());
    // The provider's answer echoes the user message.
    assertEquals("Proxy says hello.", JSON.readTree(forwarded.body()).at("/choices/0/message/content").asText());

    // Only an Accept header is passed, so no API key is sent and the proxy answers 401 before
    // forwarding.
    assertEquals(401, rest("POST", path, chat, "Accept", "application/json").statusCode());
    // A key the server does not know is rejected the same way.
    assertEquals(401, rest("POST", path, chat, "x-api-key", "lv-not-a-key").statusCode());
    // An LLM id on the embedder route is not found, since ids are looked up per kind.
    assertEquals(404, rest("POST", "/v1/proxy/embedders/" + llmId + "/embeddings", chat).statusCode());
    String embedderId = uuid(embedders().createEmbedder(embedder("proxied-embedder").build()).getEmbedderId());
    // Two inputs must yield two embedding entries.
    HttpResponse<String> embedded = rest("POST", "/v1/proxy/embedders/" + embedderId + "/embeddings",
        "{\"model\":\"proxied-embedder\",\"input\":[\"one\",\"two\"],\"dimensions\":4}");
    assertEquals(2, JSON.readTree(embedded.body()).get("data").size(), embedded.body());
  }

  /** A JAR holding one post-processor factory, registered for ServiceLoader. */
  private static byte[] postProcessorJar(String className) throws Exception {
    // Source and class file go into a fresh temp directory.
    Path dir = Files.createTempDirectory("extension");
    Path source = dir.resolve(className + ".java");
    // The factory returns a lambda, so the source treats PostProcessor as a two-argument
    // functional interface.
    Files.writeString(source, "public class " + className
        + " implements com.lanvivio.retrieval.postprocess.PostProcessorFactory {\n"
        + "  public com.lanvivio.retrieval.postprocess.PostProcessor create() {\n"
        + "    return (ctx, config) -> { };\n  }\n}\n");
    // Compiling against the test classpath resolves the project's interfaces; a return of 0 means
    // success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-classpath", java.lang.System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes)) {
      // The class has no package, so its entry sits at the jar root.
      jar.putNextEntry(new JarEntry(className + ".class"));
      jar.write(Files.readAllBytes(dir.resolve(className + ".class")));
      // The services file names the class, so ServiceLoader finds it as a PostProcessorFactory.
      jar.putNextEntry(new JarEntry("META-INF/services/com.lanvivio.retrieval.postprocess.PostProcessorFactory"));
      jar.write((className + "\n").getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  @Test
  void extensionsAreStoredListedDownloadedAndDeleted() throws Exception {
    byte[] jar = postProcessorJar("NoOpProcessorFactory");
    // The builder is reused, and every setter changes it in place, so later builds keep earlier
    // fields unless overwritten or cleared.
    ExtensionOuterClass.CreateExtensionRequest.Builder request = ExtensionOuterClass.CreateExtensionRequest
        .newBuilder().setExtensionType("JAVA_PROCESSOR").setPluginContent(ByteString.copyFrom(jar));
    ExtensionOuterClass.Extension first = extensions().createExtension(
        request.setDisplayName("first").setFilename("first.jar").build());
    ExtensionOuterClass.Extension second = extensions().createExtension(
        request.setDisplayName("second").setFilename("second.jar").build());
    assertEquals("application/java-archive", first.getMediaType());
    // File size equals the byte length of the uploaded jar.
    assertEquals(jar.length, first.getFileSize());
    assertEquals("first", extensions().getExtension(ExtensionOuterClass.GetExtensionRequest.newBuilder()
        .setExtensionId(first.getExtensionId()).build()).getDisplayName());
    // Reusing the first extension's id is rejected even though the other fields now say second.
    assertStatus(Status.Code.ALREADY_EXISTS, () -> extensions().createExtension(
        request.setExtensionId(first.getExtensionId()).build()));
    // Goes to the database directly to check that upsert on an existing id updates the row,
    // returning one affected row.
    try (var connection = server.dataSource().getConnection()) {
      UUID firstId = IdGenerator.parseId(first.getExtensionId()).getValue();
      ExtensionRecord stored = ExtensionRepository.findById(connection, firstId).getValue().orElseThrow();
      assertEquals(1, ExtensionRepository.upsert(connection, new ExtensionRecord(firstId, "renamed",
          stored.description(), stored.extensionType(), stored.filename(), stored.mediaType(), stored.fileSize(),
          stored.fileHash(), stored.content(), stored.status(), stored.ownerId(), stored.audit())).getValue());
      assertEquals("renamed", ExtensionRepository.findById(connection, firstId).getValue().orElseThrow().displayName());
    }
    // The id must be cleared, or the id conflict would decide the result before the unsupported
    // PYTHON type is checked.
    assertStatus(Status.Code.INVALID_ARGUMENT, () -> extensions().createExtension(
        request.clearExtensionId().setExtensionType("PYTHON").build()));

    // Only the two extensions created above exist, so pages of one return each once and the token
    // moves to the other.
    ExtensionOuterClass.ListExtensionsResponse page = extensions().listExtensions(
        ExtensionOuterClass.ListExtensionsRequest.newBuilder().setMaxResults(1).build());
    assertEquals(1, page.getExtensionsCount());
    ExtensionOuterClass.ListExtensionsResponse rest = extensions().listExtensions(
        ExtensionOuterClass.ListExtensionsRequest.newBuilder().setMaxResults(1).setNextToken(page.getNextToken()).build());
    assertEquals(1, rest.getExtensionsCount());
    assertNotEquals(page.getExtensions(0).getExtensionId(), rest.getExtensions(0).getExtensionId());
    // The name filter matches only the second extension.
    assertEquals(List.of(second.getExtensionId()), extensions().listExtensions(ExtensionOuterClass
        .ListExtensionsRequest.newBuilder().setNameFilter("second").build()).getExtensionsList().stream()
        .map(ExtensionOuterClass.Extension::getExtensionId).toList());

    ExtensionOuterClass.DownloadExtensionResponse download = extensions().downloadExtension(
        ExtensionOuterClass.DownloadExtensionRequest.newBuilder().setExtensionId(first.getExtensionId()).build());
    // Downloaded bytes and hash match what was stored.
    assertArrayEquals(jar, download.getPluginContent().toByteArray());
    assertEquals(first.getFileHash(), download.getFileHash());
    // Loads the downloaded jar in memory with the test class loader as parent, so the factory
    // interface resolves and the registry can create the processor.
    try (InMemoryJarClassLoader loader = new InMemoryJarClassLoader(download.getPluginContent().toByteArray(),
        getClass().getClassLoader())) {
      assertTrue(new PostProcessorRegistry(loader).createProcessor("NoOpProcessorFactory").isOk());
    }

    // After delete the extension cannot be downloaded.
    extensions().deleteExtension(ExtensionOuterClass.DeleteExtensionRequest.newBuilder()
        .setExtensionId(first.getExtensionId()).build());
    assertStatus(Status.Code.NOT_FOUND, () -> extensions().downloadExtension(ExtensionOuterClass
        .DownloadExtensionRequest.newBuilder().setExtensionId(first.getExtensionId()).build()));
  }
}
