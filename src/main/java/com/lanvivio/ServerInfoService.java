package com.lanvivio;

import com.google.protobuf.util.Timestamps;

import lanvivio.v1.System.GetServerInfoRequest;
import lanvivio.v1.System.GetServerInfoResponse;
import lanvivio.v1.SystemServiceGrpc;

import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the SystemService gRPC service that provides server information.
 * This service is responsible for returning information about the server, including
 * version information, capabilities, and other metadata.
 */
public final class ServerInfoService extends SystemServiceGrpc.SystemServiceImplBase {
    /**
     * Needs three leading dot-separated numbers, with any suffix allowed; "1.4.2-dirty" gives 1, 4
     * and 2.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+).*$");

    private final String version;
    private final Optional<String> gitCommit;
    private final Optional<String> gitDescribe;
    private final Optional<Instant> buildTime;
    private final Map<String, String> capabilities;

    /**
     * Creates a new server info service with the given metadata.
     *
     * @param version     the server version
     * @param gitCommit   the git commit hash
     * @param gitDescribe the git describe output
     * @param buildTime   the build time
     * @param capabilities the server capabilities
     */
    public ServerInfoService(
            Optional<String> version,
            Optional<String> gitCommit,
            Optional<String> gitDescribe,
            Optional<Instant> buildTime,
            Map<String, String> capabilities
    ) {
        // An absent or blank version becomes "0.0.0-dev", so the stored version is never blank and
        // parses as 0.0.0.
        this.version = version.filter(s -> !s.isBlank()).orElse("0.0.0-dev");
        this.gitCommit = Objects.requireNonNull(gitCommit, "gitCommit");
        this.gitDescribe = Objects.requireNonNull(gitDescribe, "gitDescribe");
        this.buildTime = Objects.requireNonNull(buildTime, "buildTime");
        // Immutable copy, so later changes to the caller's map do not show up in responses.
        this.capabilities = Map.copyOf(Objects.requireNonNull(capabilities, "capabilities"));
    }

    @Override
    public void getServerInfo(GetServerInfoRequest request, StreamObserver<GetServerInfoResponse> responseObserver) {
        Matcher versionMatcher = VERSION_PATTERN.matcher(version);
        int major = 0;
        int minor = 0;
        int patch = 0;
        
        if (versionMatcher.matches()) {
            // Fails when a part exceeds the int range, e.g. "99999999999.0.0". All three parts are
            // then reset to 0, even ones that already parsed.
            try {
                major = Integer.parseInt(versionMatcher.group(1));
                minor = Integer.parseInt(versionMatcher.group(2));
                patch = Integer.parseInt(versionMatcher.group(3));
            } catch (NumberFormatException e) {
                // Fall back to default values if parsing fails
                patch = 0;
                minor = 0;
                major = 0;
            }
        }
        
        // Marked dirty if either the version or the git describe text contains "dirty".
        boolean isDirty = version.contains("dirty");
        if (!isDirty) {
            // Check git describe for dirty flag if not already detected in version
            isDirty = gitDescribe.map(s -> s.contains("dirty")).orElse(false);
        }

        GetServerInfoResponse.Builder responseBuilder = GetServerInfoResponse.newBuilder()
                .setVersion(version)
                .setMajor(major)
                .setMinor(minor)
                .setPatch(patch)
                .setDirty(isDirty)
                .putAllCapabilities(capabilities);
        
        gitCommit.ifPresent(responseBuilder::setGitCommit);
        // Without git describe output, the version string is sent in its place.
        gitDescribe.or(() -> Optional.of(version)).ifPresent(responseBuilder::setGitDescribe);
        // Sent with millisecond precision, so any finer part of the instant is dropped.
        buildTime.ifPresent(time -> 
            responseBuilder.setBuildTime(Timestamps.fromMillis(time.toEpochMilli()))
        );

        // Unary call: exactly one response, then completion.
        responseObserver.onNext(responseBuilder.build());
        responseObserver.onCompleted();
    }
}
