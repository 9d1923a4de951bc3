/*
 * Converts EndpointAuthentication messages to and from protobuf JSON through one shared parser and
 * printer, mapping null or blank input to null in both directions.
 */
package com.lanvivio.credentials;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import lanvivio.v1.Credentials;

import org.jspecify.annotations.Nullable;

/**
 * Utility helpers for serializing and parsing {@link Credentials.EndpointAuthentication}
 * messages in protobuf JSON format.
 */
public final class EndpointAuthenticationJson {
  /**
   * Unknown JSON fields are skipped rather than rejected.
   */
  private static final JsonFormat.Parser parser =
      JsonFormat.parser().ignoringUnknownFields();
  /**
   * Default-valued scalar, repeated and map fields are printed too instead of being omitted.
   */
  private static final JsonFormat.Printer printer =
      JsonFormat.printer().alwaysPrintFieldsWithNoPresence();

  private EndpointAuthenticationJson() {
  }

  public static Credentials.@Nullable EndpointAuthentication fromJson(
      final @Nullable String rawJson)
      throws InvalidProtocolBufferException {
    if (rawJson == null || rawJson.isBlank()) {
      return null;
    }
    final Credentials.EndpointAuthentication.Builder builder =
        Credentials.EndpointAuthentication.newBuilder();
    // merge fills a fresh builder, so the result holds only what the JSON sets; malformed JSON
    // throws InvalidProtocolBufferException.
    parser.merge(rawJson, builder);
    return builder.build();
  }

  public static @Nullable String toJson(final Credentials.@Nullable EndpointAuthentication authentication)
      throws InvalidProtocolBufferException {
    if (authentication == null) {
      return null;
    }
    return printer.print(authentication);
  }
}
