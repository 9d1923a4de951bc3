package com.lanvivio.result;

/**
 * Canonical error codes for service operations, aligned with google.rpc.Code.
 *
 * These error codes are independent of any specific protocol (HTTP, gRPC, etc.)
 * and represent the canonical error space for the service.
 */
public enum ErrorCode {
    /** Not an error; returned on success. HTTP 200, gRPC Code: OK */
    OK(200),

    /** No content to return (not part of gRPC, but useful for HTTP). HTTP 204 */
    NO_CONTENT(204),

    /** The operation was cancelled, typically by the caller. HTTP 499, gRPC Code: CANCELLED */
    CANCELLED(499),

    /** Unknown error. HTTP 500, gRPC Code: UNKNOWN */
    UNKNOWN(500),

    /** The client specified an invalid argument. HTTP 400, gRPC Code: INVALID_ARGUMENT */
    INVALID_ARGUMENT(400),

    /** The deadline expired before the operation could complete. HTTP 504, gRPC Code: DEADLINE_EXCEEDED */
    DEADLINE_EXCEEDED(504),

    /** The requested resource was not found. HTTP 404, gRPC Code: NOT_FOUND */
    NOT_FOUND(404),

    /** The resource already exists. HTTP 409, gRPC Code: ALREADY_EXISTS */
    ALREADY_EXISTS(409),

    /** The caller doesn't have permission to execute the operation. HTTP 403, gRPC Code: PERMISSION_DENIED */
    PERMISSION_DENIED(403),

    /** Quota exhausted or rate limit exceeded. HTTP 429, gRPC Code: RESOURCE_EXHAUSTED */
    RESOURCE_EXHAUSTED(429),

    /** The operation was rejected because the system is not in a state required for the operation's execution. HTTP 412, gRPC Code: FAILED_PRECONDITION */
    FAILED_PRECONDITION(412),

    /** The operation was aborted, typically due to a concurrency issue such as a sequencer check failure or transaction abort. HTTP 409, gRPC Code: ABORTED */
    ABORTED(409),

    /** The operation was attempted past the valid range. HTTP 400, gRPC Code: OUT_OF_RANGE */
    OUT_OF_RANGE(400),

    /** The operation is not implemented or is not supported/enabled in this service. HTTP 501, gRPC Code: UNIMPLEMENTED */
    UNIMPLEMENTED(501),

    /** Internal error. HTTP 500, gRPC Code: INTERNAL */
    INTERNAL(500),

    /** The service is currently unavailable. HTTP 503, gRPC Code: UNAVAILABLE */
    UNAVAILABLE(503),

    /** Unrecoverable data loss or corruption. HTTP 500, gRPC Code: DATA_LOSS */
    DATA_LOSS(500),

    /** The request does not have valid authentication credentials. HTTP 401, gRPC Code: UNAUTHENTICATED */
    UNAUTHENTICATED(401);

    /**
     * HTTP codes are not unique. 500 is shared by UNKNOWN, INTERNAL and DATA_LOSS, 409 by
     * ALREADY_EXISTS and ABORTED, and 400 by INVALID_ARGUMENT and OUT_OF_RANGE.
     */
    private final int httpCode;

    ErrorCode(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * Gets the HTTP status code corresponding to this error code.
     *
     * @return the HTTP status code
     */
    public int getHttpCode() {
        return httpCode;
    }

    /**
     * Checks if this error code represents success.
     *
     * @return true if this is OK, false otherwise
     */
    public boolean isOk() {
        return this == OK;
    }

    /**
     * Checks if this error code represents an error.
     *
     * @return true if this is not OK, false otherwise
     */
    public boolean isError() {
        // This is true for NO_CONTENT too, since only OK counts as success.
        return !isOk();
    }

    /**
     * Creates an ErrorCode from an HTTP status code.
     *
     * @param httpCode the HTTP status code
     * @return the corresponding ErrorCode
     */
    public static ErrorCode fromHttpCode(int httpCode) {
        // This is not the inverse of getHttpCode, because a shared HTTP code resolves to a single
        // constant. DATA_LOSS.getHttpCode() gives 500, which maps back to INTERNAL. 204 and 412
        // have no case and fall to the default branch.
        return switch (httpCode) {
            case 200 -> OK;
            case 400 -> INVALID_ARGUMENT;
            case 401 -> UNAUTHENTICATED;
            case 403 -> PERMISSION_DENIED;
            case 404 -> NOT_FOUND;
            case 409 -> ALREADY_EXISTS;
            case 429 -> RESOURCE_EXHAUSTED;
            case 499 -> CANCELLED;
            case 500 -> INTERNAL;
            case 501 -> UNIMPLEMENTED;
            case 503 -> UNAVAILABLE;
            case 504 -> DEADLINE_EXCEEDED;
            // The fallback goes by range. 412 gives INVALID_ARGUMENT, and 600 gives INTERNAL. Any
            // value below 400, such as 204, 302 or a negative number, gives OK.
            default -> {
                // For unmapped HTTP codes, use a generic conversion
                if (httpCode >= 400 && httpCode < 500) {
                    yield INVALID_ARGUMENT;
                } else if (httpCode >= 500) {
                    yield INTERNAL;
                } else {
                    yield OK;
                }
            }
        };
    }
}
