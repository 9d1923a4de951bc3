/*
 * Runs a small in-process gRPC service behind AuthInterceptor and AuthContextHolder. It checks
 * which user a call is attributed to and which status code a failed key lookup produces. Requests
 * and responses use a plain UTF-8 string marshaller instead of protobuf messages, and the
 * authenticator is a lambda over fixed key strings. Each test opens a fresh server and channel
 * under a generated name and closes them afterwards.
 */
package com.lanvivio.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvivio.StringSet;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import com.google.gson.JsonObject;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

class AuthContextHolderTest {

    /**
     * Bytes on the wire are the UTF-8 encoding of the string. A read error is rethrown unchecked
     * because parse cannot throw IOException.
     */
    private static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };
    /**
     * A unary method with string request and response, registered under the test.Auth service.
     */
    private static final MethodDescriptor<String, String> WHO_AM_I = method("test.Auth/WhoAmI");

    private final User alice = new TestUser("alice");
    private ApiKeyLastUsedTracker tracker;
    private Server server;
    private ManagedChannel channel;

    @BeforeEach
    void start() throws IOException {
        // good-key resolves to alice, broken-key to a lookup failure, and any other key to no
        // user.
        ApiKeyAuthenticator authenticator = new ApiKeyAuthenticator(key -> switch (key) {
            case "good-key" -> Result2.success(Optional.of(alice));
            case "broken-key" -> Result2.failure(ServiceError.unavailable("database down"));
            default -> Result2.success(Optional.empty());
        });
        // The tracker is only handed usage in database mode, so it never opens a connection here.
        tracker = new ApiKeyLastUsedTracker(new PGSimpleDataSource(), Duration.ofHours(1));
        ServerServiceDefinition service = ServerServiceDefinition.builder("test.Auth")
                .addMethod(WHO_AM_I, ServerCalls.asyncUnaryCall((request, observer) -> {
                    // This is whatever user the interceptor attached for the call; null means no
                    // user and is reported as anonymous.
                    User user = AuthContextHolder.current.get();
                    observer.onNext(user == null ? "anonymous" : user.getUsername());
                    observer.onCompleted();
                }))
                .build();
        // A generated name keeps each test's server separate. directExecutor on both sides runs
        // handlers without a separate thread pool.
        String name = InProcessServerBuilder.generateName();
        server = InProcessServerBuilder.forName(name).directExecutor()
                .addService(ServerInterceptors.intercept(service, new AuthInterceptor(
                        new StringSet(), new AuthContextHolder(authenticator, tracker))))
                .build().start();
        channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    }

    @AfterEach
    void stop() {
        channel.shutdownNow();
        server.shutdownNow();
        tracker.close();
    }

    /**
     * REST clients may send the key as a bearer token; a failed key lookup is a server fault, not a
     * refusal of the caller.
     */
    @Test
    void bearerTokenAuthenticatesAndLookupFailureIsInternal() {
        // The key reaches the authenticator from the authorization header after the Bearer prefix,
        // and the handler sees alice.
        assertEquals("alice", call(WHO_AM_I, "authorization", "Bearer good-key").run());
        // A failing lookup surfaces as INTERNAL, not as an authentication status.
        assertEquals(Status.Code.INTERNAL, codeOf(call(WHO_AM_I, "x-api-key", "broken-key")));
    }

    private interface Call {
        String run();
    }

    /**
     * Returns a deferred call so codeOf can run it inside assertThrows. A null header sends no
     * metadata, and the request body is always empty.
     */
    private Call call(MethodDescriptor<String, String> method, String header, String value) {
        Metadata headers = new Metadata();
        if (header != null) {
            headers.put(Metadata.Key.of(header, Metadata.ASCII_STRING_MARSHALLER), value);
        }
        return () -> ClientCalls.blockingUnaryCall(
                io.grpc.ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers)),
                method, CallOptions.DEFAULT, "");
    }

    /**
     * Fails the test unless the call throws a StatusRuntimeException, then returns that
     * exception's status code.
     */
    private static Status.Code codeOf(Call call) {
        return assertThrows(StatusRuntimeException.class, call::run).getStatus().getCode();
    }

    private static MethodDescriptor<String, String> method(String fullName) {
        return MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(fullName)
                .setRequestMarshaller(TEXT)
                .setResponseMarshaller(TEXT)
                .build();
    }

    /**
     * The record component is named getUsername so that its accessor implements User.getUsername.
     * Every other member returns a fixed value, and no permission is granted.
     */
    private record TestUser(String getUsername) implements User {
        @Override public UUID getId() { return new UUID(0, 1); }
        @Override public String getEmail() { return getUsername + "@example.test"; }
        @Override public Instant getCreatedTime() { return Instant.EPOCH; }
        @Override public Instant getUpdatedTime() { return Instant.EPOCH; }
        @Override public Instant getLastActiveTime() { return Instant.EPOCH; }
        @Override public JsonObject toJson() { return new JsonObject(); }
        @Override public boolean isActiveAt(Instant time) { return true; }
        @Override public boolean isActive() { return true; }
        @Override public boolean hasPermission(Permission permission) { return false; }
    }
}
