/*
 * Turns the rate-limit caps of a license into a function that picks a token bucket for each call.
 * toBucketProvider builds one Bucket per configured entry up front, from its capacity, refill
 * policy, optional initial tokens and id, and pairs it with its endpoint patterns. The returned
 * function holds on to these buckets, so every call routed to an entry draws from the same shared
 * token state. A license with no caps or no buckets yields a function that returns null for every
 * call, which BucketRateLimiter treats as allow.
 */
package com.lanvivio.ratelimit;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.BandwidthBuilder;
import io.github.bucket4j.Bucket;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public final class LicenseBuckets {
    private LicenseBuckets() {
    }

    /**
     * Invalid bucket settings throw while the buckets are built, before any function is returned,
     * so one bad entry rejects the whole license.
     */
    public static Function<RateLimiter.CallInfo, @Nullable Bucket> toBucketProvider(License license) {
        Objects.requireNonNull(license, "license");
        var caps = license.getPayload().hasCaps()
                ? license.getPayload().getCaps()
                : null;

        if (caps == null || caps.getBucketsCount() == 0) {
            return info -> null;
        }

        List<BucketEntry> entries = new ArrayList<>();
        for (LicensePayload.RateLimitBucket bucketConfig : caps.getBucketsList()) {
            Bucket bucket = buildBucket(bucketConfig);
            List<LicensePayload.EndpointPattern> endpoints = bucketConfig.getEndpointsList();
            // An empty pattern list is stored as null, and the entry then matches every call.
            entries.add(new BucketEntry(bucket, endpoints.isEmpty() ? null : List.copyOf(endpoints)));
        }

        // The first bucket whose endpoint patterns match the call applies.
        return info -> {
            // Entries are tried in the license's bucket order, so an entry without patterns placed
            // first takes every call and later entries are never reached.
            for (BucketEntry entry : entries) {
                if (entry.matches(info)) {
                    return entry.bucket;
                }
            }
            return null;
        };
    }

    private static Bucket buildBucket(LicensePayload.RateLimitBucket bucketConfig) {
        Bandwidth bandwidth = toBandwidth(bucketConfig);
        return Bucket.builder().addLimit(bandwidth).build();
    }

    private static Bandwidth toBandwidth(LicensePayload.RateLimitBucket bucketConfig) {
        // Counts are read as unsigned 32-bit values, so a raw int of -1 becomes 4294967295 tokens
        // instead of a negative capacity.
        BandwidthBuilder.BandwidthBuilderBuildStage buildStage = applyRefill(Bandwidth.builder()
                .capacity(Integer.toUnsignedLong(bucketConfig.getCapacity())), bucketConfig.getRefill());

        // Without explicit initial tokens the library default applies.
        if (bucketConfig.hasInitialTokens()) {
            buildStage = buildStage.initialTokens(Integer.toUnsignedLong(bucketConfig.getInitialTokens()));
        }
        // A blank id is left unset rather than passed to the builder.
        if (!bucketConfig.getId().isBlank()) {
            buildStage = buildStage.id(bucketConfig.getId());
        }

        return buildStage.build();
    }

    private static BandwidthBuilder.BandwidthBuilderBuildStage applyRefill(BandwidthBuilder.BandwidthBuilderRefillStage refillStage,
            LicensePayload.RefillPolicy policy) {
        // The builder offers no build stage without a refill, so a bucket lacking a refill policy
        // is rejected.
        if (policy == null || policy.getPolicyCase() == LicensePayload.RefillPolicy.PolicyCase.POLICY_NOT_SET) {
            throw new IllegalArgumentException("Rate limit bucket is missing refill policy");
        }

        // The two aligned variants anchor refills at an absolute first refill time, read as epoch
        // milliseconds.
        return switch (policy.getPolicyCase()) {
            case GREEDY -> refillStage.refillGreedy(Integer.toUnsignedLong(policy.getGreedy().getTokens()),
                    toDuration(policy.getGreedy().getPeriod()));
            case INTERVAL -> refillStage.refillIntervally(Integer.toUnsignedLong(policy.getInterval().getTokens()),
                    toDuration(policy.getInterval().getPeriod()));
            case INTERVAL_ALIGNED -> refillStage.refillIntervallyAligned(
                    Integer.toUnsignedLong(policy.getIntervalAligned().getTokens()),
                    toDuration(policy.getIntervalAligned().getPeriod()),
                    Instant.ofEpochMilli(policy.getIntervalAligned().getFirstRefillTimeEpochMs()));
            case INTERVAL_ALIGNED_ADAPTIVE -> refillStage.refillIntervallyAlignedWithAdaptiveInitialTokens(
                    Integer.toUnsignedLong(policy.getIntervalAlignedAdaptive().getTokens()),
                    toDuration(policy.getIntervalAlignedAdaptive().getPeriod()),
                    Instant.ofEpochMilli(policy.getIntervalAlignedAdaptive().getFirstRefillTimeEpochMs()));
            // Unreachable after the check above; listed so the switch covers every case.
            case POLICY_NOT_SET -> throw new IllegalStateException("Unexpected refill policy state");
        };
    }

    private static Duration toDuration(LicensePayload.Duration duration) {
        if (duration == null || duration.getUnit() == LicensePayload.DurationUnit.DURATION_UNIT_UNSPECIFIED) {
            throw new IllegalArgumentException("Refill duration must be specified");
        }

        long value = duration.getValue();
        return switch (duration.getUnit()) {
            case NANOSECONDS -> Duration.ofNanos(value);
            // multiplyExact throws ArithmeticException instead of wrapping on overflow; for
            // example, 1500 microseconds becomes 1500000 ns.
            case MICROSECONDS -> Duration.ofNanos(Math.multiplyExact(value, 1_000L));
            case MILLISECONDS -> Duration.ofMillis(value);
            case SECONDS -> Duration.ofSeconds(value);
            case MINUTES -> Duration.ofMinutes(value);
            case HOURS -> Duration.ofHours(value);
            case DAYS -> Duration.ofDays(value);
            // UNRECOGNIZED covers unit numbers unknown to the generated enum, which fail with an
            // exception instead of a silent default.
            case DURATION_UNIT_UNSPECIFIED, UNRECOGNIZED ->
                    throw new IllegalArgumentException("Unsupported duration unit: " + duration.getUnit());
        };
    }

    private record BucketEntry(Bucket bucket, @Nullable List<LicensePayload.EndpointPattern> endpoints) {
        BucketEntry {
            Objects.requireNonNull(bucket, "bucket");
        }

        boolean matches(RateLimiter.CallInfo callInfo) {
            // A bucket without endpoint patterns applies to every call.
            if (endpoints == null || endpoints.isEmpty()) {
                return true;
            }
            for (LicensePayload.EndpointPattern endpoint : endpoints) {
                if (matchesEndpoint(endpoint, callInfo)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean matchesEndpoint(LicensePayload.EndpointPattern endpoint, RateLimiter.CallInfo callInfo) {
        // Service and method must both match, and an absent matcher matches anything, so a pattern
        // with neither part applies to every call.
        return matchesService(endpoint.hasService() ? endpoint.getService() : null, callInfo.getService())
                && matchesMethod(endpoint.hasMethod() ? endpoint.getMethod() : null, callInfo.getMethod());
    }

    private static boolean matchesService(LicensePayload.ServiceMatcher matcher, String service) {
        if (matcher == null) {
            return true;
        }
        return switch (matcher.getMatcherCase()) {
            case WILDCARD -> true;
            // Names are compared exactly and case-sensitively against the service part of the full
            // method name.
            case NAME -> matcher.getName().equals(service);
            // A matcher with no case set behaves like a wildcard.
            case MATCHER_NOT_SET -> true;
        };
    }

    private static boolean matchesMethod(LicensePayload.@Nullable MethodMatcher matcher, String method) {
        if (matcher == null) {
            return true;
        }
        return switch (matcher.getMatcherCase()) {
            case WILDCARD -> true;
            case NAME -> matcher.getName().equals(method);
            case MATCHER_NOT_SET -> true;
        };
    }
}
