/*
 * Exercises the Space, User, ApiKey and Embedder gRPC services over one in-process server and one
 * test database shared by every test. The system is initialized once in start(), and the root key
 * it returns authenticates the stubs that the helper methods build. Because state persists between
 * tests that may run in any order, each test creates the spaces, embedders and keys it checks
 * instead of relying on another test's. A second user, written straight through the data layer,
 * shows that ownership and not just authentication decides access.
 */
package com.lanvivio;

import static com.lanvivio.GrpcTestServer.withApiKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.auth.FipsInitializer;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.store.ApiKeyBatchUpdater;
import com.lanvivio.store.UserDao;
import com.lanvivio.store.UserRecord;
import com.google.protobuf.ByteString;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.Apikey;
import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.sql.Connection;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.function.Executable;

/** Space, User, ApiKey and Embedder services through in-process stubs bound as Main binds them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AccountServicesTest {
  /**
   * One pool for the whole class, closed in stop() only after the server that uses it.
   */
  private HikariDataSource dataSource;
  private GrpcTestServer server;
  /**
   * The first InitializeSystem reply; tests use its user id as the root user's id.
   */
  private UserOuterClass.InitializeSystemResponse initialized;
  private String rootKey;

  @BeforeAll
  void start() throws Exception {
    FipsInitializer.initialize();
    dataSource = TestDatabase.create();
    server = GrpcTestServer.start(dataSource);
    // InitializeSystem is called with no key; it creates the root user and the key that every
    // other call here needs.
    initialized = UserServiceGrpc.newBlockingStub(server.channel())
        .initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance());
    rootKey = initialized.getRootApiKey();
  }

  @AfterAll
  void stop() {
    server.close();
    dataSource.close();
  }

  /**
   * Each helper builds a new stub on the shared channel with the given key attached, so one test
   * can mix the root key and other keys freely.
   */
  private UserServiceGrpc.UserServiceBlockingStub users(String key) {
    return withApiKey(UserServiceGrpc.newBlockingStub(server.channel()), key);
  }

  private SpaceServiceGrpc.SpaceServiceBlockingStub spaces(String key) {
    return withApiKey(SpaceServiceGrpc.newBlockingStub(server.channel()), key);
  }

  private EmbedderServiceGrpc.EmbedderServiceBlockingStub embedders(String key) {
    return withApiKey(EmbedderServiceGrpc.newBlockingStub(server.channel()), key);
  }

  private ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeys(String key) {
    return withApiKey(ApiKeyServiceGrpc.newBlockingStub(server.channel()), key);
  }

  /**
   * Fails unless the call throws a StatusRuntimeException with exactly this code; the full status
   * text is the failure message, so an unexpected code shows its description.
   */
  private static void assertStatus(Status.Code code, Executable call) {
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class, call);
    assertEquals(code, e.getStatus().getCode(), e.getStatus().toString());
  }

  /**
   * Builds a dense TEI embedder with 8 dimensions and no api path set, which spaceWithEmbedder
   * then reads back with the service-supplied path.
   */
  private EmbedderOuterClass.Embedder createEmbedder(String key) {
    return embedders(key).createEmbedder(EmbedderOuterClass.CreateEmbedderRequest.newBuilder()
        .setDisplayName("tei")
        .setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI)
        .setEndpointUrl("http://127.0.0.1:1")
        .setModelIdentifier("model")
        .setDimensionality(8)
        .setDistributionType(EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE)
        .build());
  }

  /** A second user with its own key, made the way InitializeSystem makes the first. */
  private String secondUserKey() throws Exception {
    // The user row and its key are written through one connection with the same fresh user id,
    // which also forms the email, so repeated calls never collide.
    UUID userId = UUID.randomUUID();
    try (Connection connection = dataSource.getConnection()) {
      Instant now = Instant.now();
      UserDao.upsertUser(connection, new UserRecord(userId, null, userId + "@example.com", null, now, now));
      return ApiKeyServiceImpl.createKey(connection, UUID.randomUUID(), userId, Map.of(), null, userId)
          .getValue().rawKey();
    }
  }

  @Test
  void initializeSystemGivesAKeyThatAuthenticatesOnce() {
    // The database is new, so the call in start() was the first initialization.
    assertFalse(initialized.getAlreadyInitialized());
    assertTrue(initialized.getRootApiKey().startsWith(ApiKeyServiceImpl.KEY_PREFIX));

    UserOuterClass.User me = users(rootKey).getUser(UserOuterClass.GetUserRequest.getDefaultInstance());
    assertEquals(initialized.getUserId(), me.getUserId());
    assertEquals(UserServiceImpl.ADMIN_EMAIL, me.getEmail());

    // A second InitializeSystem reports the system as already set up and hands out no new key.
    UserOuterClass.InitializeSystemResponse again = UserServiceGrpc.newBlockingStub(server.channel())
        .initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance());
    assertTrue(again.getAlreadyInitialized());
    assertTrue(again.getRootApiKey().isEmpty());

    // Both a missing key and the root key with one extra character are rejected as
    // unauthenticated, not as permission errors.
    assertStatus(Status.Code.UNAUTHENTICATED,
        () -> UserServiceGrpc.newBlockingStub(server.channel()).getUser(UserOuterClass.GetUserRequest.getDefaultInstance()));
    assertStatus(Status.Code.UNAUTHENTICATED,
        () -> users(rootKey + "x").getUser(UserOuterClass.GetUserRequest.getDefaultInstance()));
  }

  @Test
  void spaceWithEmbedderIsCreatedListedAndDeleted() {
    EmbedderOuterClass.Embedder embedder = createEmbedder(rootKey);
    EmbedderOuterClass.Embedder read = embedders(rootKey).getEmbedder(
        EmbedderOuterClass.GetEmbedderRequest.newBuilder().setEmbedderId(embedder.getEmbedderId()).build());
    // No api path was set at creation, so /embed here was filled in by the service.
    assertEquals("/embed", read.getApiPath());
    assertEquals(8, read.getDimensionality());
    // Other tests may also have made TEI embedders, so this only checks that the new one is among
    // those listed.
    assertTrue(embedders(rootKey).listEmbedders(EmbedderOuterClass.ListEmbeddersRequest.newBuilder()
            .setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI).build())
        .getEmbeddersList().stream().anyMatch(e -> e.getEmbedderId().equals(embedder.getEmbedderId())));

    // The request sets no owner id, so the owner is taken from the calling key, as the assertion
    // below checks.
    SpaceOuterClass.Space space = spaces(rootKey).createSpace(SpaceOuterClass.CreateSpaceRequest.newBuilder()
        .setName("notes")
        .putLabels("team", "a")
        .addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
            .setEmbedderId(embedder.getEmbedderId()).setDefaultRetrievalWeight(0.5))
        .setDefaultChunkingConfig(Common.ChunkingConfig.newBuilder()
            .setSentence(Common.ChunkingConfig.SentenceChunking.newBuilder().setMaxChunkSize(200)))
        .build());
    assertEquals(initialized.getUserId(), space.getOwnerId());
    ByteString spaceId = space.getSpaceId();
    SpaceOuterClass.GetSpaceRequest get = SpaceOuterClass.GetSpaceRequest.newBuilder().setSpaceId(spaceId).build();
    SpaceOuterClass.Space loaded = spaces(rootKey).getSpace(get);
    assertEquals(embedder.getEmbedderId(), loaded.getSpaceEmbedders(0).getEmbedderId());
    assertEquals(0.5, loaded.getSpaceEmbedders(0).getDefaultRetrievalWeight());
    assertEquals(200, loaded.getDefaultChunkingConfig().getSentence().getMaxChunkSize());

    // Exactly one match relies on no other test labelling a space team=a.
    SpaceOuterClass.ListSpacesResponse listed = spaces(rootKey).listSpaces(
        SpaceOuterClass.ListSpacesRequest.newBuilder().putLabelSelectors("team", "a").build());
    assertEquals(1, listed.getSpacesCount());
    assertEquals(spaceId, listed.getSpaces(0).getSpaceId());

    EmbedderOuterClass.DeleteEmbedderRequest deleteEmbedder = EmbedderOuterClass.DeleteEmbedderRequest.newBuilder()
        .setEmbedderId(embedder.getEmbedderId()).build();
    // While the space still refers to the embedder, deleting the embedder fails the precondition;
    // deleting the space first is what lets the final embedder delete succeed.
    assertStatus(Status.Code.FAILED_PRECONDITION, () -> embedders(rootKey).deleteEmbedder(deleteEmbedder));

    spaces(rootKey).deleteSpace(SpaceOuterClass.DeleteSpaceRequest.newBuilder().setSpaceId(spaceId).build());
    // Once deleted, the space is NOT_FOUND by the same request that read it before.
    assertStatus(Status.Code.NOT_FOUND, () -> spaces(rootKey).getSpace(get));
    embedders(rootKey).deleteEmbedder(deleteEmbedder);
  }

  @Test
  void apiKeyIsCreatedUsedAndRevoked() throws Exception {
    // A key made with the root key belongs to the root user, as the getUser call below confirms.
    Apikey.CreateApiKeyResponse created = apiKeys(rootKey).createApiKey(
        Apikey.CreateApiKeyRequest.newBuilder().putLabels("ci", "yes").build());
    String key = created.getRawApiKey();
    assertTrue(key.startsWith(created.getApiKeyMetadata().getKeyPrefix()));
    assertEquals(Apikey.ApiKeyStatus.ACTIVE, created.getApiKeyMetadata().getStatus());

    assertEquals(initialized.getUserId(),
        users(key).getUser(UserOuterClass.GetUserRequest.getDefaultInstance()).getUserId());
    // Last-used times are written in batches; flushing writes them now, so the row can be checked
    // straight after the call.
    server.flushLastUsed();
    // The proto id is parsed back to the row's UUID so the key can be read directly from the
    // database.
    UUID apiKeyId = IdGenerator.parseId(created.getApiKeyMetadata().getApiKeyId()).getValue();
    try (Connection connection = dataSource.getConnection()) {
      assertNotNull(ApiKeyBatchUpdater.findById(connection, apiKeyId).getValue().orElseThrow().lastUsedAt());
    }

    // Setting INACTIVE keeps the labels given at creation, and from then on the key no longer
    // authenticates.
    Apikey.ApiKey revoked = apiKeys(rootKey).updateApiKey(Apikey.UpdateApiKeyRequest.newBuilder()
        .setApiKeyId(created.getApiKeyMetadata().getApiKeyId())
        .setStatus(Apikey.ApiKeyStatus.INACTIVE)
        .build());
    assertEquals(Apikey.ApiKeyStatus.INACTIVE, revoked.getStatus());
    assertEquals(Map.of("ci", "yes"), revoked.getLabelsMap());
    assertStatus(Status.Code.UNAUTHENTICATED,
        () -> users(key).getUser(UserOuterClass.GetUserRequest.getDefaultInstance()));

    Apikey.DeleteApiKeyRequest delete = Apikey.DeleteApiKeyRequest.newBuilder()
        .setApiKeyId(created.getApiKeyMetadata().getApiKeyId()).build();
    // The first delete succeeds; repeating it finds no key, so the second delete is NOT_FOUND
    // rather than a silent success.
    apiKeys(rootKey).deleteApiKey(delete);
    assertStatus(Status.Code.NOT_FOUND, () -> apiKeys(rootKey).deleteApiKey(delete));
  }

  @Test
  void unknownIdsAndOtherUsersResourcesAreRefused() throws Exception {
    // A random UUID in proto id form is well formed but matches no row, so each lookup below is
    // NOT_FOUND rather than INVALID_ARGUMENT.
    ByteString unknown = IdGenerator.toProtoId(UUID.randomUUID());
    assertStatus(Status.Code.NOT_FOUND, () -> spaces(rootKey).getSpace(
        SpaceOuterClass.GetSpaceRequest.newBuilder().setSpaceId(unknown).build()));
    assertStatus(Status.Code.NOT_FOUND, () -> embedders(rootKey).getEmbedder(
        EmbedderOuterClass.GetEmbedderRequest.newBuilder().setEmbedderId(unknown).build()));
    assertStatus(Status.Code.NOT_FOUND, () -> apiKeys(rootKey).updateApiKey(
        Apikey.UpdateApiKeyRequest.newBuilder().setApiKeyId(unknown).build()));
    // An unknown embedder id named inside a create request is also reported as NOT_FOUND.
    assertStatus(Status.Code.NOT_FOUND, () -> spaces(rootKey).createSpace(
        SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("x")
            .addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder().setEmbedderId(unknown))
            .build()));
    // Five bytes are not a valid id, which is an argument error, unlike a well-formed unknown id.
    assertStatus(Status.Code.INVALID_ARGUMENT, () -> spaces(rootKey).getSpace(
        SpaceOuterClass.GetSpaceRequest.newBuilder().setSpaceId(ByteString.copyFromUtf8("short")).build()));

    // Ownership decides where no permission exists.
    String otherKey = secondUserKey();
    EmbedderOuterClass.Embedder embedder = createEmbedder(rootKey);
    // The root user makes one private and one public-read space for the access checks below.
    SpaceOuterClass.Space privateSpace = spaces(rootKey).createSpace(
        SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("private").build());
    SpaceOuterClass.Space publicSpace = spaces(rootKey).createSpace(
        SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("public").setPublicRead(true).build());
    // The other user cannot read the private space but can read the public-read one; public read
    // does not extend to deleting it.
    assertStatus(Status.Code.PERMISSION_DENIED, () -> spaces(otherKey).getSpace(
        SpaceOuterClass.GetSpaceRequest.newBuilder().setSpaceId(privateSpace.getSpaceId()).build()));
    assertEquals(publicSpace.getSpaceId(), spaces(otherKey).getSpace(
        SpaceOuterClass.GetSpaceRequest.newBuilder().setSpaceId(publicSpace.getSpaceId()).build()).getSpaceId());
    assertStatus(Status.Code.PERMISSION_DENIED, () -> spaces(otherKey).deleteSpace(
        SpaceOuterClass.DeleteSpaceRequest.newBuilder().setSpaceId(publicSpace.getSpaceId()).build()));
    // Of the root user's spaces the other user lists only the public one; the private space made
    // above stays hidden.
    assertEquals(1, spaces(otherKey).listSpaces(SpaceOuterClass.ListSpacesRequest.getDefaultInstance())
        .getSpacesList().stream().filter(s -> s.getOwnerId().equals(initialized.getUserId())).count());
    assertStatus(Status.Code.PERMISSION_DENIED, () -> embedders(otherKey).deleteEmbedder(
        EmbedderOuterClass.DeleteEmbedderRequest.newBuilder().setEmbedderId(embedder.getEmbedderId()).build()));
    // Naming the id of another user's embedder in a create request is refused, as are creating a
    // space for the root user and reading the root user.
    assertStatus(Status.Code.PERMISSION_DENIED, () -> embedders(otherKey).createEmbedder(
        EmbedderOuterClass.CreateEmbedderRequest.newBuilder().setEmbedderId(embedder.getEmbedderId())
            .setDisplayName("theirs").setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI)
            .setEndpointUrl("http://127.0.0.1:1").setModelIdentifier("model").build()));
    assertStatus(Status.Code.PERMISSION_DENIED, () -> spaces(otherKey).createSpace(
        SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("theirs").setOwnerId(initialized.getUserId()).build()));
    assertStatus(Status.Code.PERMISSION_DENIED, () -> users(otherKey).getUser(
        UserOuterClass.GetUserRequest.newBuilder().setUserId(initialized.getUserId()).build()));
    // A key owned by the root user cannot be deleted with the other user's key.
    Apikey.ApiKey rootOwned = apiKeys(rootKey).createApiKey(Apikey.CreateApiKeyRequest.getDefaultInstance())
        .getApiKeyMetadata();
    assertStatus(Status.Code.PERMISSION_DENIED, () -> apiKeys(otherKey).deleteApiKey(
        Apikey.DeleteApiKeyRequest.newBuilder().setApiKeyId(rootOwned.getApiKeyId()).build()));
    // Cohere needs an API key in its credentials.
    assertStatus(Status.Code.INVALID_ARGUMENT, () -> embedders(rootKey).createEmbedder(
        EmbedderOuterClass.CreateEmbedderRequest.newBuilder().setDisplayName("c")
            .setProviderType(Common.ProviderType.PROVIDER_TYPE_COHERE).setEndpointUrl("http://127.0.0.1:1")
            .setModelIdentifier("m").setCredentials(Credentials.EndpointAuthentication.getDefaultInstance())
            .build()));
  }
}
