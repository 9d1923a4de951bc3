/*
 * Serves two ping HTTP endpoints by turning JSON request bodies into gRPC calls. For a single
 * probe, the body is parsed and validated by PingRequestBuilder, sent on the blocking stub through
 * GrpcErrorHandler, and the result is returned as a JSON object. For a stream, the same validation
 * is followed by a bidirectional call on an async stub: one configuration message is sent, then
 * the client side is half-closed. Each server message is written as an SSE event or an NDJSON line
 * while the request's async task waits on a latch. The content type and 200 status are set only
 * when the first message arrives, so a failure before any output can still become an error status.
 * Overloaded toDto methods map protobuf messages to response objects, turning empty strings and
 * maps into null.
 */
package com.lanvivio.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.rest.dto.EndpointInfo;
import com.lanvivio.rest.dto.PingEvent;
import com.lanvivio.rest.dto.PingNotice;
import com.lanvivio.rest.dto.PingOnceRequest;
import com.lanvivio.rest.dto.PingResult;
import com.lanvivio.rest.dto.PingStreamRequest;
import com.lanvivio.rest.dto.PingSummary;
import com.lanvivio.rest.dto.PingTiming;
import com.lanvivio.rest.dto.TargetType;
import com.lanvivio.rest.http.StreamContentNegotiation;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;

import lanvivio.v1.Ping;
import lanvivio.v1.PingServiceGrpc;

import io.grpc.stub.StreamObserver;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.tinylog.Logger;

/**
 * REST adapter for the Ping service, providing HTTP endpoints for ping probing and
 * benchmarking. This adapter supports both single probes (ping:once) and streaming
 * multiple probes (ping:stream).
 * 
 * <p><strong>Endpoints:</strong>
 * <ul>
 *   <li>{@code POST /v1/ping:once} - Run a single ping probe</li>
 *   <li>{@code POST /v1/ping:stream} - Stream ping results with content negotiation</li>
 * </ul>
 * 
 * <p><strong>Content Negotiation:</strong>
 * Streaming responses are serialized based on the HTTP {@code Accept} header:
 * <ul>
 *   <li>{@code text/event-stream} → Server-Sent Events (SSE) format</li>
 *   <li>{@code application/x-ndjson} → Newline-delimited JSON (default)</li>
 * </ul>
 * 
 * <p><strong>Ping Metrics:</strong>
 * Each ping result includes timing information:
 * <ul>
 *   <li>Round-trip time (RTT)</li>
 *   <li>Client/server send/receive times</li>
 *   <li>Bytes sent and received</li>
 *   <li>Success/failure status</li>
 * </ul>
 * 
 * <p>Each streaming endpoint bridges the HTTP request/response model with gRPC's
 * bidirectional streaming protocol.
 * 
 * @see PingServiceGrpc for the underlying gRPC service definition
 */
public class PingServiceRestAdapter implements RestAdapter {

    /**
     * Used for single probes.
     */
    private final PingServiceGrpc.PingServiceBlockingStub pingService;
    /**
     * Used for streaming; a blocking gRPC stub cannot make bidirectional streaming calls.
     */
    private final PingServiceGrpc.PingServiceStub pingServiceAsync;
    /**
     * Shared by all requests to serialize stream events; Jackson's ObjectMapper can be used
     * concurrently for serialization once configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Creates a new PingServiceRestAdapter with the specified gRPC client stub.
     * 
     * @param pingService the gRPC blocking stub for the Ping service
     */
    public PingServiceRestAdapter(PingServiceGrpc.PingServiceBlockingStub pingService) {
        this.pingService = pingService;
        // The async stub is created from the blocking stub's channel, so both use the same
        // connection. Call options or interceptors configured on the blocking stub are not copied
        // to it.
        this.pingServiceAsync = PingServiceGrpc.newStub(pingService.getChannel());
    }

	@Override
	public void registerRoutes() {}

