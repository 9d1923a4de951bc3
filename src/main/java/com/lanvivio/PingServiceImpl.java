/*
 * Runs diagnostic probes against embedder, reranker and LLM targets, either as a bidirectional
 * stream or as a single call. Both paths read the user from AuthContextHolder; buildPlan then
 * turns a PingConfig into a PingPlan by resolving the target, checking the type hint and
 * permissions, and letting buildSpec apply defaults and caps. prepareResources fetches the
 * matching client from Factories once, and probe dispatches on the target type to a method that
 * returns a ProbeOutcome. runSession repeats probes with sleeps and streams notices, results and a
 * summary; runSingle performs one probe and returns one result. Every probe runs synchronously on
 * the thread that delivered the request.
 */
package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.llm.ClientProvider;
import com.lanvivio.llm.LlmClientFactory;
import com.lanvivio.rerank.Reranker2;
import com.lanvivio.rerank.RerankerFactory;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.InferenceTargetResolver;
import com.lanvivio.store.LlmConfig;
import com.lanvivio.store.MemoryChunk2;
import com.lanvivio.store.MemoryRecord;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.tokens.EmbedderFactory;
import com.lanvivio.tokens.EmbeddingTaskType;
import com.lanvivio.vector.DenseFloat32Vector;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.openai.errors.OpenAIServiceException;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.Ping;
import lanvivio.v1.PingServiceGrpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * gRPC implementation of PingService.
 *
 * <p>
 * Probes embedder, reranker and LLM targets and reports per-probe results
 * and a session summary. Requested values above the server limits are
 * clamped and reported through PingNotice messages.
 */
public class PingServiceImpl extends PingServiceGrpc.PingServiceImplBase {

    /**
     * Defaults replace zero or unset request values; the MAX values are hard caps reported through
     * notices.
     */
    private static final int DEFAULT_COUNT = 4;
    /**
     * Used when interval_ms is 0; pingOnce always passes 0, but its single probe never waits, so
     * the value has no effect there.
     */
    private static final long DEFAULT_INTERVAL_MS = 1_000;
    /**
     * Applied after each probe returns rather than as a deadline on the call, so a probe can run
     * longer than this.
     */
    private static final long DEFAULT_TIMEOUT_MS = 5_000;
    /**
     * Size of the generated payload when the request gives neither payload nor payload_size_bytes.
     */
    private static final int DEFAULT_PAYLOAD_SIZE = 64;
    /**
     * Counts above this are cut to 100 and reported with a COUNT_CLAMPED notice.
     */
    private static final int MAX_COUNT = 100;
    /**
     * Caps only payload_size_bytes; an explicit payload is never limited by this value.
     */
    private static final int MAX_PAYLOAD_BYTES = 8192;
    /**
     * Asked again for a client on every ping request, through prepareResources, using the resolved
     * target id.
     */
    private final PingServiceImpl.Factories factories;
    /**
     * Turns a target id into its type, owner, endpoint and model details while a request is
     * planned.
     */
    private final InferenceTargetResolver resolver;

    public PingServiceImpl(PingServiceImpl.Factories factories) {
        this.factories = factories;
        // The resolver reads targets through the same data source the factories were built with.
        this.resolver = new InferenceTargetResolver(factories.dataSource());
    }

    /**
     * Returns the observer for client messages: the first config message starts and completes the
     * whole session, control messages only get a notice, and any other message ends the stream.
     */
    @Override
    public StreamObserver<Ping.PingClientMessage> ping(
            StreamObserver<Ping.PingServerMessage> responseObserver) {
        // The user is read once when the stream opens and captured by the observer below, so every
        // later message on the stream is handled as this user.
        User user = AuthContextHolder.current.get();
        if (user == null) {
            Logger.info("No authentication context found for ping stream");
            responseObserver.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required").asRuntimeException());
            // The error is already sent, so client messages that still arrive are accepted and
            // discarded rather than reaching a closed response stream.
            return new StreamObserver<>() {
                @Override
                public void onNext(Ping.PingClientMessage pingClientMessage) {
                }

                @Override
                public void onError(Throwable throwable) {
                }

                @Override
                public void onCompleted() {
                }
            };
        }

        // Per-stream state lives in these two fields, so each stream tracks its own config and
        // termination.
        return new StreamObserver<>() {
            private boolean configSeen = false;
            private boolean finished = false;

            @Override
            public void onNext(Ping.PingClientMessage message) {
                if (finished) {
                    Logger.debug("Ignoring ping message after stream termination");
                    return;
                }

                if (message.hasConfig()) {
                    // Only one config per stream is accepted; a second one ends the stream with
                    // INVALID_ARGUMENT.
                    if (configSeen) {
                        finished = true;
                        responseObserver.onError(
                                Status.INVALID_ARGUMENT
                                        .withDescription("Ping configuration was already supplied")
                                        .asRuntimeException());
                        return;
                    }
                    // Set before the plan is built, so even a config that fails validation counts
                    // as the stream's one config.
                    configSeen = true;
                    Result2<PingPlan> planResult = buildPlan(user, message.getConfig());
                    if (planResult.isError()) {
                        finished = true;
                        responseObserver.onError(
                                planResult.error().toGrpcStatus().asRuntimeException());
                        return;
                    }
                    PingPlan plan = planResult.value();
                    try {
                        // The whole session runs on this call, so every later message on the
                        // stream arrives after it has ended and is dropped by the finished check.
                        runSession(plan, responseObserver);
                        // runSession has already called onCompleted, so this flag only stops later
                        // messages from writing to the closed stream.
                        finished = true;
                    } catch (StatusRuntimeException e) {
                        // Only status exceptions are caught; prepareResources throws these,
                        // possibly after clamp notices were already sent, and any other runtime
                        // exception leaves onNext without setting finished.
                        finished = true;
                        responseObserver.onError(e);
                    }
                } else if (message.hasControl()) {
                    // Control messages get a notice and leave the stream open, unlike an unknown
                    // message type, which ends it.
                    Ping.PingNotice notice = Ping.PingNotice.newBuilder()
                            .setCode("CONTROL_UNSUPPORTED")
                            .setMessage("Ping control actions are not supported yet.")
                            .build();
                    // The stream stays open after this notice, so a client may still send its
                    // config afterwards.
                    responseObserver.onNext(
                            Ping.PingServerMessage.newBuilder()
                                    .setNotice(notice)
                                    .build());
                } else {
                    // A message with neither config nor control set, such as an empty one, also
                    // ends up here.
                    finished = true;
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Unsupported ping message type").asRuntimeException());
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Only logs; finished is left unchanged and nothing is sent back to the client.
                Logger.warn(throwable, "Ping stream terminated by client error");
            }

            @Override
            public void onCompleted() {
                // Closing the stream without ever sending a config is an error; once a config was
                // handled, the session has already completed the response.
                if (!configSeen && !finished) {
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Ping configuration must be provided")
                            .asRuntimeException());
                }
            }
        };
    }

