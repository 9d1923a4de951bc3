/*
 * Wraps an ErrorCode with an optional message and cause as an immutable value that services return
 * instead of throwing. Static factories each fix the code; only create, createWithCause and the
 * cause-taking internal and invalidArgumentWithCause variants attach a cause. Callers classify the
 * error through isClientError, isRetryable and isExpected, then turn it into a gRPC Status or an
 * HTTP status taken from the enum's table. Equality and hashing cover all three fields.
 */
package com.lanvivio.result;

import io.grpc.Status;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Represents an error from a service operation.
 * 
 * This class is immutable and provides factory methods for common error types.
 * The error code can be converted to various formats (HTTP status, gRPC status)
 * while maintaining a canonical representation aligned with google.rpc.Code.
 */
public class ServiceError {
    
    /**
     * Never null: the constructor rejects a null code with NullPointerException.
     */
    private final ErrorCode code;
    /**
     * Null for ok() and allowed by the private constructor; toString and toGrpcStatus both branch
     * on it.
     */
    private final @Nullable String message;
    private final @Nullable Throwable cause;
    
    /**
     * Private, so every instance comes from a factory below, which fixes the code for all but
     * create and createWithCause.
     */
    private ServiceError(ErrorCode code, @Nullable String message, @Nullable Throwable cause) {
        this.code = Objects.requireNonNull(code);
        this.message = message;
        this.cause = cause;
    }
    
    // Factory methods for common error types
    
    public static ServiceError create(ErrorCode code, String message) {
        return new ServiceError(code, message, null);
    }
    
    public static ServiceError createWithCause(ErrorCode code, String message, Throwable cause) {
        return new ServiceError(code, message, cause);
    }
    
    /**
     * Carries neither message nor cause, so toString prints just OK and toGrpcStatus returns
     * Status.OK unchanged.
     */
    public static ServiceError ok() {
        return new ServiceError(ErrorCode.OK, null, null);
    }
    
    public static ServiceError notFound(String message) {
        return new ServiceError(ErrorCode.NOT_FOUND, message, null);
    }
    
    /**
     * NO_CONTENT counts as an error for isError and isOk, since only OK is success, yet
     * toGrpcStatus maps it to Status.OK.
     */
    public static ServiceError noContent(String message) {
        return new ServiceError(ErrorCode.NO_CONTENT, message, null);
    }
    
    public static ServiceError internal(String message, Throwable cause) {
        return new ServiceError(ErrorCode.INTERNAL, message, cause);
    }
    
    public static ServiceError internal(String message) {
        return new ServiceError(ErrorCode.INTERNAL, message, null);
    }
    
    public static ServiceError invalidArgument(String message) {
        return new ServiceError(ErrorCode.INVALID_ARGUMENT, message, null);
    }
    
    public static ServiceError invalidArgumentWithCause(String message, Throwable cause) {
        return new ServiceError(ErrorCode.INVALID_ARGUMENT, message, cause);
    }
    
    public static ServiceError failedPrecondition(String message) {
        return new ServiceError(ErrorCode.FAILED_PRECONDITION, message, null);
    }
    
    /**
     * Same code as invalidArgument, so the two produce equal errors for equal messages.
     */
    public static ServiceError badRequest(String message) {
        return new ServiceError(ErrorCode.INVALID_ARGUMENT, message, null);
    }
    
    public static ServiceError alreadyExists(String message) {
        return new ServiceError(ErrorCode.ALREADY_EXISTS, message, null);
    }
    
    public static ServiceError unimplemented(String message) {
        return new ServiceError(ErrorCode.UNIMPLEMENTED, message, null);
    }
    
    public static ServiceError unauthenticated(String message) {
        return new ServiceError(ErrorCode.UNAUTHENTICATED, message, null);
    }
    
    public static ServiceError permissionDenied(String message) {
        return new ServiceError(ErrorCode.PERMISSION_DENIED, message, null);
    }
    
    public static ServiceError resourceExhausted(String message) {
        return new ServiceError(ErrorCode.RESOURCE_EXHAUSTED, message, null);
    }

    public static ServiceError deadlineExceeded(String message) {
        return new ServiceError(ErrorCode.DEADLINE_EXCEEDED, message, null);
    }

    public static ServiceError unavailable(String message) {
        return new ServiceError(ErrorCode.UNAVAILABLE, message, null);
    }

