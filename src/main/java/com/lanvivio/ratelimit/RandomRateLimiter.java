/*
 * Allows or denies each call by a coin flip, ignoring the call itself, and gives every denial the
 * same retry hint, one second by default.
 */
package com.lanvivio.ratelimit;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

public class RandomRateLimiter implements RateLimiter {
    private final Duration retryAfter;

    public RandomRateLimiter() {
        this(Duration.ofSeconds(1));
    }

    public RandomRateLimiter(Duration retryAfter) {
        this.retryAfter = retryAfter;
    }

    @Override
    public Decision check(CallInfo callInfo) {
        return ThreadLocalRandom.current().nextBoolean()
                ? Decision.allow()
                : Decision.denied(retryAfter);
    }
}
