package com.lanvivio.grpc;

import com.google.common.base.Strings;
import com.google.protobuf.Any;
import com.google.rpc.ErrorInfo;
import com.google.rpc.Status;

import io.grpc.Status.Code;
import io.grpc.StatusRuntimeException;
import io.grpc.protobuf.StatusProto;

import org.jspecify.annotations.Nullable;

/** Shared helpers for creating gRPC errors that signal duplicate resource attempts. */
public final class DuplicateResourceErrors {

  /** Metadata key pointing to the existing resource identifier. */
  public static final String EXISTING_RESOURCE_ID_KEY = "existingResourceId";

  /** Reason emitted in the {@code ErrorInfo} payload for duplicate resource errors. */
  public static final String DUPLICATE_RESOURCE_REASON = "DUPLICATE_RESOURCE";

  private DuplicateResourceErrors() {}

  /**
   * Creates a gRPC {@link StatusRuntimeException} representing an 409-style duplicate resource
   * error.
   *
   * @param message description to forward to the caller
   * @param domain domain attribute for the {@link ErrorInfo} detail
   * @param existingId optional identifier of the already present resource
   * @return runtime exception encoding the AlreadyExists status
   */
  public static StatusRuntimeException duplicateResourceError(
      @Nullable String message, String domain, @Nullable String existingId) {
    // The fixed reason and the caller's domain let clients recognise a duplicate from the
    // ErrorInfo detail instead of parsing the message text.
    ErrorInfo.Builder errorInfo =
        ErrorInfo.newBuilder().setReason(DUPLICATE_RESOURCE_REASON).setDomain(domain);
    // A null or empty id leaves the metadata key out entirely, so clients must treat
    // existingResourceId as optional.
    if (!Strings.isNullOrEmpty(existingId)) {
      errorInfo.putMetadata(EXISTING_RESOURCE_ID_KEY, existingId);
    }

    // The code is the numeric gRPC ALREADY_EXISTS value. A null or empty message falls back to the
    // default text.
    com.google.rpc.Status status =
        com.google.rpc.Status.newBuilder()
            .setCode(Code.ALREADY_EXISTS.value())
            .setMessage(Strings.isNullOrEmpty(message) ? "Resource already exists" : message)
            .addDetails(Any.pack(errorInfo.build()))
            .build();
    // StatusProto carries the details in the trailers, so clients can recover the ErrorInfo with
    // StatusProto.fromThrowable.
    return StatusProto.toStatusRuntimeException(status);
  }
}
