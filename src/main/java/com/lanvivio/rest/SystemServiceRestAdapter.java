/*
 * Serves server build metadata over HTTP by calling a blocking gRPC stub and reshaping its reply
 * into a JSON DTO. The handler sends an empty request through GrpcErrorHandler.executeGrpcCall,
 * then toDto maps each protobuf field, turning absent or empty values into nulls, and toInstant
 * converts the timestamp. registerRoutes adds no routes.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.SystemInfoResponse;
import com.google.protobuf.Timestamp;

import lanvivio.v1.SystemServiceGrpc;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;

import java.time.Instant;

import org.tinylog.Logger;

/**
 * REST adapter for the SystemService gRPC interface.
 */
public final class SystemServiceRestAdapter implements RestAdapter {

    private final SystemServiceGrpc.SystemServiceBlockingStub systemService;

    public SystemServiceRestAdapter(SystemServiceGrpc.SystemServiceBlockingStub systemService) {
        this.systemService = systemService;
    }

    @Override
    public void registerRoutes() {}

    @OpenApi(
            path = "/v1/system/info",
            methods = HttpMethod.GET,
            responses = {
                    @OpenApiResponse(status = "200", description = "Server build metadata", content = @OpenApiContent(from = SystemInfoResponse.class)),
                    @OpenApiResponse(status = "500", description = "Internal server error")
            },
            summary = "Retrieve server build metadata",
            description = "Returns the server's advertised semantic version, git metadata, build timestamp, and optional capability flags. The endpoint is intentionally unauthenticated so bootstrap tooling can call it before API keys exist.",
            operationId = "getSystemInfo",
            tags = { "System" },
            security = {}
    )
    public void handleGetServerInfo(Context ctx) {
        Logger.debug("REST request: GET /v1/system/info");

        // The default instance is the empty request message; the label string is handed to the
        // error handler along with the context.
        var response = GrpcErrorHandler.executeGrpcCall(ctx, () ->
                        systemService.getServerInfo(lanvivio.v1.System.GetServerInfoRequest.getDefaultInstance()),
                "get system info");

        // A null result means no reply was obtained, so the handler stops without writing JSON and
        // leaves the context as executeGrpcCall left it.
        if (response == null) {
            return;
        }

        ctx.json(toDto(response));
    }

    private static SystemInfoResponse toDto(lanvivio.v1.System.GetServerInfoResponse response) {
        // Proto3 strings default to empty, so a blank value such as "" or "  " becomes null.
        var gitCommit = response.getGitCommit().isBlank() ? null : response.getGitCommit();
        var gitDescribe = response.getGitDescribe().isBlank() ? null : response.getGitDescribe();
        // hasBuildTime separates an unset field from a real timestamp at the epoch, which would
        // otherwise read as 1970.
        Instant buildTime = response.hasBuildTime() ? toInstant(response.getBuildTime()) : null;
        // An empty capability map becomes null.
        var capabilities = response.getCapabilitiesMap().isEmpty() ? null : response.getCapabilitiesMap();

        return new SystemInfoResponse(
                response.getVersion(),
                response.getMajor(),
                response.getMinor(),
                response.getPatch(),
                response.getDirty(),
                gitCommit,
                gitDescribe,
                buildTime,
                capabilities
        );
    }

    private static Instant toInstant(Timestamp timestamp) {
        // Seconds 10 with nanos 500000000 gives an instant 10.5 seconds after the epoch.
        return Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos());
    }
}
