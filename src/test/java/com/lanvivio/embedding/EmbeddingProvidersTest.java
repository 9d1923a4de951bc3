package com.lanvivio.embedding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.melteria.cohere4j.client.model.EmbedInputType;
import ai.melteria.jina4j.client.ApiClient;
import ai.melteria.jina4j.client.api.SearchFoundationModelsApi;
import ai.melteria.jina4j.client.auth.HttpBearerAuth;

import com.lanvivio.embedding.cohere.CohereEmbeddingModel;
import com.lanvivio.embedding.jina.JinaEmbeddingClient;
import com.lanvivio.embedding.openai.EmbedderProbe;
import com.lanvivio.embedding.openai.OpenAiEmbeddingModel;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.embedding.tei.TeiEmbeddingModel;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ProviderStandIn;

/** The embedding providers against the stand-in provider server, built as EmbedderFactory builds them. */
class EmbeddingProvidersTest {

    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = ProviderStandIn.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** As EmbedderFactory.createJinaEmbedder wires the Jina client. */
    private static JinaEmbeddingClient jina(String model) {
        ApiClient apiClient = new ApiClient();
        apiClient.setBasePath(base + "/jina");
        ((HttpBearerAuth) apiClient.getAuthentication("HTTPBearer")).setBearerToken("key");
        apiClient.addDefaultHeader("X-Client-Name", "lanvivio");
        return new JinaEmbeddingClient(URI.create(base + "/jina"), model, 64, new SearchFoundationModelsApi(apiClient));
    }

    private static void assertEmbeds(Embedder2 embedder, int dimension) {
        Result2<List<DenseFloat32Vector>> result = embedder.embed("the red fox", "a blue sky", "the red fox");
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getError()));
        List<DenseFloat32Vector> vectors = result.getValue();
        assertEquals(3, vectors.size());
        assertEquals(dimension, vectors.get(0).dimension());
        assertArrayEquals(vectors.get(0).toArray(), vectors.get(2).toArray());
        assertTrue(vectors.get(0).dot(vectors.get(1)) < 0.99f);
    }

    @Test
    void eachProviderEmbedsInInputOrder() {
        assertEmbeds(new OpenAiEmbeddingModel(URI.create(base + "/openai/v1"), "key", "text-embedding-3-small", 32), 32);
        assertEmbeds(new CohereEmbeddingModel(URI.create(base + "/cohere"), "key", "embed-v4.0",
                EmbedInputType.SEARCH_DOCUMENT, 256, null, null, "lanvivio"), 256);
        assertEmbeds(jina("jina-embeddings-v3"), 64);
        assertEmbeds(new TeiEmbeddingModel(URI.create(base + "/tei"), "key", 16), 16);
    }

    @Test
    void teiSplitsBatchesByTheServersLimitAndEmbedsSparse() {
        TeiEmbeddingModel tei = new TeiEmbeddingModel(URI.create(base + "/tei"), null, 8);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            texts.add("text number " + i);
        }
        // The stand-in, like TEI, refuses more than max_client_batch_size (32) inputs per request.
        assertEquals(40, tei.embed(texts).getValue().size());
        List<SparseFloat32Vector> sparse = tei.embedDetailed("red fox red").getValue();
        assertEquals(2, sparse.getFirst().getNonZeroCount());
    }

    @Test
    void openAiDimensionsRejectedFallsBackAndIsRemembered() {
        UnsupportedDimensionCache cache = new UnsupportedDimensionCache();
        UUID embedderId = UUID.randomUUID();
        OpenAiEmbeddingModel model = new OpenAiEmbeddingModel(URI.create(base + "/openai/v1"), "key",
                "text-embedding-ada-002", 8, new EmbedderProbe(embedderId, cache));
        assertEquals(1536, model.embed("hello").getValue().getFirst().dimension());
        assertFalse(cache.shouldAttempt(embedderId));
    }

    @Test
    void unauthenticatedRateLimitedAndShortAnswersMapAsTheProvidersSay() {
        Result2<List<DenseFloat32Vector>> unauthorized =
                new OpenAiEmbeddingModel(URI.create(base + "/openai/v1"), "key", "error-401").embed("x");
        assertEquals(ErrorCode.UNAUTHENTICATED, unauthorized.getError().getCode());
        assertEquals(ErrorCode.UNAUTHENTICATED, jina("jina-embeddings-v3").embed("error-401").getError().getCode());

        // The first answer is a 429; the retry policy waits and the second request succeeds.
        CohereEmbeddingModel cohere = new CohereEmbeddingModel(URI.create(base + "/cohere"), "key", "embed-v4.0");
        assertEquals(1, cohere.embed("error-429x1-cohere").getValue().size());

        // One embedding fewer than inputs: refused rather than paired with the wrong texts.
        assertTrue(jina("jina-embeddings-v3").embed("kept", "error-count").isError());
        assertTrue(cohere.embed("kept", "error-count").isError());
    }
}