    /**
     * Unary form: builds a one-probe config from the request, plans it exactly as a stream config
     * and answers with one result or one error.
     */
    @Override
    public void pingOnce(Ping.PingOnceRequest request,
            StreamObserver<Ping.PingResult> observer) {
        User user = AuthContextHolder.current.get();
        if (user == null) {
            Logger.info("No authentication context found for PingOnce");
            observer.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required").asRuntimeException());
            return;
        }

        // Only target, type hint, timeout and payload are carried over; labels, jitter and
        // max_in_flight take their defaults.
        Ping.PingConfig.Builder builder = Ping.PingConfig.newBuilder()
                .setTargetId(request.getTargetId())
                .setTargetTypeHint(request.getTargetTypeHint())
                .setCount(1)
                .setIntervalMs(0)
                .setTimeoutMs(request.getTimeoutMs());

        // Left unset when unspecified, so buildSpec chooses TEXT as it does for streams.
        if (request.getPayloadType() != Ping.PayloadType.PAYLOAD_TYPE_UNSPECIFIED) {
            // Count 1 with interval 0 makes the spec take the default interval, but runSingle
            // never sleeps, so it has no effect.
            builder.setPayloadType(request.getPayloadType());
        }

        // With neither variant set, buildSpec generates the default 64-byte payload.
        switch (request.getPayloadVariantCase()) {
            case PAYLOAD:
                builder.setPayload(request.getPayload());
                break;
            case PAYLOAD_SIZE_BYTES:
                builder.setPayloadSizeBytes(request.getPayloadSizeBytes());
                break;
            case PAYLOADVARIANT_NOT_SET:
            default:
                break;
        }

        Result2<PingPlan> planResult = buildPlan(user, builder.build());
        if (planResult.isError()) {
            observer.onError(planResult.error().toGrpcStatus().asRuntimeException());
            return;
        }

        PingPlan plan = planResult.value();
        try {
            // Clamp notices built by buildSpec, such as PAYLOAD_CLAMPED for a large
            // payload_size_bytes, are not sent on this path; the client receives only the single
            // result.
            PingOnceResult onceResult = runSingle(plan);
            observer.onNext(onceResult.result());
            observer.onCompleted();
        } catch (StatusRuntimeException e) {
            observer.onError(e);
        }
    }

    /**
     * Steps run in order: parse the id, resolve the target, check the hint, check permission, then
     * build the spec; the first failure is returned.
     */
    private Result2<PingPlan> buildPlan(User user, Ping.PingConfig config) {
        // An empty id is rejected here with its own message before IdGenerator.parse sees it.
        if (config.getTargetId().isEmpty()) {
            return Result2.error(ServiceError.invalidArgument("target_id is required"));
        }

        // Parse errors come from IdGenerator and are returned without change.
        Result2<UUID> targetIdResult = IdGenerator.parse(config.getTargetId());
        if (targetIdResult.isError()) {
            return Result2.error(targetIdResult.error());
        }
        UUID targetId = targetIdResult.value();

        // A target the resolver cannot find or read comes back as the resolver's own error,
        // unchanged.
        Result2<InferenceTargetResolver.ResolvedTarget> resolvedResult = resolver.resolveTarget(targetId);
        if (resolvedResult.isError()) {
            return Result2.error(resolvedResult.error());
        }
        InferenceTargetResolver.ResolvedTarget target = resolvedResult.value();

        // The hint is optional; when given it must equal the resolved type, and this is checked
        // before permissions.
        if (config.getTargetTypeHint() != Ping.TargetType.TARGET_TYPE_UNSPECIFIED) {
            // toProtoTargetType never yields TARGET_TYPE_UNSPECIFIED, which is why an unspecified
            // hint is skipped rather than compared.
            Ping.TargetType hint = toProtoTargetType(target.targetType());
            if (config.getTargetTypeHint() != hint) {
                return Result2.error(ServiceError.invalidArgument(
                        "Target type hint does not match resolved resource type"));
            }
        }

        // ServiceError serves as the status here: ok() means no failure, and isError() is checked
        // instead of a Result2.
        ServiceError permissionError = checkPermission(user, target);
        if (permissionError.isError()) {
            return Result2.error(permissionError);
        }

        Result2<PingSpec> specResult = buildSpec(config, target);
        if (specResult.isError()) {
            return Result2.error(specResult.error());
        }
        PingSpec spec = specResult.value();

        // spec.targetId() is the resolved target's id as set in buildSpec, so the endpoint info
        // always names the target actually probed.
        Ping.EndpointInfo endpointInfo = buildEndpointInfo(target, spec.targetId());

        return Result2.ok(new PingPlan(target, spec, endpointInfo));
    }