    /**
     * A record the requested one refers to (a memory's space or embedder) is missing. It is a
     * failed precondition, so it is not mistaken for NOT_FOUND of the requested record itself.
     */
    public static ServiceError dependencyNotFound(String message) {
        return new ServiceError(ErrorCode.FAILED_PRECONDITION, message, null);
    }
    
    // Accessors
    
    public ErrorCode getCode() {
        return code;
    }
    
    /**
     * Taken from the enum's table, so several codes share a status; INTERNAL, UNKNOWN and
     * DATA_LOSS all give 500.
     */
    public int getHttpStatus() {
        return code.getHttpCode();
    }
    
    public @Nullable String getMessage() {
        return message;
    }

    /**
     * Reads the same field as getMessage.
     */
    public @Nullable String message() {
        return message;
    }
    
    public @Nullable Throwable getCause() {
        return cause;
    }
    
    public boolean isError() {
        return code != ErrorCode.OK;
    }
    
    public boolean isOk() {
        return code == ErrorCode.OK;
    }
    
    /**
     * Only the six listed codes count; OUT_OF_RANGE and CANCELLED return false even though the
     * enum gives them 400 and 499.
     */
    public boolean isClientError() {
        return switch (code) {
            case INVALID_ARGUMENT, UNAUTHENTICATED, PERMISSION_DENIED, 
                 NOT_FOUND, ALREADY_EXISTS, FAILED_PRECONDITION -> true;
            default -> false;
        };
    }

    /**
     * True for the failures a later attempt may get past: a rate limit, an unavailable or
     * timed-out service, an aborted call.
     */
    public boolean isRetryable() {
        return switch (code) {
            case RESOURCE_EXHAUSTED, UNAVAILABLE, DEADLINE_EXCEEDED, ABORTED -> true;
            default -> false;
        };
    }

    /** Routine failures: bad input from the caller, or one a later attempt may get past. */
    public boolean isExpected() {
        // RESOURCE_EXHAUSTED, for example, is false for isClientError but true here through
        // isRetryable.
        return isClientError() || isRetryable();
    }
    
    /**
     * Converts this error to a gRPC Status.
     */
    public Status toGrpcStatus() {
        // The switch names every constant and has no default, so adding an ErrorCode constant
        // fails compilation until it is mapped here.
        Status grpcStatus = switch (code) {
            case OK, NO_CONTENT -> Status.OK;
            case CANCELLED -> Status.CANCELLED;
            case UNKNOWN -> Status.UNKNOWN;
            case INVALID_ARGUMENT -> Status.INVALID_ARGUMENT;
            case DEADLINE_EXCEEDED -> Status.DEADLINE_EXCEEDED;
            case NOT_FOUND -> Status.NOT_FOUND;
            case ALREADY_EXISTS -> Status.ALREADY_EXISTS;
            case PERMISSION_DENIED -> Status.PERMISSION_DENIED;
            case RESOURCE_EXHAUSTED -> Status.RESOURCE_EXHAUSTED;
            case FAILED_PRECONDITION -> Status.FAILED_PRECONDITION;
            case ABORTED -> Status.ABORTED;
            case OUT_OF_RANGE -> Status.OUT_OF_RANGE;
            case UNIMPLEMENTED -> Status.UNIMPLEMENTED;
            case INTERNAL -> Status.INTERNAL;
            case UNAVAILABLE -> Status.UNAVAILABLE;
            case DATA_LOSS -> Status.DATA_LOSS;
            case UNAUTHENTICATED -> Status.UNAUTHENTICATED;
        };
        
        // A blank message such as three spaces leaves the description unset rather than sending
        // whitespace.
        if (message != null && !message.isBlank()) {
            // Each with call returns a new Status, which is why grpcStatus is reassigned.
            grpcStatus = grpcStatus.withDescription(message);
        }
        
        if (cause != null) {
            grpcStatus = grpcStatus.withCause(cause);
        }
        
        return grpcStatus;
    }
    
    @Override
    public String toString() {
        // Unlike toGrpcStatus, a blank message is still printed, so INTERNAL with an empty message
        // gives "INTERNAL: "; a null message gives just the code name, such as NOT_FOUND.
        if (message == null) {
            return code.toString();
        }
        return code + ": " + message;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceError that)) return false;
        
        // Causes compare with Throwable equals, which is identity, so two errors wrapping
        // separately created exceptions are unequal.
        return code == that.code && 
               Objects.equals(message, that.message) && 
               Objects.equals(cause, that.cause);
    }
    
    @Override
    public int hashCode() {
        // Uses the same three fields as equals so equal errors hash alike.
        return Objects.hash(code, message, cause);
    }
}
