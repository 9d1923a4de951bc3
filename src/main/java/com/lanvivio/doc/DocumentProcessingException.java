package com.lanvivio.doc;

import com.lanvivio.common.status.Status;

import org.jspecify.annotations.Nullable;

/**
 * Exception thrown when document processing encounters a failure.
 */
public class DocumentProcessingException extends Exception {

    private final @Nullable Status status;
    private final boolean retryable;

    public DocumentProcessingException(Status status) {
        this(status, isRetryableStatus(status), null);
    }

    public DocumentProcessingException(Status status, boolean retryable) {
        this(status, retryable, null);
    }

    public DocumentProcessingException(Status status, Throwable cause) {
        this(status, isRetryableStatus(status), cause);
    }

    /**
     * When status is null, the message falls back to fixed text. The other constructors call
     * isRetryableStatus, which treats a null status as permanent.
     */
    public DocumentProcessingException(@Nullable Status status, boolean retryable, @Nullable Throwable cause) {
        super(status != null ? status.toString() : "unknown document processing failure", cause);
        this.status = status;
        this.retryable = retryable;
    }

    public @Nullable Status getStatus() {
        return status;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isPermanent() {
        return !retryable;
    }

    /**
     * Only INTERNAL, UNAVAILABLE and DEADLINE_EXCEEDED count as transient. Every other code, and a
     * null status, is permanent unless the caller passes retryable explicitly.
     */
    private static boolean isRetryableStatus(@Nullable Status status) {
        if (status == null) {
            return false;
        }
        return switch (status.getCode()) {
            case INTERNAL, UNAVAILABLE, DEADLINE_EXCEEDED -> true;
            default -> false;
        };
    }
}