    /**
     * Chooses the ANY and OWN permission pair for the target's type, then applies the ownership
     * rule below.
     */
    private ServiceError checkPermission(User user, InferenceTargetResolver.ResolvedTarget target) {
        // The value of ownerId() is compared with the caller's id to decide ownership; a null value
        // never matches, so the caller then needs the ANY permission.
        UUID ownerId = target.ownerId();
        // Example: for an LLM owned by user A, user B holding only PING_LLM_OWN is denied, while A
        // holding the same permission is allowed.
        boolean isOwner = ownerId != null && ownerId.equals(user.getId());
        Permission anyPermission;
        Permission ownPermission;

        // Each target type has its own pair of permissions, so a right on embedders gives nothing
        // on rerankers or LLMs.
        switch (target.targetType()) {
            case EMBEDDER -> {
                anyPermission = Permission.PING_EMBEDDER_ANY;
                ownPermission = Permission.PING_EMBEDDER_OWN;
            }
            case RERANKER -> {
                anyPermission = Permission.PING_RERANKER_ANY;
                ownPermission = Permission.PING_RERANKER_OWN;
            }
            case LLM -> {
                anyPermission = Permission.PING_LLM_ANY;
                ownPermission = Permission.PING_LLM_OWN;
            }
            default -> {
                return ServiceError.permissionDenied("Unsupported target type");
            }
        }

        boolean hasAny = user.hasPermission(anyPermission);
        boolean hasOwn = user.hasPermission(ownPermission);

        // Owners may use either permission; everyone else needs the ANY permission.
        if (isOwner) {
            if (!hasAny && !hasOwn) {
                return ServiceError.permissionDenied("Permission denied");
            }
        } else if (!hasAny) {
            return ServiceError.permissionDenied("Permission denied");
        }

        return ServiceError.ok();
    }

    private Result2<PingSpec> buildSpec(Ping.PingConfig config,
            InferenceTargetResolver.ResolvedTarget target) {
        // Notices are collected in clamp order: count first, then max_in_flight, then payload
        // size.
        List<Ping.PingNotice> notices = new ArrayList<>();
        // Keys max_count, max_in_flight and max_payload_bytes are added only when that value was
        // clamped; runSession copies them into the summary.
        Map<String, String> appliedLimits = new HashMap<>();

        // Zero or negative counts fall back to DEFAULT_COUNT; counts above MAX_COUNT are cut to
        // it, with the notice reporting the raw requested value.
        int count = config.getCount();
        // Example: a count of 0 gives 4 with no notice; 250 gives 100 plus a notice whose
        // requested detail is 250.
        if (count <= 0) {
            count = DEFAULT_COUNT;
        }
        if (count > MAX_COUNT) {
            notices.add(Ping.PingNotice.newBuilder()
                    .setCode("COUNT_CLAMPED")
                    .setMessage("Probe count reduced to maximum allowed value")
                    .putDetails("requested", String.valueOf(config.getCount()))
                    .putDetails("applied", String.valueOf(MAX_COUNT))
                    .build());
            appliedLimits.put("max_count", String.valueOf(MAX_COUNT));
            count = MAX_COUNT;
        }

        long intervalMs = config.getIntervalMs();
        if (intervalMs < 0) {
            return Result2
                    .error(ServiceError.invalidArgument("interval_ms cannot be negative"));
        }
        // Zero means "use the default"; only negative values are rejected. This also holds for
        // timeout_ms.
        if (intervalMs == 0) {
            intervalMs = DEFAULT_INTERVAL_MS;
        }

        long timeoutMs = config.getTimeoutMs();
        if (timeoutMs < 0) {
            return Result2
                    .error(ServiceError.invalidArgument("timeout_ms cannot be negative"));
        }
        if (timeoutMs == 0) {
            timeoutMs = DEFAULT_TIMEOUT_MS;
        }

        // Whatever is requested, at most one probe is ever in flight; values above 1 are reported
        // as clamped.
        int maxInFlight = config.getMaxInFlight();
        // Zero or negative values become 1 without a notice; 8 gives 1 plus a CONCURRENCY_CLAMPED
        // notice with requested 8.
        if (maxInFlight <= 0) {
            maxInFlight = 1;
        }
        if (maxInFlight > 1) {
            notices.add(Ping.PingNotice.newBuilder()
                    .setCode("CONCURRENCY_CLAMPED")
                    .setMessage("max_in_flight reduced to 1 for current implementation")
                    .putDetails("requested", String.valueOf(config.getMaxInFlight()))
                    .putDetails("applied", "1")
                    .build());
            appliedLimits.put("max_in_flight", "1");
            maxInFlight = 1;
        }

        // An unspecified payload type becomes TEXT, and BINARY is rejected right after.
        Ping.PayloadType payloadType = config.getPayloadType() == Ping.PayloadType.PAYLOAD_TYPE_UNSPECIFIED
                ? Ping.PayloadType.PAYLOAD_TYPE_TEXT
                : config.getPayloadType();

        // This check runs after the count and concurrency checks, so a binary request fails even
        // when earlier steps produced notices, and those notices are dropped.
        if (payloadType == Ping.PayloadType.PAYLOAD_TYPE_BINARY) {
            return Result2
                    .error(ServiceError.invalidArgument("Binary payloads are not supported"));
        }

        // payloadString stays null only if the variant case matches none of the cases handled
        // below.
        String payloadString = null;
        int payloadSize = 0;

        switch (config.getPayloadVariantCase()) {
            // Only payload_size_bytes is clamped; an explicit payload is used as sent, and its
            // size is its raw byte length.
            case PAYLOAD -> {
                ByteString payloadBytes = config.getPayload();
                payloadString = payloadBytes.toStringUtf8();
                // payloadSize is taken from the bytes as received, not from the decoded string.
                payloadSize = payloadBytes.size();
            }
            case PAYLOAD_SIZE_BYTES -> {
                // The size is read as unsigned, so a value such as -1 becomes 4294967295 and is
                // then clamped to MAX_PAYLOAD_BYTES.
                long requested = Integer.toUnsignedLong(config.getPayloadSizeBytes());
                long size = requested;
                // Example: 10000 requested gives a notice with requested 10000 and applied 8192,
                // plus max_payload_bytes in the applied limits.
                if (size > MAX_PAYLOAD_BYTES) {
                    notices.add(Ping.PingNotice.newBuilder()
                            .setCode("PAYLOAD_CLAMPED")
                            .setMessage("payload_size_bytes reduced to maximum allowed value")
                            .putDetails("requested", String.valueOf(requested))
                            .putDetails("applied", String.valueOf(MAX_PAYLOAD_BYTES))
                            .build());
                    appliedLimits.put("max_payload_bytes", String.valueOf(MAX_PAYLOAD_BYTES));
                    size = MAX_PAYLOAD_BYTES;
                }
                // size is at most 8192 here, so the int cast keeps its value; a requested size of
                // 0 yields an empty payload.
                payloadString = buildPayload(target.targetType(), payloadType, (int) size);
                // Size is measured on the generated string, which can differ from the requested
                // size when it was clamped.
                payloadSize = payloadString.getBytes(StandardCharsets.UTF_8).length;
            }
            case PAYLOADVARIANT_NOT_SET -> {
                // With no payload given, the generated payload is 64 bytes, since every base
                // string in buildPayload is ASCII.
                payloadString = buildPayload(target.targetType(), payloadType, DEFAULT_PAYLOAD_SIZE);
                payloadSize = payloadString.getBytes(StandardCharsets.UTF_8).length;
            }
            default -> {
            }
        }

        // Labels are copied into an immutable map so the spec does not share the request's map.
        Map<String, String> labels = config.getLabelsMap().isEmpty()
                ? Map.of()
                : Map.copyOf(config.getLabelsMap());

        // jitter is passed through unchanged; notices and applied limits are wrapped as read-only
        // views before the spec is stored.
        return Result2.ok(new PingSpec(
                target.targetId(),
                count,
                intervalMs,
                timeoutMs,
                maxInFlight,
                config.getJitter(),
                payloadString,
                payloadType,
                payloadSize,
                labels,
                Collections.unmodifiableList(notices),
                Collections.unmodifiableMap(appliedLimits)));
    }

