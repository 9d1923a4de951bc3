/*
 * Stores LLM configurations in a TestDatabase through LlmRepository.upsert and asks
 * LlmClientFactory to build a client for each by id. The configurations point at a local HTTP
 * server from ProviderStandIn. A configuration whose base URL ends in /openai/v1 yields a working
 * OpenAI SDK client, and the test checks the answer to a chat completion made through it. A
 * configuration whose base URL lacks /v1 is refused by getClient with INVALID_ARGUMENT.
 */
package com.lanvivio.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.TestDatabase;
import com.lanvivio.credentials.AdcCredentialsCache;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.LlmConfig;
import com.lanvivio.store.LlmProviderType;
import com.lanvivio.store.LlmRepository;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Credentials;

import java.sql.Connection;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ProviderStandIn;

/** LLM clients built by LlmClientFactory from stored records, against the stand-in provider server. */
class LlmClientFactoryTest {

    /**
     * The server, pool and factory are built once in start and shared by both tests; stop closes
     * the pool before stopping the server.
     */
    private static HttpServer server;
    private static HikariDataSource db;
    private static LlmClientFactory factory;

    @BeforeAll
    static void start() throws Exception {
        server = ProviderStandIn.start(0);
        db = TestDatabase.create();
        factory = new LlmClientFactory(db, new AdcCredentialsCache(null), new UnsupportedDimensionCache());
    }

    @AfterAll
    static void stop() {
        db.close();
        server.stop(0);
    }

    /**
     * Saves one configuration with a fresh id and owner and returns the id. Each call adds a
     * separate row, so the two tests do not collide in the shared database.
     */
    private static UUID store(LlmProviderType type, String path) throws Exception {
        UUID id = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        Instant now = Instant.now();
        // The credential is an API key held inline in the record.
        var key = Credentials.EndpointAuthentication.newBuilder()
                .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY)
                .setApiKey(Credentials.ApiKeyAuth.newBuilder().setInlineSecret("key")).build();
        // The base URL is the local server's address plus the given path, and chat-model is the
        // model identifier the client sends later. The owner is both creator and updater in the
        // audit info.
        var llm = new LlmConfig(id, "llm " + type, null, type,
                "http://127.0.0.1:" + server.getAddress().getPort() + path, "", "chat-model", null, key,
                null, null, null, null, null, null, null, owner, new AuditInfo(now, now, owner, owner));
        try (Connection connection = db.getConnection()) {
            // upsert runs on a pooled connection that is closed right after, and a failed save
            // stops the test here.
            assertTrue(LlmRepository.upsert(connection, llm).isSuccess());
        }
        return id;
    }

    @Test
    void storedLlmAnswersThroughTheClientBuiltForIt() throws Exception {
        ClientProvider provider = factory.getClient(store(LlmProviderType.OPENAI, "/openai/v1")).getValue();
        // The model is taken from the settings the factory attached to the provider, so this also
        // checks that the stored model identifier carries through.
        var completion = provider.getClient().chat().completions().create(ChatCompletionCreateParams.builder()
                .model(provider.getSettings().getModelIdentifier())
                .addSystemMessage("Foxes are red. The sky is blue.")
                .addUserMessage("What colour are foxes?")
                .build());
        // content() is optional in the SDK, so orElseThrow fails the test if the message came back
        // without text.
        assertEquals("Foxes are red.", completion.choices().getFirst().message().content().orElseThrow());
    }

    @Test
    void endpointWithoutV1IsRefusedAsInvalid() throws Exception {
        // The path stops at /openai without /v1, and the refusal comes from getClient itself as an
        // INVALID_ARGUMENT error result.
        var result = factory.getClient(store(LlmProviderType.VLLM, "/openai"));
        assertEquals(ErrorCode.INVALID_ARGUMENT, result.getError().getCode());
    }
}