    /**
     * Handles streaming ping execution.
     * 
     * <p>Streams ping probe results based on a PingConfig. Responses are formatted
     * according to the {@code Accept} header (SSE or NDJSON).
     * 
     * @param context the Javalin HTTP context containing the ping stream request JSON in the body
     */
    @OpenApi(
        path = "/v1/ping:stream",
        methods = HttpMethod.POST,
        summary = "Stream ping probe results",
        description = "Opens a streaming ping session and returns per-probe results plus a terminal " +
                      "summary. Supports SSE (text/event-stream) and NDJSON (application/x-ndjson) formats.",
        operationId = "pingStream",
        tags = {"Ping"},
        headers = @OpenApiParam(
            name = "Accept",
            description = "Response format: 'text/event-stream' for Server-Sent Events or " +
                          "'application/x-ndjson' for newline-delimited JSON",
            required = false,
            type = String.class,
            example = "application/x-ndjson"
        ),
        requestBody = @OpenApiRequestBody(
            description = "Ping stream configuration",
            required = true,
            content = @OpenApiContent(from = PingStreamRequest.class)
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Streaming ping results (SSE or NDJSON)",
                content = {
                    @OpenApiContent(mimeType = "text/event-stream", from = PingEvent.class),
                    @OpenApiContent(mimeType = "application/x-ndjson", from = PingEvent.class)
                }
            ),
            @OpenApiResponse(status = "400", description = "Invalid request parameters"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions"),
            @OpenApiResponse(status = "404", description = "Target resource not found"),
            @OpenApiResponse(status = "412", description = "Precondition failed - target unavailable"),
            @OpenApiResponse(status = "429", description = "Rate limit exceeded"),
            @OpenApiResponse(status = "500", description = "Internal server error")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handlePingStream(Context context) {
        Logger.info("REST Ping stream request");

        PingStreamRequest request;
        try {
            // A body that cannot be bound to the request class is answered with 400 and the
            // binding error's message.
            request = context.bodyAsClass(PingStreamRequest.class);
        } catch (Exception e) {
            setError(context, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        Ping.PingConfig config;
        try {
            config = PingRequestBuilder.fromStreamDto(request);
        } catch (ValidationException ve) {
            // Answers with 400 and the JSON form of every collected field error. No gRPC call is
            // made.
            context.status(400).json(ve.toJson());
            return;
        }

        // Call the streaming implementation directly with the config
        handlePingStream(context, config);
    }

    /**
     * Runs a single ping probe and returns the result.
     */
    @OpenApi(
        path = "/v1/ping:once",
        methods = HttpMethod.POST,
        summary = "Run a single ping probe",
        description = "Runs a single ping probe and returns the probe result.",
        operationId = "pingOnce",
        tags = {"Ping"},
        requestBody = @OpenApiRequestBody(
            description = "Single ping probe request",
            required = true,
            content = @OpenApiContent(from = PingOnceRequest.class)
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Ping probe result",
                content = @OpenApiContent(from = PingResult.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request parameters"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions"),
            @OpenApiResponse(status = "404", description = "Target resource not found"),
            @OpenApiResponse(status = "412", description = "Precondition failed - target unavailable"),
            @OpenApiResponse(status = "429", description = "Rate limit exceeded"),
            @OpenApiResponse(status = "500", description = "Internal server error")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handlePingOnce(Context context) {
        Logger.debug("REST PingOnce request");

        PingOnceRequest request;
        try {
            request = context.bodyAsClass(PingOnceRequest.class);
        } catch (Exception e) {
            setError(context, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        Ping.PingOnceRequest grpcRequest;
        try {
            grpcRequest = PingRequestBuilder.fromOnceDto(request);
        } catch (ValidationException ve) {
            context.status(400).json(ve.toJson());
            return;
        }

        // The API key from the HTTP context is attached to this call through an interceptor. When
        // the result is null, the handler returns without writing anything more and leaves the
        // response as GrpcErrorHandler set it.
        Ping.PingResult result = GrpcErrorHandler.executeGrpcCall(
                context,
                () -> pingService.withInterceptors(attachApiKey(context)).pingOnce(grpcRequest),
                "ping once"
        );
        if (result == null) {
            return;
        }

        context.json(toDto(result));
    }

    private void handlePingStream(Context ctx, Ping.PingConfig config) {
        // The Accept header is read once, before the async task starts. The framing choice then
        // stays fixed for the whole stream.
        boolean useSSE = StreamContentNegotiation.clientWantsSse(ctx.header("Accept"));
        // The task runs off the request thread and blocks on the latch below. The HTTP response
        // therefore stays open until the gRPC stream finishes or fails.
        ctx.async(() -> {
            try {
                // If something has already been sent to the client, headers and status can no
                // longer be set, so streaming is abandoned.
                if (ctx.res().isCommitted()) {
                    Logger.warn("Response already committed, skipping streaming");
                    return;
                }

                // The latch is released by onError, by onCompleted, or by a failure while sending
                // the configuration. Extra countdowns after the first have no effect.
                CountDownLatch completionLatch = new CountDownLatch(1);
                // Holds the most recent failure; a later failure overwrites an earlier one.
                AtomicReference<Exception> errorRef = new AtomicReference<>();
                // Also serves as the "output started" flag: null means no headers have been set
                // and nothing has been written.
                AtomicReference<HttpServletResponse> responseRef = new AtomicReference<>();

                Runnable initHeaders = () -> {
                    // compareAndSet sets headers and status only on the first message, even though
                    // onNext runs once per message.
                    if (responseRef.compareAndSet(null, ctx.res())) {
                        if (useSSE) {
                            // For SSE, no-cache and keep-alive tell clients and intermediaries not
                            // to cache or close the event stream.
                            ctx.contentType("text/event-stream; charset=utf-8");
                            ctx.header("Cache-Control", "no-cache");
                            ctx.header("Connection", "keep-alive");
                        } else {
                            ctx.contentType("application/x-ndjson; charset=utf-8");
                        }
                        ctx.status(200);
                    }
                };

                StreamObserver<Ping.PingServerMessage> responseObserver =
                        new StreamObserver<Ping.PingServerMessage>() {

                            @Override
                            public void onNext(Ping.PingServerMessage message) {
                                try {
                                    initHeaders.run();
                                    HttpServletResponse response = responseRef.get();
                                    if (response == null) {
                                        return;
                                    }

                                    var writer = response.getWriter();
                                    PingEvent dto = toEvent(message);
                                    String json = objectMapper.writeValueAsString(dto);

                                    // In SSE, each message becomes an "item" event whose data line
                                    // ends with a blank line. In NDJSON, each message is one JSON
                                    // object followed by a newline, e.g.
                                    // {"result":{...},"summary":null,"notice":null}.
                                    if (useSSE) {
                                        writer.write("event: item\n");
                                        writer.write("data: " + json + "\n\n");
                                    } else {
                                        writer.write(json + "\n");
                                    }
                                    // Flushing after each event sends it to the client at once,
                                    // instead of waiting for a buffer to fill.
                                    writer.flush();
                                } catch (IOException e) {
                                    Logger.error(e, "Error writing streaming response");
                                    errorRef.set(e);
                                    // A write or conversion failure is recorded and passed to
                                    // onError. That releases the latch, so the waiting task can
                                    // continue.
                                    onError(e);
                                } catch (Exception e) {
                                    Logger.error(e, "Error processing ping stream event");
                                    errorRef.set(e);
                                    onError(e);
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                Logger.error(t, "gRPC ping stream error");
                                // Non-Exception throwables are wrapped so they fit the error
                                // holder's type.
                                if (t instanceof Exception) {
                                    errorRef.set((Exception) t);
                                } else {
                                    errorRef.set(new Exception(t));
                                }
                                completionLatch.countDown();
                            }

                            @Override
                            public void onCompleted() {
                                // SSE clients get a final "close" event marking completion; NDJSON
                                // output simply ends. Closing the writer ends the response body.
                                try {
                                    HttpServletResponse response = responseRef.get();
                                    if (response != null) {
                                        var writer = response.getWriter();
                                        if (writer != null) {
                                            if (useSSE) {
                                                writer.write("event: close\n");
                                                writer.write("data: {\"type\":\"completed\"}\n\n");
                                            }
                                            writer.flush();
                                            writer.close();
                                        }
                                    } else {
                                        // This branch is taken when the server completes without
                                        // sending any message. Headers were never set, and nothing
                                        // is written here.
                                        Logger.warn("HttpServletResponse is unexpectedly null.");
                                    }
                                } catch (Exception e) {
                                    Logger.error(e, "Error closing ping streaming response");
                                    errorRef.set(e);
                                }
                                completionLatch.countDown();
                            }
                        };

                // Opens the bidirectional call. Server messages arrive on gRPC threads through
                // responseObserver, not on this task's thread.
                StreamObserver<Ping.PingClientMessage> requestObserver =
                        pingServiceAsync.withInterceptors(attachApiKey(ctx)).ping(responseObserver);
                try {
                    // The client's side of the stream carries exactly one message, the
                    // configuration, and then half-closes. Everything after that comes from the
                    // server.
                    requestObserver.onNext(Ping.PingClientMessage.newBuilder().setConfig(config).build());
                    requestObserver.onCompleted();
                } catch (Exception e) {
                    Logger.error(e, "Error sending ping config to gRPC stream");
                    errorRef.set(e);
                    // If sending fails, no gRPC callback may follow, so the latch is released here
                    // to avoid waiting forever.
                    completionLatch.countDown();
                }

                // Blocks this async task until one of the release paths above runs.
                completionLatch.await();

                Exception error = errorRef.get();
                if (error != null) {
                    // If nothing has been streamed yet, the error can still become a proper HTTP
                    // status through GrpcErrorHandler. For example, a server rejection before the
                    // first message gives an error status rather than an empty 200. Once a 200
                    // stream has begun, the error can only be logged.
                    if (responseRef.get() == null && !ctx.res().isCommitted()) {
                        GrpcErrorHandler.handleGrpcException(ctx, error, "streaming ping");
                    } else {
                        Logger.error(error, "Error during ping streaming (response already committed)");
                    }
                }

            } catch (Exception e) {
                // Any other failure, such as an interruption while waiting on the latch, follows
                // the same rule: map it to a status if nothing has been sent, otherwise log it.
                if (!ctx.res().isCommitted()) {
                    GrpcErrorHandler.handleGrpcException(ctx, e, "streaming ping");
                } else {
                    Logger.error(e, "Unexpected error during ping streaming (response already committed)");
                }
            }
        });
    }

    /**
     * Fills exactly the event field that matches the message's oneof case and leaves the other two
     * null. A message with no kind set yields an all-null event, which is still written, along
     * with a warning in the log.
     */
    private static PingEvent toEvent(Ping.PingServerMessage message) {
        PingResult result = null;
        PingSummary summary = null;
        PingNotice notice = null;

        switch (message.getKindCase()) {
            case RESULT -> result = toDto(message.getResult());
            case SUMMARY -> summary = toDto(message.getSummary());
            case NOTICE -> notice = toDto(message.getNotice());
            case KIND_NOT_SET -> Logger.warn("Received PingServerMessage with no kind set");
            default -> { }
        }

        return new PingEvent(result, summary, notice);
    }

    /**
     * An empty error message and an empty metadata map become null. A non-empty metadata map is
     * copied with Map.copyOf into an unmodifiable map.
     */
    private static PingResult toDto(lanvivio.v1.Ping.PingResult result) {
        return new PingResult(
                toDto(result.getEndpoint()),
                result.getSeq(),
                result.getBytesSent(),
                result.getBytesReceived(),
                result.getOk(),
                result.getHttpStatus(),
                result.getErrorMessage().isEmpty() ? null : result.getErrorMessage(),
                result.getRttMs(),
                toDto(result.getTiming()),
                result.getMetadataMap().isEmpty() ? null : Map.copyOf(result.getMetadataMap())
        );
    }

    /**
     * Counts and RTT statistics are passed through as they are. The applied-limits map becomes
     * null when empty and an unmodifiable copy otherwise.
     */
    private static PingSummary toDto(lanvivio.v1.Ping.PingSummary summary) {
        return new PingSummary(
                toDto(summary.getEndpoint()),
                summary.getRequests(),
                summary.getResponses(),
                summary.getOk(),
                summary.getTimeouts(),
                summary.getErrors(),
                summary.getRttMinMs(),
                summary.getRttAvgMs(),
                summary.getRttP50Ms(),
                summary.getRttP90Ms(),
                summary.getRttP99Ms(),
                summary.getRttMaxMs(),
                summary.getRequestsPerSecond(),
                summary.getBytesPerSecond(),
                summary.getAppliedLimitsMap().isEmpty() ? null : Map.copyOf(summary.getAppliedLimitsMap())
        );
    }

    /**
     * The details map follows the same rule: null when empty, an unmodifiable copy otherwise.
     */
    private static PingNotice toDto(lanvivio.v1.Ping.PingNotice notice) {
        return new PingNotice(
                notice.getCode(),
                notice.getMessage(),
                notice.getDetailsMap().isEmpty() ? null : Map.copyOf(notice.getDetailsMap())
        );
    }

    /**
     * Passes the four timestamps through unchanged, in Unix nanoseconds.
     */
    private static PingTiming toDto(lanvivio.v1.Ping.PingTiming timing) {
        return new PingTiming(
                timing.getClientSendTimeUnixNanos(),
                timing.getServerReceivedTimeUnixNanos(),
                timing.getServerSendTimeUnixNanos(),
                timing.getClientReceiveTimeUnixNanos()
        );
    }

    /**
     * The target id arrives as raw bytes and is rendered as text by IdGenerator.formatUuid. The
     * protobuf target type is mapped back to the REST enum.
     */
    private static EndpointInfo toDto(lanvivio.v1.Ping.EndpointInfo info) {
        return new EndpointInfo(
                TargetType.fromProtoTargetType(info.getTargetType()),
                IdGenerator.formatUuid(info.getTargetId().toByteArray()),
                info.getResolvedEndpoint(),
                info.getProvider(),
                info.getModelIdentifier()
        );
    }
}