    /**
     * Drives a whole streamed session on the calling thread: notices, then one result per probe,
     * then a summary and onCompleted. Every response is counted as exactly one of ok, timeout or
     * error.
     */
    private void runSession(PingPlan plan, StreamObserver<Ping.PingServerMessage> observer) {
        PingSpec spec = plan.spec();

        // Clamp notices go out before any probe result, so a client sees the applied limits first.
        for (Ping.PingNotice notice : spec.notices()) {
            observer.onNext(
                    Ping.PingServerMessage.newBuilder()
                            .setNotice(notice)
                            .build());
        }

        // The target client is obtained once and reused for every probe. A failure here throws and
        // ends the stream through the caller's catch, after the notices were sent.
        PingResources resources = prepareResources(plan.target());
        // Holds RTTs only for probes counted as ok; it feeds the summary's min, max, average and
        // percentiles.
        List<Double> successRtts = new ArrayList<>();
        long totalBytesSent = 0;
        long totalBytesReceived = 0;
        int responses = 0;
        int okResponses = 0;
        int timeouts = 0;
        int errors = 0;

        // Taken before the first probe, so the elapsed time includes every probe and every sleep
        // between them.
        long sessionStart = System.nanoTime();
        for (int seq = 1; seq <= spec.count(); seq++) {
            // nanoTime gives the RTT because it is monotonic; Instant.now gives the wall-clock
            // timestamps reported in PingTiming.
            long requestNanos = System.nanoTime();
            long requestUnixNanos = toUnixNanos(Instant.now());
            ProbeOutcome outcome = probe(resources, spec);
            long responseNanos = System.nanoTime();
            long responseUnixNanos = toUnixNanos(Instant.now());
            // RTT comes from the nanoTime readings around the probe, not from the stopwatch inside
            // it; 2_500_000 ns gives 2.5 ms.
            double rttMs = (responseNanos - requestNanos) / 1_000_000.0;
            // A probe is judged against timeout_ms only after it returns, so a call that succeeds
            // but takes longer than the timeout is counted as a timeout, not as an ok response.
            boolean pastTimeout = rttMs > spec.timeoutMs();
            boolean success = outcome.isSuccess() && !pastTimeout;

            Ping.PingTiming timing = Ping.PingTiming.newBuilder()
                    .setServerReceivedTimeUnixNanos(requestUnixNanos)
                    .setServerSendTimeUnixNanos(responseUnixNanos)
                    .build();

            // Byte counts are cast to int for the result message, while the summary totals below
            // keep the long values.
            Ping.PingResult.Builder resultBuilder = Ping.PingResult.newBuilder()
                    .setEndpoint(plan.endpointInfo())
                    .setSeq(seq)
                    .setBytesSent((int) outcome.bytesSent())
                    .setBytesReceived((int) outcome.bytesReceived())
                    .setOk(success)
                    .setHttpStatus(outcome.httpStatus())
                    .setRttMs(rttMs)
                    .setTiming(timing)
                    .putAllMetadata(outcome.metadata());

            if (pastTimeout) {
                resultBuilder.setErrorMessage(
                        String.format("Probe exceeded timeout of %d ms", spec.timeoutMs()));
                timeouts++;
            } else if (!outcome.isSuccess()) {
                // An empty or null message from the outcome leaves error_message unset.
                if (!Strings.isNullOrEmpty(outcome.errorMessage())) {
                    resultBuilder.setErrorMessage(outcome.errorMessage());
                }
                errors++;
            } else {
                okResponses++;
                successRtts.add(rttMs);
            }

            observer.onNext(
                    Ping.PingServerMessage.newBuilder()
                            .setResult(resultBuilder.build())
                            .build());

            // responses counts every probe that ran, whatever its outcome.
            responses++;
            totalBytesSent += outcome.bytesSent();
            totalBytesReceived += outcome.bytesReceived();

            // No wait after the last probe, so the summary follows the final result immediately.
            if (seq < spec.count() && spec.intervalMs() > 0) {
                long waitMs = spec.intervalMs();
                if (spec.jitter()) {
                    // The factor falls in [0.95, 1.05), so a 1000 ms interval waits between 950
                    // and 1050 ms.
                    double factor = 0.95 + ThreadLocalRandom.current().nextDouble() * 0.1; // ±5%
                                                                                           // jitter
                    waitMs = Math.max(0, Math.round(spec.intervalMs() * factor));
                }
                try {
                    // The sleep blocks the thread that delivered the config message for the whole
                    // session.
                    Thread.sleep(waitMs);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and stops probing; the summary is still sent for
                    // the probes that ran.
                    Thread.currentThread().interrupt();
                    Logger.warn("Ping session interrupted during sleep");
                    break;
                }
            }
        }

        // Example: 4 probes 1000 ms apart take a little over 3 s, giving roughly 1.3 requests per
        // second.
        double elapsedSeconds = (System.nanoTime() - sessionStart) / 1_000_000_000.0;
        double requestsPerSecond = elapsedSeconds > 0 ? responses / elapsedSeconds : 0;
        double bytesPerSecond = elapsedSeconds > 0 ? (totalBytesSent + totalBytesReceived) / elapsedSeconds : 0;

        // requests is the planned count, so after an interrupted session it can be larger than
        // responses.
        Ping.PingSummary.Builder summaryBuilder = Ping.PingSummary.newBuilder()
                .setEndpoint(plan.endpointInfo())
                .setRequests(spec.count())
                .setResponses(responses)
                .setOk(okResponses)
                .setTimeouts(timeouts)
                .setErrors(errors)
                .setRequestsPerSecond(requestsPerSecond)
                .setBytesPerSecond(bytesPerSecond)
                .putAllAppliedLimits(spec.appliedLimits());

        // RTT statistics cover only successful probes and are left unset when none succeeded.
        if (!successRtts.isEmpty()) {
            summaryBuilder.setRttMinMs(Collections.min(successRtts));
            summaryBuilder.setRttMaxMs(Collections.max(successRtts));
            double avg = successRtts.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            summaryBuilder.setRttAvgMs(avg);
            // Example: ok RTTs of 10, 20, 30 and 40 ms give p50 25, p90 37 and p99 39.7.
            summaryBuilder.setRttP50Ms(percentile(successRtts, 0.5));
            summaryBuilder.setRttP90Ms(percentile(successRtts, 0.9));
            summaryBuilder.setRttP99Ms(percentile(successRtts, 0.99));
        }

        observer.onNext(
                Ping.PingServerMessage.newBuilder()
                        .setSummary(summaryBuilder.build())
                        .build());
        // The session completes the stream itself, so the caller in onNext only marks it finished.
        observer.onCompleted();
    }

