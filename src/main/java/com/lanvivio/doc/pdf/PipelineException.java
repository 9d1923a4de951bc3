package com.lanvivio.doc.pdf;

import com.lanvivio.result.ServiceError;

import java.util.Objects;

/**
 * Exception thrown when the PDF processing pipeline fails.
 *
 * <p>This is a checked exception that wraps a {@link ServiceError} describing the failure.
 */
public final class PipelineException extends Exception {
    /**
     * Never null. Both constructors require a status.
     */
    private final ServiceError status;

    /**
     * Creates a new PipelineException with the given status and cause.
     *
     * @param status the domain error status describing the failure
     * @param cause  the underlying exception that caused this failure
     */
    public PipelineException(ServiceError status, Throwable cause) {
        super(status.getMessage(), cause);
        this.status = Objects.requireNonNull(status, "status");
    }

    /**
     * Creates a new PipelineException with the given status.
     *
     * @param status the domain error status describing the failure
     */
    public PipelineException(ServiceError status) {
        super(status.getMessage());
        this.status = Objects.requireNonNull(status, "status");
    }

    /**
     * Returns the domain error status describing the failure.
     *
     * @return the error status
     */
    public ServiceError getStatus() {
        return status;
    }
}
