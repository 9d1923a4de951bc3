package com.lanvivio.tokens;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.TestDatabase;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.store.ProviderType2;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Credentials;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ProviderStandIn;

/** Embedders built by EmbedderFactory from stored embedder rows, against the stand-in provider server. */
class EmbedderFactoryTest {

    private static HttpServer server;
    private static HikariDataSource db;
    /**
     * Passed to the factory in start and also read directly by the test, which checks what the
     * factory recorded in it.
     */
    private static UnsupportedDimensionCache dimensionCache = new UnsupportedDimensionCache();
    private static EmbedderFactory factory;

    @BeforeAll
    static void start() throws Exception {
        // The server starts on port 0 and must be running before any row is stored, since store()
        // reads the port it got to build the endpoint URL.
        server = ProviderStandIn.start(0);
        db = TestDatabase.create();
        factory = new EmbedderFactory(db, dimensionCache);
    }

    @AfterAll
    static void stop() {
        db.close();
        server.stop(0);
    }

    /**
     * Inserts one embedder row and returns its id; every row gets an API-key credential with the
     * inline secret "key", an empty api_path and distribution DENSE, even for TEI.
     */
    private static UUID store(ProviderType2 type, String prefix, String model, int dimensions) throws Exception {
        UUID id = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        Timestamp now = Timestamp.from(Instant.now());
        var key = Credentials.EndpointAuthentication.newBuilder()
                .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY)
                .setApiKey(Credentials.ApiKeyAuth.newBuilder().setInlineSecret("key")).build();
        try (Connection connection = db.getConnection();
                PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO lanvivio.embedder (embedder_id, display_name, provider_type, endpoint_url,
                        api_path, model_identifier, dimensionality, distribution_type, credentials, owner_id,
                        created_at, updated_at, created_by_id, updated_by_id)
                    VALUES (?, ?, ?::lanvivio.provider_type_enum, ?, '', ?, ?, 'DENSE', ?, ?, ?, ?, ?, ?)
                    """)) {
            insert.setObject(1, id);
            insert.setString(2, "embedder " + type);
            insert.setString(3, type.wireName());
            insert.setString(4, "http://127.0.0.1:" + server.getAddress().getPort() + prefix);
            insert.setString(5, model);
            insert.setInt(6, dimensions);
            // Asserted here so that a binding failure stops the test at this point rather than at
            // executeUpdate.
            assertTrue(TimestampConverter.bindEndpointAuthentication(insert, 7, key).isOk());
            insert.setObject(8, owner);
            insert.setTimestamp(9, now);
            insert.setTimestamp(10, now);
            insert.setObject(11, owner);
            insert.setObject(12, owner);
            insert.executeUpdate();
        }
        return id;
    }

    /**
     * Takes getValue without checking the result, so tests that expect getEmbedder itself to fail
     * call the factory directly instead.
     */
    private static Embedder2 embedder(ProviderType2 type, String prefix, String model, int dimensions) throws Exception {
        return factory.getEmbedder(store(type, prefix, model, dimensions)).getValue();
    }

    @Test
    void eachStoredEmbedderEmbedsInInputOrderWithItsDimension() throws Exception {
        // Each row holds provider type, path prefix, model and dimensions; OpenAI, vLLM and Voyage
        // share the /openai/v1 prefix.
        Object[][] embedders = {
            {ProviderType2.OPENAI, "/openai/v1", "text-embedding-3-small", 64},
            {ProviderType2.VLLM, "/openai/v1", "served-model", 48},
            {ProviderType2.VOYAGE, "/openai/v1", "voyage-3", 40},
            {ProviderType2.TEI, "/tei", "tei-model", 24},
            {ProviderType2.COHERE, "/cohere", "embed-v4.0", 512},
            {ProviderType2.JINA, "/jina", "jina-embeddings-v3", 256}};
        for (Object[] e : embedders) {
            Embedder2 embedder = embedder((ProviderType2) e[0], (String) e[1], (String) e[2], (Integer) e[3]);
            Result2<List<DenseFloat32Vector>> result =
                    embedder.embed(EmbeddingTaskType.INDEXING, "the red fox", "a blue sky", "the red fox");
            assertTrue(result.isSuccess(), () -> e[0] + ": " + result.getError());
            List<DenseFloat32Vector> vectors = result.getValue();
            assertEquals(3, vectors.size());
            // The vector length must equal the dimensionality stored in the row.
            assertEquals((int) (Integer) e[3], vectors.getFirst().dimension(), () -> String.valueOf(e[0]));
            assertArrayEquals(vectors.get(0).toArray(), vectors.get(2).toArray());
            assertTrue(vectors.get(0).dot(vectors.get(1)) < 0.99f);
        }
    }

    @Test
    void teiSplitsBatchesByTheServersLimitAndEmbedsSparse() throws Exception {
        Embedder2 tei = embedder(ProviderType2.TEI, "/tei", "tei-model", 8);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            texts.add("text number " + i);
        }
        // The stand-in, like TEI, refuses more than max_client_batch_size (32) inputs per request.
        assertEquals(40, tei.embed(texts).getValue().size());
        List<SparseFloat32Vector> sparse = tei.embedSparse("red fox red").getValue();
        // "red fox red" has three words but two distinct ones, and exactly two nonzero entries are
        // expected.
        assertEquals(2, sparse.getFirst().getNonZeroCount());
    }

    @Test
    void rejectedDimensionsFallBackToTheModelsOwnAndAreRemembered() throws Exception {
        UUID id = store(ProviderType2.OPENAI, "/openai/v1", "text-embedding-ada-002", 8);
        // The row asks for 8 dimensions, but the vector comes back with 1536, so the requested
        // size was refused and the model's own was used.
        assertEquals(1536, factory.getEmbedder(id).getValue().embed("hello").getValue().getFirst().dimension());
        // After that fallback the cache says not to try the requested dimension again for this
        // embedder id.
        assertFalse(dimensionCache.shouldAttempt(id));
    }

    @Test
    void unauthenticatedRateLimitedAndShortAnswersMapAsTheProvidersSay() throws Exception {
        // Here the model name triggers the 401; for Jina below the input text does.
        Embedder2 openAi = embedder(ProviderType2.OPENAI, "/openai/v1", "error-401", 0);
        assertEquals(ErrorCode.UNAUTHENTICATED, openAi.embed("x").getError().getCode());
        Embedder2 jina = embedder(ProviderType2.JINA, "/jina", "jina-embeddings-v3", 0);
        assertEquals(ErrorCode.UNAUTHENTICATED, jina.embed("error-401").getError().getCode());

        // The first answer is a 429; the retry policy waits and the second request succeeds.
        Embedder2 cohere = embedder(ProviderType2.COHERE, "/cohere", "embed-v4.0", 0);
        // One successful vector proves the retry after the first 429 was answered.
        assertEquals(1, cohere.embed("error-429x1-cohere").getValue().size());

        // One embedding fewer than inputs: refused rather than paired with the wrong texts.
        assertTrue(jina.embed("kept", "error-count").isError());
        assertTrue(cohere.embed("kept", "error-count").isError());
    }

    @Test
    void aDimensionTheModelDoesNotOfferIsRefusedAsInvalid() throws Exception {
        // The same 512 dimensions that embed-v4.0 accepts above are refused for this model,
        // already in getEmbedder, before any embed call.
        var result = factory.getEmbedder(store(ProviderType2.COHERE, "/cohere", "embed-english-v3.0", 512));
        assertEquals(ErrorCode.INVALID_ARGUMENT, result.getError().getCode());
    }
}