    /**
     * Measures one probe exactly as one loop iteration in runSession, with seq 1 and the same
     * after-the-fact timeout check, but without counters, sleeps, notices or a summary.
     */
    private PingOnceResult runSingle(PingPlan plan) {
        // A failure fetching the client throws a StatusRuntimeException, which pingOnce turns into
        // onError.
        PingResources resources = prepareResources(plan.target());
        PingSpec spec = plan.spec();

        long requestNanos = System.nanoTime();
        long requestUnixNanos = toUnixNanos(Instant.now());
        ProbeOutcome outcome = probe(resources, spec);
        long responseNanos = System.nanoTime();
        long responseUnixNanos = toUnixNanos(Instant.now());
        double rttMs = (responseNanos - requestNanos) / 1_000_000.0;
        boolean pastTimeout = rttMs > spec.timeoutMs();
        boolean success = outcome.isSuccess() && !pastTimeout;

        Ping.PingTiming timing = Ping.PingTiming.newBuilder()
                .setServerReceivedTimeUnixNanos(requestUnixNanos)
                .setServerSendTimeUnixNanos(responseUnixNanos)
                .build();

        Ping.PingResult.Builder resultBuilder = Ping.PingResult.newBuilder()
                .setEndpoint(plan.endpointInfo())
                .setSeq(1)
                .setBytesSent((int) outcome.bytesSent())
                .setBytesReceived((int) outcome.bytesReceived())
                .setOk(success)
                .setHttpStatus(outcome.httpStatus())
                .setRttMs(rttMs)
                .setTiming(timing)
                .putAllMetadata(outcome.metadata());

        if (pastTimeout) {
            resultBuilder.setErrorMessage(
                    String.format("Probe exceeded timeout of %d ms", spec.timeoutMs()));
        } else if (!outcome.isSuccess() && !Strings.isNullOrEmpty(outcome.errorMessage())) {
            resultBuilder.setErrorMessage(outcome.errorMessage());
        }

        return new PingOnceResult(resultBuilder.build());
    }

    /**
     * Fetches the client for the target's type from Factories by target id and wraps it in
     * PingResources with the other two client slots null.
     */
    private PingResources prepareResources(InferenceTargetResolver.ResolvedTarget target) {
        try {
            // The switch has no default because it covers every TargetType2 constant; probe relies
            // on the same three cases.
            return switch (target.targetType()) {
                case EMBEDDER -> {
                    Result2<Embedder2> embedderResult = factories.embedderFactory().getEmbedder(target.targetId());
                    if (embedderResult.isError()) {
                        throw embedderResult.error().toGrpcStatus().asRuntimeException();
                    }
                    yield new PingResources(embedderResult.value(), null, null, target);
                }
                case RERANKER -> {
                    Result2<Reranker2> rerankerResult = factories.rerankerFactory().getReranker(target.targetId());
                    if (rerankerResult.isError()) {
                        throw rerankerResult.error().toGrpcStatus().asRuntimeException();
                    }
                    yield new PingResources(null, rerankerResult.value(), null, target);
                }
                case LLM -> {
                    Result2<ClientProvider> clientResult = factories.llmFactory().getClient(target.targetId());
                    if (clientResult.isError()) {
                        throw clientResult.error().toGrpcStatus().asRuntimeException();
                    }
                    yield new PingResources(null, null, clientResult.value(), target);
                }
            };
        } catch (StatusRuntimeException e) {
            // Status exceptions from the factories pass through unchanged; anything else becomes
            // INTERNAL carrying the original message and cause.
            throw e;
        } catch (Exception ex) {
            // Example: an exception with message "x" becomes INTERNAL with description "Failed to
            // prepare ping resources: x".
            throw Status.INTERNAL
                    .withDescription("Failed to prepare ping resources: " + ex.getMessage())
                    .withCause(ex)
                    .asRuntimeException();
        }
    }

