/*
 * Saves reranker configurations with RerankerDao and has RerankerFactory build a Reranker2 for
 * each from its id. Each configuration points at a local HTTP server from ProviderStandIn under a
 * per-provider path prefix. For five provider types the test expects rerank to put the text
 * matching the query first, with score 1.0. For a configuration whose model is error-503 it
 * expects an error result, not the hits returned in their input order.
 */
package com.lanvivio.rerank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.LanvivioResultSet.ResultHit;
import com.lanvivio.TestDatabase;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.result.Result2;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.MemoryChunk2;
import com.lanvivio.store.ProviderType2;
import com.lanvivio.store.RerankerConfig;
import com.lanvivio.store.RerankerDao;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Credentials;

import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ProviderStandIn;

/** Rerankers built by RerankerFactory from stored records, against the stand-in provider server. */
class RerankerFactoryTest {

    private static HttpServer server;
    private static HikariDataSource db;
    private static RerankerFactory factory;

    @BeforeAll
    static void start() throws Exception {
        server = ProviderStandIn.start(0);
        db = TestDatabase.create();
        factory = new RerankerFactory(db, new UnsupportedDimensionCache());
    }

    @AfterAll
    static void stop() {
        db.close();
        server.stop(0);
    }

    /**
     * Stores a new record with a fresh id on each call, so the loop below adds one record per
     * provider type to the shared database.
     */
    private static UUID store(ProviderType2 type, String prefix, String model) throws Exception {
        UUID id = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        Instant now = Instant.now();
        var key = Credentials.EndpointAuthentication.newBuilder()
                .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY)
                .setApiKey(Credentials.ApiKeyAuth.newBuilder().setInlineSecret("key")).build();
        // The base URL is the server address plus the prefix, and the model string is stored as
        // given. That lets the error test name the model error-503.
        var record = new RerankerConfig(id, "reranker " + type, null, type,
                "http://127.0.0.1:" + server.getAddress().getPort() + prefix, "", model, null, key,
                null, null, null, owner, new AuditInfo(now, now, owner, owner));
        try (Connection connection = db.getConnection()) {
            assertTrue(RerankerDao.save(connection, record).isSuccess());
        }
        return id;
    }

    /**
     * Builds one hit per text, each with its own chunk and memory ids, so that the reranker alone
     * decides the final order.
     */
    private static List<ResultHit> hits(String... texts) {
        List<ResultHit> hits = new ArrayList<>();
        Instant now = Instant.now();
        for (String text : texts) {
            UUID chunkId = UUID.randomUUID();
            UUID memoryId = UUID.randomUUID();
            // hits.size() is read before the add, so the chunk indexes run 0, 1, and so on in
            // argument order.
            var chunk = new MemoryChunk2(chunkId, memoryId, hits.size(), text, null, null, null,
                    new AuditInfo(now, now, memoryId, memoryId));
            // Every hit starts with score 0.5, which the checks below expect the reranker to
            // replace.
            hits.add(new ResultHit(chunk, null, 0.5, memoryId, chunkId));
        }
        return hits;
    }

    @Test
    void eachStoredRerankerPutsTheMatchingTextFirst() throws Exception {
        // Each entry pairs a provider type with the path prefix its record is stored under.
        Object[][] providers = {
            {ProviderType2.TEI, "/tei"}, {ProviderType2.VLLM, "/vllm"}, {ProviderType2.JINA, "/jina"},
            {ProviderType2.COHERE, "/cohere"}, {ProviderType2.VOYAGE, "/voyage"}};
        for (Object[] provider : providers) {
            Reranker2 reranker = factory.getReranker(store((ProviderType2) provider[0], (String) provider[1], "rerank-model")).getValue();
            // The matching text is passed second, so a reranker that kept the input order would
            // fail the next check.
            Result2<List<ResultHit>> ranked = reranker.rerank("red fox", hits("a blue sky", "the red fox jumps"));
            // The supplier builds the message only on failure, naming the provider and its error.
            assertTrue(ranked.isSuccess(), () -> provider[0] + ": " + ranked.getError());
            assertEquals("the red fox jumps", ranked.getValue().getFirst().getText(), () -> String.valueOf(provider[0]));
            // The top hit must carry the reranker's score of 1.0, within 1e-6, not its starting
            // 0.5.
            assertEquals(1.0, ranked.getValue().getFirst().score(), 1e-6);
        }
    }

    @Test
    void aProviderErrorFailsTheRerankInsteadOfKeepingTheOrder() throws Exception {
        Reranker2 reranker = factory.getReranker(store(ProviderType2.JINA, "/jina", "error-503")).getValue();
        // With a single hit, returning the input unchanged would look like a correct ranking, so
        // only isError shows the provider failure was passed on.
        assertTrue(reranker.rerank("red fox", hits("the red fox")).isError());
    }
}
