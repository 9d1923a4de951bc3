package com.lanvivio.convert;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

/**
 * Shared helpers for encoding and decoding pagination tokens across service calls.
 *
 * <p>Provides utilities for:
 *
 * <ul>
 *   <li>Protocol Buffer-encoded tokens (for structured continuation state)
 *   <li>Simple offset-based tokens (for numeric position tracking)
 * </ul>
 *
 * <p><strong>Usage Examples:</strong>
 *
 * <pre>{@code
 * // Protocol Buffer-based token
 * String token = PageTokens.encodeToken(continuationProto);
 * Result<MyProto> decoded =
 *     PageTokens.decodeToken(token, MyProto.parser(), MyProto.getDefaultInstance());
 *
 * // Simple offset-based token
 * String tokenString = PageTokens.encodeOffset(offset);
 * Result<Integer> decoded = PageTokens.decodeOffset(tokenString);
 * }</pre>
 */
public final class PageTokens {
  /**
   * URL-safe alphabet without '=' padding, so tokens can sit in query strings without escaping.
   */
  private static final BaseEncoding base64Url = BaseEncoding.base64Url().omitPadding();

  private PageTokens() {}

  /** Encodes a protocol buffer continuation state into a URL-safe token string. */
  public static String encodeToken(@Nullable MessageLite state) {
    if (state == null) {
      // An empty token means no continuation, and decodeToken maps it back to the caller's empty
      // instance.
      return "";
    }
    return base64Url.encode(state.toByteArray());
  }

  /** Decodes a protocol buffer continuation state from a token string. */
  public static <T extends MessageLite> Result2<T> decodeToken(
      @Nullable String token, Parser<T> parser, T empty) {
    if (token == null || token.isEmpty()) {
      return Result2.success(empty);
    }
    try {
      var bytes = base64Url.decode(token);
      T state = parser.parseFrom(bytes);
      return Result2.success(state);
    } catch (IllegalArgumentException ex) {
      return Result2.failure(ServiceError.badRequest("Invalid pagination token format"));
    } catch (InvalidProtocolBufferException ex) {
      return Result2.failure(ServiceError.badRequest("Invalid pagination token content"));
    }
  }

  /** Encodes an integer offset into a URL-safe token string. */
  public static String encodeOffset(int offset) {
    // Example: offset 20 encodes the UTF-8 text "20" as "MjA".
    return base64Url.encode(Integer.toString(offset).getBytes(StandardCharsets.UTF_8));
  }

  /** Decodes an integer offset from a token string. */
  public static Result2<Integer> decodeOffset(@Nullable String token) {
    if (token == null || token.isEmpty()) {
      return Result2.success(0);
    }

    try {
      byte[] bytes = base64Url.decode(token);
      String decoded = new String(bytes, StandardCharsets.UTF_8);
      return Result2.success(Integer.parseInt(decoded));
    } catch (IllegalArgumentException ex) {
      return Result2.failure(ServiceError.badRequest("Invalid pagination token format"));
    }
  }
}