    /**
     * Dispatches on the target type to the probe method whose client PingResources holds; the two
     * null slots are never read.
     */
    private ProbeOutcome probe(PingResources resources, PingSpec spec) {
        return switch (resources.target().targetType()) {
            case EMBEDDER -> probeEmbedder(resources.embedder(), spec);
            case RERANKER -> probeReranker(resources.reranker(), resources.target(), spec);
            case LLM -> probeLlm(resources.llm(), resources.target(), spec);
        };
    }

    /**
     * Embeds the payload once, timing only the embed call; bytes sent are the spec's payload size,
     * not a count of what the client transmits.
     */
    private ProbeOutcome probeEmbedder(Embedder2 embedder, PingSpec spec) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        Result2<List<DenseFloat32Vector>> embedResult = embedder.embed(
                EmbeddingTaskType.DIAGNOSTIC,
                spec.payload());
        stopwatch.stop();

        // An embedder error becomes a failure carrying the error code's HTTP code, with the code's
        // name under status_code and nothing counted as received.
        if (embedResult.isError()) {
            ServiceError error = embedResult.error();
            Map<String, String> metadata = Map.of("status_code", error.getCode().name());
            return ProbeOutcome.failure(
                    spec.payloadSize(),
                    0,
                    stopwatch.elapsed(TimeUnit.MILLISECONDS),
                    error.getCode().getHttpCode(),
                    error.getMessage(),
                    metadata);
        }

        List<DenseFloat32Vector> vectors = embedResult.value();
        // Only the first vector's dimension is counted: a 768-dimension vector gives 768 * 4 =
        // 3072 bytes received.
        int dimension = vectors.isEmpty() ? 0 : vectors.getFirst().dimension();
        long bytesReceived = dimension * Float.BYTES;
        Map<String, String> metadata = new HashMap<>();
        metadata.put("vector_dimension", String.valueOf(dimension));
        metadata.put("vector_count", String.valueOf(vectors.size()));

