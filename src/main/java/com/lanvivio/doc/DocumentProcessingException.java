/*
 * Exception carrying a ServiceError and a retry flag that DocumentJobHandler uses to choose
 * between retrying a job and failing it permanently. Constructors without an explicit flag derive
 * it from the status: INTERNAL, UNAVAILABLE and DEADLINE_EXCEEDED are retryable, while other codes
 * and a null status are not.
 */
package com.lanvivio.doc;

import com.lanvivio.result.ServiceError;

import org.jspecify.annotations.Nullable;

/**
 * Exception thrown when document processing encounters a failure.
 */
public class DocumentProcessingException extends Exception {

    private final @Nullable ServiceError status;
    private final boolean retryable;

    public DocumentProcessingException(ServiceError status) {
        this(status, isRetryableStatus(status), null);
    }

    public DocumentProcessingException(ServiceError status, boolean retryable) {
        this(status, retryable, null);
    }

    public DocumentProcessingException(ServiceError status, Throwable cause) {
        this(status, isRetryableStatus(status), cause);
    }

    public DocumentProcessingException(@Nullable ServiceError status, boolean retryable, @Nullable Throwable cause) {
        // The exception message is the status's toString, or a fixed fallback when the status is
        // null.
        super(status != null ? status.toString() : "unknown document processing failure", cause);
        this.status = status;
        this.retryable = retryable;
    }

    public @Nullable ServiceError getStatus() {
        return status;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isPermanent() {
        return !retryable;
    }

    private static boolean isRetryableStatus(@Nullable ServiceError status) {
        if (status == null) {
            return false;
        }
        return switch (status.getCode()) {
            case INTERNAL, UNAVAILABLE, DEADLINE_EXCEEDED -> true;
            default -> false;
        };
    }
}
