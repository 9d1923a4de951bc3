/*
 * Turns a bucket chosen per call into a rate-limit decision by taking one token from it. Calls for
 * which the provider returns no bucket are always allowed.
 */
package com.lanvivio.ratelimit;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.ConsumptionProbe;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class BucketRateLimiter implements RateLimiter {
    private final Function<CallInfo, @Nullable Bucket> bucketProvider;

    public BucketRateLimiter(Function<CallInfo, @Nullable Bucket> bucketProvider) {
        this.bucketProvider = Objects.requireNonNull(bucketProvider, "bucketProvider");
    }

    @Override
    public Decision check(CallInfo callInfo) {
        @Nullable Bucket bucket = bucketProvider.apply(callInfo);
        if (bucket == null) {
            return Decision.allow();
        }

        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            return Decision.allow();
        }

        long nanosToWait = probe.getNanosToWaitForRefill();
        // A negative wait becomes no retry hint, so the interceptor then sends no retry-after
        // trailer.
        Duration retryAfter = nanosToWait >= 0 ? Duration.ofNanos(nanosToWait) : null;
        return Decision.denied(retryAfter);
    }
}
