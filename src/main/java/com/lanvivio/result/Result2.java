/*
 * Immutable two-state result holding either a value or a ServiceError, with several alias names
 * for its factories and accessors over one core set. A result is built only through the static
 * factories. Check isSuccess or isFailure before calling getValue or getError, and use map to
 * transform a result, which passes failures on unchanged.
 */
package com.lanvivio.result;

import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of a service operation: either a value or a {@link ServiceError}.
 *
 * success/ok build a successful result; failure/error/err build a failed one from a ServiceError,
 * and from a Throwable as an INTERNAL error that keeps the exception as its cause.
 */
public final class Result2<T extends @Nullable Object> {

    private final @Nullable T value;
    /**
     * Only this field decides whether the result is a failure: it is a failure exactly when error
     * is non-null, and value is always null then.
     */
    private final @Nullable ServiceError error;

    private Result2(@Nullable T value, @Nullable ServiceError error) {
        this.value = value;
        this.error = error;
    }

    public static <T extends @Nullable Object> Result2<T> success(T value) {
        return new Result2<>(value, null);
    }

    public static <T extends @Nullable Object> Result2<T> ok(T value) {
        return success(value);
    }

    /**
     * requireNonNull matters here because a failure with a null error would read as a success.
     */
    public static <T extends @Nullable Object> Result2<T> failure(ServiceError error) {
        return new Result2<>(null, Objects.requireNonNull(error, "error"));
    }

    /**
     * Wraps an exception as an INTERNAL error with the exception as its cause. No other code is
     * derived from the exception type.
     */
    public static <T extends @Nullable Object> Result2<T> failure(Throwable cause) {
        Objects.requireNonNull(cause, "cause");
        // A Throwable with no message falls back to its class name, e.g. new
        // IllegalStateException() gives java.lang.IllegalStateException.
        String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
        return failure(ServiceError.internal(message, cause));
    }

    public static <T extends @Nullable Object> Result2<T> error(ServiceError error) {
        return failure(error);
    }

    public static <T extends @Nullable Object> Result2<T> error(Throwable cause) {
        return failure(cause);
    }

    public static <T extends @Nullable Object> Result2<T> err(ServiceError error) {
        return failure(error);
    }

    public static <T extends @Nullable Object> Result2<T> fromException(Throwable cause) {
        return failure(cause);
    }

    public boolean isSuccess() {
        // A success may hold a null value: success(null) is still a success, and getValue returns
        // null for it.
        return error == null;
    }

    public boolean isOk() {
        return isSuccess();
    }

    public boolean isFailure() {
        return error != null;
    }

    public boolean isError() {
        return isFailure();
    }

    /** True for any failed result; callers use it to reject input that could not be converted. */
    public boolean isInvalid() {
        return isFailure();
    }

    /**
     * Returns the value of a successful result.
     *
     * @throws IllegalStateException if the result is a failure
     */
    @SuppressWarnings("NullAway")
    public T getValue() {
        if (error != null) {
            throw new IllegalStateException("No value in failed result: " + error);
        }
        return value;
    }

    public T value() {
        return getValue();
    }

    /**
     * Returns the error of a failed result.
     *
     * @throws IllegalStateException if the result is a success
     */
    public ServiceError getError() {
        if (error == null) {
            throw new IllegalStateException("No error in successful result");
        }
        return error;
    }

    public ServiceError error() {
        return getError();
    }

    public T getOrElse(T other) {
        // other is returned only on failure, so a success holding null gives null, not other.
        return isSuccess() ? getValue() : other;
    }

    /** Applies the function to a successful value; a failure is passed on with the same error. */
    public <U extends @Nullable Object> Result2<U> map(Function<? super T, ? extends U> mapper) {
        if (error != null) {
            // A new instance is needed because the value type changes from T to U; the same error
            // object is reused.
            return new Result2<>(null, error);
        }
        // Exceptions thrown by mapper reach the caller instead of becoming a failed result.
        return success(mapper.apply(getValue()));
    }

    @Override
    public String toString() {
        // A success holding null prints as Success[null].
        return error == null ? "Success[" + value + "]" : "Failure[" + error + "]";
    }
}
