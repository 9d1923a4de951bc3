package com.lanvivio.grpc;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert2.IdGenerator;
import com.google.protobuf.ByteString;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/** Shared helpers for parsing and validating 16-byte UUID fields from protobuf messages. */
public final class UuidParser {

  /**
   * Holds only static helpers and is never instantiated.
   */
  private UuidParser() {}

  /** Value object carrying the parsed UUID and whether it was derived from user input. */
  public record ParsedUuid(UUID uuid, boolean generated) {}

  /**
   * Parses the supplied {@link ByteString} into a {@link UUID}, emitting gRPC errors when needed.
   *
   * @param bytes raw identifier bytes (may be empty)
   * @param observer stream to receive INVALID_ARGUMENT errors when parsing fails
   * @param fieldName human-readable field name used in error messages
   * @return a validated {@link ParsedUuid} when successful, a failure otherwise; if the empty
   *     bytestring is passed then a newly generated UUID is returned
   */
  public static Result2<ParsedUuid> parseUuidOrFail(
      @Nullable ByteString bytes, StreamObserver<?> observer, String fieldName) {
    // Null or empty input is not an error: a new id is generated, and the observer is never
    // touched.
    if (bytes == null || bytes.isEmpty()) {
      return Result2.success(new ParsedUuid(IdGenerator.generate(), true));
    }
    var result = IdGenerator.fromBytes(bytes);
    // The observer is already terminated with onError here, so the caller must only stop on this
    // failure and not signal the stream again.
    if (result.isError()) {
      Logger.error(
          "Invalid {} format: {}", fieldName, result.error().getMessage());
      observer.onError(
          Status.INVALID_ARGUMENT
              .withDescription(String.format("Invalid %s format: must be exactly 16 bytes", fieldName))
              .asRuntimeException());

      // The observer receives the fixed "16 bytes" text, while the returned failure keeps the
      // parser's own error.
      return Result2.failure(result.error());
    }
    return Result2.success(new ParsedUuid(result.value(), false));
  }

  /**
   * Parses the supplied {@link ByteString} into a {@link UUID}.
   *
   * @param bytes raw identifier bytes (may be empty)
   * @return a validated {@link ParsedUuid} when successful, if the empty bytestring is passed then
   *     a newly generated UUID is returned
   */
  public static Result2<ParsedUuid> parseUuid(ByteString bytes) {
    if (bytes == null || bytes.isEmpty()) {
      return Result2.success(new ParsedUuid(IdGenerator.generate(), true));
    }
    var result = IdGenerator.fromBytes(bytes);
    // Unlike parseUuidOrFail, this logs nothing and replaces the parser's error with a fixed
    // invalid-argument error.
    if (result.isError()) {
      return Result2.failure(
          ServiceError.invalidArgument("Invalid UUID format: must be exactly 16 bytes"));
    }
    return Result2.success(new ParsedUuid(result.value(), false));
  }
}
