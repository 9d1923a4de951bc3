/*
 * The contract for rate-limit checks: an implementation gets the service, method and optional user
 * of a call and returns a decision to allow or deny it. A denial may carry a retry delay.
 */
package com.lanvivio.ratelimit;

import com.lanvivio.auth.User;

import java.time.Duration;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface RateLimiter {
    Decision check(CallInfo callInfo);

    record CallInfo(String service, String method, @Nullable User user) {
        public String fullName() {
            // Rebuilds the "service/method" form the interceptor split apart; an empty method
            // gives a name ending in a slash.
            return service + "/" + method;
        }

        public String getService() {
            return service;
        }

        public String getMethod() {
            return method;
        }

        public @Nullable User getUser() {
            return user;
        }
    }

    /**
     * Decisions from allow() never carry a delay, and a denial may carry one or none.
     */
    record Decision(boolean allowed, @Nullable Duration retryAfter) {
        public static Decision allow() {
            return new Decision(true, null);
        }

        public static Decision denied(@Nullable Duration retryAfter) {
            return new Decision(false, retryAfter);
        }

        public Optional<Duration> getRetryAfterOptional() {
            return Optional.ofNullable(retryAfter);
        }

        public @Nullable Duration getRetryAfter() {
            return retryAfter;
        }
    }
}
