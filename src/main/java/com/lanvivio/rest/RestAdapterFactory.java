/*
 * Wires the REST layer. The constructor wraps each gRPC blocking stub in its matching adapter.
 * configureRoutes then gives every adapter its registerRoutes call and binds each HTTP method and
 * path to a handler method reference. The adapters are created once and every handler reference is
 * bound to that single instance, so one adapter serves all concurrent requests on its routes.
 * Nothing is registered on the server until configureRoutes is called.
 */
package com.lanvivio.rest;

import com.lanvivio.lifecycle.LifecycleManager;

import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.OcrServiceGrpc;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.SystemServiceGrpc;
import lanvivio.v1.UserServiceGrpc;

import io.javalin.config.RoutesConfig;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.tinylog.Logger;

/**
 * Builds one REST adapter per gRPC service stub and registers their handlers. The OpenAPI
 * annotations on the handlers only document them, so each route is added here, at the method and
 * path its handler's {@code @OpenApi} annotation states.
 */
public final class RestAdapterFactory {

    /**
     * One adapter per service, built in the constructor and never reassigned; the handler
     * references below are bound to these instances.
     */
    private final AdminServiceRestAdapter adminAdapter;
    private final ApiKeyServiceRestAdapter apiKeyAdapter;
    private final EmbedderServiceRestAdapter embedderAdapter;
    private final LLMServiceRestAdapter llmAdapter;
    private final MemoryServiceRestAdapter memoryAdapter;
    private final OcrServiceRestAdapter ocrAdapter;
    private final PingServiceRestAdapter pingAdapter;
    private final RerankerServiceRestAdapter rerankerAdapter;
    private final SpaceServiceRestAdapter spaceAdapter;
    private final SystemServiceRestAdapter systemAdapter;
    private final UserServiceRestAdapter userAdapter;

    /**
     * The lifecycle and the executor are not used by the adapters: drain state and call handling
     * are applied by the gRPC server behind the in-process stubs.
     */
    public RestAdapterFactory(
            UserServiceGrpc.UserServiceBlockingStub userService,
            SpaceServiceGrpc.SpaceServiceBlockingStub spaceService,
            MemoryServiceGrpc.MemoryServiceBlockingStub memoryService,
            PingServiceGrpc.PingServiceBlockingStub pingService,
            ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService,
            EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService,
            RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService,
            LLMServiceGrpc.LLMServiceBlockingStub llmService,
            OcrServiceGrpc.OcrServiceBlockingStub ocrService,
            AdminServiceGrpc.AdminServiceBlockingStub adminService,
            SystemServiceGrpc.SystemServiceBlockingStub systemService,
            LifecycleManager serverLifecycle,
            ExecutorService executor) {
        this.adminAdapter = new AdminServiceRestAdapter(adminService);
        this.apiKeyAdapter = new ApiKeyServiceRestAdapter(apiKeyService);
        this.embedderAdapter = new EmbedderServiceRestAdapter(embedderService);
        this.llmAdapter = new LLMServiceRestAdapter(llmService);
        this.memoryAdapter = new MemoryServiceRestAdapter(memoryService);
        this.ocrAdapter = new OcrServiceRestAdapter(ocrService);
        this.pingAdapter = new PingServiceRestAdapter(pingService);
        this.rerankerAdapter = new RerankerServiceRestAdapter(rerankerService);
        this.spaceAdapter = new SpaceServiceRestAdapter(spaceService);
        this.systemAdapter = new SystemServiceRestAdapter(systemService);
        this.userAdapter = new UserServiceRestAdapter(userService);
    }