        // A successful embed always reports HTTP 200, whatever status the underlying call had.
        return ProbeOutcome.success(
                spec.payloadSize(),
                bytesReceived,
                stopwatch.elapsed(TimeUnit.MILLISECONDS),
                200,
                metadata);
    }

    /**
     * Reranks two synthetic hits against the payload used as the query; only the rerank call is
     * timed, since the samples are built before the stopwatch starts.
     */
    private ProbeOutcome probeReranker(Reranker2 reranker,
            InferenceTargetResolver.ResolvedTarget target, PingSpec spec) {
        List<LanvivioResultSet.ResultHit> samples = buildSamples(spec.payload(), target);
        Stopwatch stopwatch = Stopwatch.createStarted();
        Result2<List<LanvivioResultSet.ResultHit>> rerankResult = reranker.rerank(spec.payload(), samples);
        stopwatch.stop();

        if (rerankResult.isError()) {
            ServiceError error = rerankResult.error();
            Map<String, String> metadata = Map.of("status_code", error.getCode().name());
            // Bytes sent add the UTF-8 length of each hit's non-null text to the query's length,
            // on failure as on success.
            return ProbeOutcome.failure(
                    payloadBytes(samples, spec.payload()),
                    0,
                    stopwatch.elapsed(TimeUnit.MILLISECONDS),
                    error.getCode().getHttpCode(),
                    error.getMessage(),
                    metadata);
        }

        List<LanvivioResultSet.ResultHit> scored = rerankResult.value();
        Map<String, String> metadata = new HashMap<>();
        metadata.put("input_items", String.valueOf(samples.size()));
        metadata.put("output_items", String.valueOf(scored.size()));
        // The top score is taken from the first hit returned, or 0 when the reranker returns none.
        double topScore = scored.isEmpty() ? 0 : scored.getFirst().score();
        metadata.put("top_score", String.format("%.4f", topScore));

        // No bytes are counted as received for a reranker, even on success; the scores appear only
        // in metadata.
        return ProbeOutcome.success(
                payloadBytes(samples, spec.payload()),
                0,
                stopwatch.elapsed(TimeUnit.MILLISECONDS),
                200,
                metadata);
    }

    /**
     * Sends one chat completion with the payload as the only user message and counts the first
     * choice's text as bytes received.
     */
    private ProbeOutcome probeLlm(ClientProvider client,
            InferenceTargetResolver.ResolvedTarget target, PingSpec spec) {
        LlmConfig llmConfig = target.llmOptional().orElse(null);
        // Temperature is sent when there is no stored LLM config, or when the config says sampling
        // parameters are supported; a config without capabilities omits it.
        boolean supportsTemperature = llmConfig == null
                || (llmConfig.getCapabilities() != null
                        && llmConfig.getCapabilities().getSupportsSamplingParameters());

        ChatCompletionCreateParams.Builder builder = ChatCompletionCreateParams.builder()
                .model(target.modelName())
                .maxCompletionTokens(16L)
                .addUserMessage(spec.payload());
        if (supportsTemperature) {
            builder.temperature(0.0);
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            ChatCompletion completion = client.getClient()
                    .chat()
                    .completions()
                    .create(builder.build());
            stopwatch.stop();

            String content = "";
            if (!completion.choices().isEmpty()) {
                // An empty choice list or a message without content gives an empty string, so
                // bytes received is then 0.
                content = completion.choices().getFirst().message().content().orElse("");
            }
            Map<String, String> metadata = new HashMap<>();
            metadata.put("choice_count", String.valueOf(completion.choices().size()));
            metadata.put("completion_id", completion.id());

            long bytesReceived = content.getBytes(StandardCharsets.UTF_8).length;
            return ProbeOutcome.success(
                    spec.payloadSize(),
                    bytesReceived,
                    stopwatch.elapsed(TimeUnit.MILLISECONDS),
                    200,
                    metadata);
        } catch (OpenAIServiceException serviceError) {
            // Provider errors keep the provider's HTTP status code; its code and param are added
            // to metadata only when present.
            stopwatch.stop();
            Map<String, String> metadata = new HashMap<>();
            serviceError.code().ifPresent(code -> metadata.put("provider_code", code));
            serviceError.param().ifPresent(param -> metadata.put("provider_param", param));
            return ProbeOutcome.failure(
                    spec.payloadSize(),
                    0,
                    stopwatch.elapsed(TimeUnit.MILLISECONDS),
                    serviceError.statusCode(),
                    serviceError.getMessage(),
                    metadata);
        } catch (Exception ex) {
            // Any other exception is reported as status 500 with its simple class name, and its
            // message may be null.
            stopwatch.stop();
            return ProbeOutcome.failure(
                    spec.payloadSize(),
                    0,
                    stopwatch.elapsed(TimeUnit.MILLISECONDS),
                    500,
                    ex.getMessage(),
                    Map.of("exception", ex.getClass().getSimpleName()));
        }
    }

    // Builds two synthetic hits so the reranker has something to score.
    private List<LanvivioResultSet.ResultHit> buildSamples(String payload,
            InferenceTargetResolver.ResolvedTarget target) {
        List<LanvivioResultSet.ResultHit> samples = new ArrayList<>();
        // Samples are owned by the target's ownerId() when present, otherwise by a fresh random id.
        UUID defaultOwner = target.ownerId() != null ? target.ownerId() : IdGenerator.newId();
        Instant now = Instant.now();

        // Exactly two hits are built; the second one's text is the payload followed by " sample",
        // so the two texts differ.
        for (int i = 0; i < 2; i++) {
            UUID memoryId = IdGenerator.newId();
            UUID chunkId = IdGenerator.newId();
            UUID spaceId = IdGenerator.newId();
            // Creation and update are both stamped with the same instant and the same owner.
            AuditInfo audit = new AuditInfo(now, now, defaultOwner, defaultOwner);

            MemoryChunk2 chunk = new MemoryChunk2(
                    chunkId,
                    memoryId,
                    i,
                    payload + (i == 0 ? "" : " sample"),
                    MemoryRecord.ProcessingStatus.COMPLETED,
                    0,
                    payload.length(),
                    audit);

            // Each sample gets fresh memory, chunk and space ids, and the memory carries the same
            // owner and instant as the chunk.
            MemoryOuterClass.Memory memory = buildMemory(memoryId, spaceId, defaultOwner, now);

            samples.add(new LanvivioResultSet.ResultHit(
                    chunk,
                    memory,
                    -0.1 * (i + 1),
                    target.targetId(),
                    spaceId));
        }
        return samples;
    }

    /**
     * Builds a plain-text memory already marked COMPLETED, whose created and updated fields both
     * use the given owner and instant.
     */
    private MemoryOuterClass.Memory buildMemory(UUID memoryId, UUID spaceId, UUID ownerId, Instant instant) {
        return MemoryOuterClass.Memory.newBuilder()
                .setMemoryId(IdGenerator.toProtoId(memoryId))
                .setSpaceId(IdGenerator.toProtoId(spaceId))
                .setContentType("text/plain")
                .setProcessingStatus(MemoryOuterClass.ProcessingStatus.COMPLETED)
                .setCreatedAt(TimestampConverter.toTimestamp(instant))
                .setUpdatedAt(TimestampConverter.toTimestamp(instant))
                .setCreatedById(IdGenerator.toProtoId(ownerId))
                .setUpdatedById(IdGenerator.toProtoId(ownerId))
                .build();
    }

    /**
     * Example: a 5-byte ASCII query with hit texts of 5 and 12 bytes gives 22; a null text adds
     * nothing.
     */
    private long payloadBytes(List<LanvivioResultSet.ResultHit> samples, String payload) {
        long total = payload.getBytes(StandardCharsets.UTF_8).length;
        for (LanvivioResultSet.ResultHit hit : samples) {
            String text = hit.getText();
            if (text != null) {
                total += text.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return total;
    }

    /**
     * Returns 0 for an empty list.
     */
    private double percentile(List<Double> values, double percentile) {
        if (values.isEmpty()) {
            return 0;
        }
        // Sorts a copy, so the caller's list keeps probe order.
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // Linear interpolation between the closest ranks. For values 10, 20, 30 and 40: p90 gives
        // rank 2.7, so 30 * 0.3 + 40 * 0.7 = 37; p50 gives rank 1.5, so 25.
        double rank = percentile * (sorted.size() - 1);
        // With a single value the rank is 0, so both indexes are 0 and that value is returned
        // unchanged.
        int lowerIndex = (int) Math.floor(rank);
        int upperIndex = (int) Math.ceil(rank);
        if (lowerIndex == upperIndex) {
            return sorted.get(lowerIndex);
        }
        // weight is the fractional part of the rank, the share taken from the upper value.
        double weight = rank - lowerIndex;
        return sorted.get(lowerIndex) * (1 - weight) + sorted.get(upperIndex) * weight;
    }

    /**
     * Example: 2 seconds plus 500 nanos gives 2_000_000_500.
     */
    private static long toUnixNanos(Instant instant) {
        return TimeUnit.SECONDS.toNanos(instant.getEpochSecond()) + instant.getNano();
    }

    /**
     * Repeats or cuts a fixed base string to exactly size bytes; the base depends on the payload
     * type and, for text, on the target type.
     */
    private String buildPayload(InferenceTargetResolver.TargetType2 targetType, Ping.PayloadType payloadType, int size) {
        String base;
        switch (payloadType) {
            // The JSON base is the same for every target type.
            case PAYLOAD_TYPE_JSON -> base = "{\"ping\":true}";
            case PAYLOAD_TYPE_TEXT, PAYLOAD_TYPE_UNSPECIFIED -> {
                base = switch (targetType) {
                    case EMBEDDER -> "LanviVio embedder ping";
                    case RERANKER -> "LanviVio reranker ping";
                    case LLM -> "Respond with the word pong.";
                };
            }
            // Any other payload type value falls back to "ping"; BINARY never arrives here because
            // buildSpec rejects it first.
            default -> base = "ping";
        }

        byte[] baseBytes = base.getBytes(StandardCharsets.UTF_8);
        // All base strings are ASCII, so bytes and characters match. Size 10 with "LanviVio
        // embedder ping" keeps its first 10 bytes; size 30 repeats the base twice (42) and trims
        // it to 30.
        if (baseBytes.length >= size) {
            // A size of 0 returns an empty string.
            return new String(baseBytes, 0, size, StandardCharsets.UTF_8);
        }
        StringBuilder builder = new StringBuilder(size);
        // Appends whole copies until the length reaches at least size, then trims the excess.
        while (builder.length() < size) {
            builder.append(base);
        }
        if (builder.length() > size) {
            builder.setLength(size);
        }
        return builder.toString();
    }

    /**
     * Reports the target's type, id, joined endpoint, provider and model name for every result and
     * summary.
     */
    private Ping.EndpointInfo buildEndpointInfo(InferenceTargetResolver.ResolvedTarget target,
            UUID actualTargetId) {
        String endpoint = target.endpointUrl();
        // A null or empty kind leaves the identifier alone.
        if (!Strings.isNullOrEmpty(target.apiPath())) {
            // Joins identifier and kind with exactly one slash: "a/" + "/b" and "a" + "b" both
            // give "a/b", and a one-sided slash is kept as is.
            if (endpoint.endsWith("/") && target.apiPath().startsWith("/")) {
                endpoint = endpoint + target.apiPath().substring(1);
            } else if (!endpoint.endsWith("/") && !target.apiPath().startsWith("/")) {
                endpoint = endpoint + "/" + target.apiPath();
            } else {
                endpoint = endpoint + target.apiPath();
            }
        }

        // The id reported is actualTargetId, which buildPlan passes as the resolved target's own
        // id.
        return Ping.EndpointInfo.newBuilder()
                .setTargetType(toProtoTargetType(target.targetType()))
                .setTargetId(IdGenerator.toProtoId(actualTargetId))
                .setResolvedEndpoint(endpoint)
                .setProvider(target.provider())
                .setModelIdentifier(target.modelName())
                .build();
    }

    /**
     * Never yields TARGET_TYPE_UNSPECIFIED, so a resolved target always maps to one of the three
     * concrete proto types.
     */
    private Ping.TargetType toProtoTargetType(InferenceTargetResolver.TargetType2 targetType) {
        return switch (targetType) {
            case EMBEDDER -> Ping.TargetType.TARGET_TYPE_EMBEDDER;
            case RERANKER -> Ping.TargetType.TARGET_TYPE_RERANKER;
            case LLM -> Ping.TargetType.TARGET_TYPE_LLM;
        };
    }

    /**
     * Dependencies the service needs: the data source used by the resolver and one factory per
     * target type.
     */
    public record Factories(
            HikariDataSource dataSource,
            EmbedderFactory embedderFactory,
            RerankerFactory rerankerFactory,
            LlmClientFactory llmFactory) {
    }

    /**
     * Everything resolved and validated for one ping request.
     */
    private record PingPlan(InferenceTargetResolver.ResolvedTarget target, PingSpec spec,
            Ping.EndpointInfo endpointInfo) {
    }

    /**
     * Settings after defaults and clamping, plus the notices and applied limits that describe what
     * was changed.
     */
    private record PingSpec(
            UUID targetId,
            int count,
            long intervalMs,
            long timeoutMs,
            int maxInFlight,
            boolean jitter,
            String payload,
            Ping.PayloadType payloadType,
            int payloadSize,
            Map<String, String> labels,
            List<Ping.PingNotice> notices,
            Map<String, String> appliedLimits) {
    }

    /**
     * Exactly one of the three clients is set, matching the target's type; probe() reads only that
     * one.
     */
    private record PingResources(@Nullable Embedder2 embedder, @Nullable Reranker2 reranker,
            @Nullable ClientProvider llm,
            InferenceTargetResolver.ResolvedTarget target) {
    }

    /**
     * The rttMs stored here is the stopwatch time in whole milliseconds; the reported RTT is
     * measured by the callers.
     */
    private record ProbeOutcome(boolean success, long bytesSent, long bytesReceived, double rttMs, int httpStatus,
            @Nullable String errorMessage, Map<String, String> metadata) {
        static ProbeOutcome success(long bytesSent, long bytesReceived, double rttMs, int httpStatus,
                Map<String, String> metadata) {
            // Success stores an empty error message; callers check for null or empty, so both mean
            // "no message".
            return new ProbeOutcome(true, bytesSent, bytesReceived, rttMs, httpStatus, "", metadata);
        }

        /**
         * errorMessage may be null, for example when an exception has no message; callers treat
         * null like empty.
         */
        static ProbeOutcome failure(long bytesSent, long bytesReceived, double rttMs, int httpStatus,
                @Nullable String errorMessage, Map<String, String> metadata) {
            return new ProbeOutcome(false, bytesSent, bytesReceived, rttMs, httpStatus, errorMessage, metadata);
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Carries the single result that pingOnce sends before completing.
     */
    private record PingOnceResult(Ping.PingResult result) {
    }
}
