/*
 * Drives the embedder, space, API key and user routes over plain HTTP, checking status codes,
 * Location headers and JSON bodies against one server shared by the class. start() creates the
 * server once, every request goes through rest() with an explicit key, and ok() asserts the status
 * and parses the body. Each test builds its records, reads and updates them, then deletes them and
 * confirms the deletions with 404 answers.
 */
package com.lanvivio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The space, embedder, API key and user routes over HTTP against the server as Main starts it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RestAccountRoutesTest {
  private static final ObjectMapper JSON = new ObjectMapper();

  private TestServer server;
  private final HttpClient http = HttpClient.newHttpClient();

  @BeforeAll
  void start() throws Exception {
    server = TestServer.start();
  }

  @AfterAll
  void stop() throws Exception {
    server.close();
  }

  /**
   * Every request carries the x-api-key it is given, so a test can switch between the root key and
   * a key it created.
   */
  private HttpResponse<String> rest(String method, String path, String body, String key) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.restBaseUrl() + path))
        .header("Content-Type", "application/json").header("x-api-key", key)
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The response body is attached to a failed status assertion. An empty body, as a 204 has,
   * yields null, so the result of such calls is not read.
   */
  private JsonNode ok(int status, HttpResponse<String> response) throws Exception {
    assertEquals(status, response.statusCode(), response.body());
    return response.body().isEmpty() ? null : JSON.readTree(response.body());
  }

  @Test
  void embedderAndSpaceLifecycle() throws Exception {
    String key = server.rootKey();
    HttpResponse<String> created = rest("POST", "/v1/embedders", "{\"displayName\":\"e\",\"providerType\":\"OPENAI\","
        + "\"endpointUrl\":\"" + server.standInUrl() + "/openai/v1\",\"modelIdentifier\":\"m\",\"dimensionality\":8,"
        + "\"distributionType\":\"DENSE\",\"labels\":{\"via\":\"rest\"}}", key);
    String embedderId = ok(201, created).get("embedderId").asText();
    assertEquals("/v1/embedders/" + embedderId, created.headers().firstValue("Location").orElseThrow());
    assertEquals("m", ok(200, rest("GET", "/v1/embedders/" + embedderId, null, key)).get("modelIdentifier").asText());
    assertEquals(embedderId, ok(200, rest("GET", "/v1/embedders?label.via=rest", null, key)).at("/embedders/0/embedderId").asText());
    assertEquals("e2", ok(200, rest("PUT", "/v1/embedders/" + embedderId, "{\"displayName\":\"e2\"}", key)).get("displayName").asText());

    // The space is created with a reference to the embedder just made, and with the none chunking
    // config given as an empty object.
    HttpResponse<String> space = rest("POST", "/v1/spaces", "{\"name\":\"s\",\"spaceEmbedders\":[{\"embedderId\":\""
        + embedderId + "\"}],\"defaultChunkingConfig\":{\"none\":{}},\"labels\":{\"via\":\"rest\"}}", key);
    String spaceId = ok(201, space).get("spaceId").asText();
    assertEquals("/v1/spaces/" + spaceId, space.headers().firstValue("Location").orElseThrow());
    assertEquals(embedderId, ok(200, rest("GET", "/v1/spaces/" + spaceId, null, key)).at("/spaceEmbedders/0/embedderId").asText());
    assertEquals(spaceId, ok(200, rest("GET", "/v1/spaces?label.via=rest", null, key)).at("/spaces/0/spaceId").asText());
    assertEquals("s2", ok(200, rest("PUT", "/v1/spaces/" + spaceId, "{\"name\":\"s2\"}", key)).get("name").asText());
    // INVALID_ARGUMENT from the service is mapped to 400, NOT_FOUND to 404.
    ok(400, rest("GET", "/v1/spaces?nextToken=garbage", null, key));
    // The space is deleted while the embedder it references still exists; only then is the
    // embedder deleted.
    ok(204, rest("DELETE", "/v1/spaces/" + spaceId, null, key));
    ok(404, rest("GET", "/v1/spaces/" + spaceId, null, key));
    ok(204, rest("DELETE", "/v1/embedders/" + embedderId, null, key));
    ok(404, rest("GET", "/v1/embedders/" + embedderId, null, key));
  }

  @Test
  void apiKeysAreCreatedUsedAndRevokedAndTheirUserIsReadable() throws Exception {
    String root = server.rootKey();
    HttpResponse<String> created = rest("POST", "/v1/apikeys", "{\"labels\":{\"via\":\"rest\"}}", root);
    JsonNode body = ok(201, created);
    String apiKeyId = body.at("/apiKey/apiKeyId").asText();
    // The raw key is returned only in this create response; the later user reads are made with it
    // rather than with the root key.
    String raw = body.get("rawApiKey").asText();
    assertEquals("/v1/apikeys/" + apiKeyId, created.headers().firstValue("Location").orElseThrow());

    String userId = body.at("/apiKey/userId").asText();
    assertEquals("admin@localhost", ok(200, rest("GET", "/v1/users/" + userId, null, raw)).get("email").asText());
    // Reading another user needs READ_USER_ANY: PERMISSION_DENIED is mapped to 403.
    ok(403, rest("GET", "/v1/users/" + UUID.randomUUID(), null, raw));

    // The status is changed with the root key, and from then on the created key must be refused
    // with 401.
    assertEquals("INACTIVE", ok(200, rest("PUT", "/v1/apikeys/" + apiKeyId, "{\"status\":\"INACTIVE\"}", root)).get("status").asText());
    ok(401, rest("GET", "/v1/spaces", null, raw));
    ok(204, rest("DELETE", "/v1/apikeys/" + apiKeyId, null, root));
    // A second delete of the same key answers 404.
    ok(404, rest("DELETE", "/v1/apikeys/" + apiKeyId, null, root));
  }
}
