/*
 * Runs a callback on a freshly acquired JDBC connection, retrying only when acquiring that
 * connection fails with SQLTransientException. execute loops up to maxAttempts times: each pass
 * asks the supplier for a connection, hands it to the callback, and closes any acquired connection
 * in a finally block whether the callback returned or threw. After a failed acquisition it pauses
 * for the fixed backoff through the Sleeper and then runs the optional hook, which also runs once
 * after a successful callback.
 */
package com.lanvivio.convert2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public class RetryingConnectionRunner {

    @FunctionalInterface
    public interface ConnectionSupplier {
        Connection get() throws SQLException;
    }

    @FunctionalInterface
    public interface ConnectionCallback<T> {
        T call(Connection conn) throws Exception;
    }

    @FunctionalInterface
    public interface Sleeper {
        void sleep(Duration duration) throws InterruptedException;
    }

    @FunctionalInterface
    public interface Hook {
        void run();
    }

    /**
     * Sleeps in whole milliseconds, dropping any sub-millisecond part of the duration.
     */
    private static final Sleeper DEFAULT_SLEEPER = duration -> TimeUnit.MILLISECONDS.sleep(duration.toMillis());

    private final ConnectionSupplier connectionSupplier;
    private final int maxAttempts;
    private final Duration backoff;
    private final Sleeper sleeper;

    public RetryingConnectionRunner(ConnectionSupplier connectionSupplier, int maxAttempts, Duration backoff) {
        this(connectionSupplier, maxAttempts, backoff, DEFAULT_SLEEPER);
    }

    public RetryingConnectionRunner(ConnectionSupplier connectionSupplier, int maxAttempts, Duration backoff, Sleeper sleeper) {
        this.connectionSupplier = Objects.requireNonNull(connectionSupplier, "connectionSupplier");
        // Values below 1 are clamped, so 0 or -3 still give one attempt.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.backoff = Objects.requireNonNull(backoff, "backoff");
        this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
    }

    public <T> T execute(ConnectionCallback<T> callback, @Nullable Hook retryHook) throws Exception {
        Objects.requireNonNull(callback, "callback");
        SQLTransientException lastException = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            Connection connection = null;
            boolean callbackStarted = false;
            try {
                connection = connectionSupplier.get();
                // Marks the boundary the catch block tests: a transient exception thrown after
                // this point came from the callback. Non-transient exceptions are not caught and
                // leave on the first attempt.
                callbackStarted = true;
                T result = callback.call(connection);
                if (retryHook != null) {
                    retryHook.run();
                }
                return result;
            } catch (SQLTransientException ex) {
                // Only failures while acquiring the connection are retried.
                if (callbackStarted) {
                    throw ex;
                }
                // Example with maxAttempts 3: failures on attempts 1 and 2 each log n/3, pause and
                // run the hook, and a failure on attempt 3 is rethrown without pausing.
                lastException = ex;
                Logger.warn(ex, "Failed to acquire JDBC connection on attempt {}/{}", attempt, maxAttempts);
                if (attempt == maxAttempts) {
                    throw ex;
                }
                pauseBeforeRetry();
                if (retryHook != null) {
                    retryHook.run();
                }
            } finally {
                // This runs after the try block has produced its result, so the callback must not
                // return anything that needs the connection to stay open.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException closeEx) {
                        Logger.warn(closeEx, "Failed to close JDBC connection after attempt {}", attempt);
                    }
                }
            }
        }
        throw Objects.requireNonNull(lastException, "Connection acquisition failed with no exception");
    }

    private void pauseBeforeRetry() throws InterruptedException {
        // toMillis truncates, so a zero, negative or sub-millisecond backoff skips the sleep.
        if (backoff.toMillis() <= 0L) {
            return;
        }
        sleeper.sleep(backoff);
    }
}