    /** Registers every adapter handler on the given routes. */
    public void configureRoutes(RoutesConfig routes) {
        // registerRoutes runs on every adapter, in this list order, before any route below is
        // added. For the API key and embedder adapters it does nothing.
        for (RestAdapter adapter : List.of(adminAdapter, apiKeyAdapter, embedderAdapter, llmAdapter,
                memoryAdapter, ocrAdapter, pingAdapter, rerankerAdapter, spaceAdapter, systemAdapter,
                userAdapter)) {
            adapter.registerRoutes();
        }

        // Action routes use a literal colon suffix in the path, as in license:reload. No path
        // parameter is involved.
        routes.post("/v1/admin/license:reload", adminAdapter::handleReloadLicense);
        routes.post("/v1/admin:drain", adminAdapter::handleDrain);
        routes.post("/v1/admin/background-jobs:purge", adminAdapter::handlePurgeBackgroundJobs);

        routes.post("/v1/apikeys", apiKeyAdapter::handleCreateApiKey);
        // The placeholder must stay {id}, because the API key handlers read ctx.pathParam("id")
        // and would not find a renamed parameter.
        routes.put("/v1/apikeys/{id}", apiKeyAdapter::handleUpdateApiKey);
        routes.delete("/v1/apikeys/{id}", apiKeyAdapter::handleDeleteApiKey);

        routes.post("/v1/embedders", embedderAdapter::handleCreateEmbedder);
        // The embedder handlers also read the id path parameter, so {id} here and in the PUT and
        // DELETE routes must keep that name.
        routes.get("/v1/embedders/{id}", embedderAdapter::handleGetEmbedder);
        routes.get("/v1/embedders", embedderAdapter::handleListEmbedders);
        routes.put("/v1/embedders/{id}", embedderAdapter::handleUpdateEmbedder);
        routes.delete("/v1/embedders/{id}", embedderAdapter::handleDeleteEmbedder);

        routes.post("/v1/llms", llmAdapter::handleCreateLLM);
        routes.get("/v1/llms/{id}", llmAdapter::handleGetLLM);
        routes.get("/v1/llms", llmAdapter::handleListLLMs);
        routes.put("/v1/llms/{id}", llmAdapter::handleUpdateLLM);
        routes.delete("/v1/llms/{id}", llmAdapter::handleDeleteLLM);

        routes.post("/v1/memories", memoryAdapter::handleCreateMemory);
        routes.get("/v1/memories/{id}", memoryAdapter::handleGetMemory);
        routes.get("/v1/memories/{id}/content", memoryAdapter::handleGetMemoryContent);
        routes.get("/v1/memories/{id}/pages", memoryAdapter::handleListMemoryPageImages);
        routes.get("/v1/memories/{id}/pages/{pageIndex}/image", memoryAdapter::handleGetMemoryPageImageContent);
        // Listing memories is nested under a space path but served by the memory adapter, which
        // receives the space id as the spaceId parameter.
        routes.get("/v1/spaces/{spaceId}/memories", memoryAdapter::handleListMemories);
        routes.delete("/v1/memories/{id}", memoryAdapter::handleDeleteMemory);
        routes.post("/v1/memories:batchCreate", memoryAdapter::handleBatchCreateMemory);
        routes.post("/v1/memories:batchGet", memoryAdapter::handleBatchGetMemory);
        routes.post("/v1/memories:batchDelete", memoryAdapter::handleBatchDeleteMemory);
        // Javalin dispatches on the method as well as the path, so the GET and POST bindings of
        // :retrieve reach different handlers without clashing.
        routes.get("/v1/memories:retrieve", memoryAdapter::handleRetrieveMemory);
        routes.post("/v1/memories:retrieve", memoryAdapter::handleRetrieveMemoryAdvanced);

        routes.post("/v1/ocr:document", ocrAdapter::handleOcrDocument);

        routes.post("/v1/ping:stream", pingAdapter::handlePingStream);
        routes.post("/v1/ping:once", pingAdapter::handlePingOnce);

        routes.post("/v1/rerankers", rerankerAdapter::handleCreateReranker);
        routes.get("/v1/rerankers/{id}", rerankerAdapter::handleGetReranker);
        routes.get("/v1/rerankers", rerankerAdapter::handleListRerankers);
        routes.put("/v1/rerankers/{id}", rerankerAdapter::handleUpdateReranker);
        routes.delete("/v1/rerankers/{id}", rerankerAdapter::handleDeleteReranker);

        routes.post("/v1/spaces", spaceAdapter::handleCreateSpace);
        // Space routes name their parameter spaceId, not id.
        routes.get("/v1/spaces/{spaceId}", spaceAdapter::handleGetSpace);
        routes.get("/v1/spaces", spaceAdapter::handleListSpaces);
        routes.put("/v1/spaces/{spaceId}", spaceAdapter::handleUpdateSpace);
        routes.delete("/v1/spaces/{spaceId}", spaceAdapter::handleDeleteSpace);

        routes.get("/v1/system/info", systemAdapter::handleGetServerInfo);

        routes.get("/v1/users/{id}", userAdapter::handleGetUser);

        // Logged once, after all routes are added. The service list in the message is fixed text
        // and is not derived from the adapters.
        Logger.info("REST routes registered for the Admin, ApiKey, Embedder, LLM, Memory, OCR, Ping, Reranker, Space, System and User services");
    }
}
