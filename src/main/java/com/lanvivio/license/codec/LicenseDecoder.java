/*
 * Turns a license blob into a License protobuf message by first unwrapping it to raw protobuf
 * bytes. unwrap checks for a ZIP header first, then for base64 text that tolerates whitespace, and
 * otherwise takes the bytes as raw protobuf. Base64 that decodes to a ZIP is unzipped as well.
 * Every entry point funnels into unwrap, and bad input surfaces as IllegalArgumentException.
 */
package com.lanvivio.license.codec;

import ai.melteria.lanvivio.licensing.v1.License;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helper for loading license blobs that contain raw protobuf bytes, base64 text, or a ZIP
 * bundle.
 */
public final class LicenseDecoder {

  private static final byte[] ZIP_SIGNATURE = {0x50, 0x4B, 0x03, 0x04};

  /**
   * Accepts only the standard alphabet with at most two trailing '=' characters. URL-safe text
   * containing '-' or '_' fails and is treated as raw bytes.
   */
  private static final Pattern BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");

  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

  private LicenseDecoder() {
  }

  /** Decodes a license from a file path. */
  public static License decodeFile(Path path) throws IOException {
    Objects.requireNonNull(path, "path");
    return decodeBytes(Files.readAllBytes(path));
  }

  /** Decodes a license from an input stream. */
  public static License decodeStream(InputStream in) throws IOException {
    Objects.requireNonNull(in, "stream");
    return decodeBytes(in.readAllBytes());
  }

  /** Decodes a license from string content (UTF-8 encoded before decoding). */
  public static License decodeString(String base64) {
    Objects.requireNonNull(base64, "content");
    return decodeBytes(base64.getBytes(StandardCharsets.UTF_8));
  }

  /** Decodes a license from raw bytes. */
  public static License decodeBytes(byte[] data) {
    Objects.requireNonNull(data, "fileContent");
    try {
      return License.parseFrom(unwrap(data));
    } catch (IOException ex) {
      // Protobuf parse errors are IOExceptions; wrapping them keeps every decode failure an
      // IllegalArgumentException.
      throw new IllegalArgumentException("Failed to parse license file", ex);
    }
  }

  /** Extracts raw protobuf bytes from string content. */
  public static byte[] decodeToBytes(String base64) {
    Objects.requireNonNull(base64, "content");
    return unwrap(base64.getBytes(StandardCharsets.UTF_8));
  }

  /** Extracts raw protobuf bytes from an input blob. */
  public static byte[] unwrap(byte[] fileContent) {
    Objects.requireNonNull(fileContent, "fileContent");
    if (fileContent.length == 0) {
      throw new IllegalArgumentException("License file is empty");
    }

    // ZIP is tested first, so a blob that starts with the signature is never treated as base64 or
    // raw bytes.
    if (isZip(fileContent)) {
      return extractZipLicense(fileContent);
    }

    if (isBase64(fileContent)) {
      // Whitespace is stripped again here because the basic decoder rejects the line breaks that
      // isBase64 tolerated.
      String normalized = WHITESPACE_PATTERN.matcher(new String(fileContent, StandardCharsets.UTF_8).trim()).replaceAll("");
      final byte[] decoded;
      try {
        decoded = Base64.getDecoder().decode(normalized);
      } catch (IllegalArgumentException ex) {
        throw new IllegalArgumentException("Invalid base64 license payload", ex);
      }
      if (isZip(decoded)) {
        return extractZipLicense(decoded);
      }
      // Decoded bytes that are not a ZIP are returned as they are; a second layer of base64 is not
      // unwrapped.
      return decoded;
    }

    // Anything that is neither ZIP nor base64 passes through unchanged, and the protobuf parser
    // accepts or rejects it.
    return fileContent;
  }

  private static boolean isZip(byte[] data) {
    if (data.length < ZIP_SIGNATURE.length) {
      return false;
    }
    for (int i = 0; i < ZIP_SIGNATURE.length; i++) {
      if (data[i] != ZIP_SIGNATURE[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the bytes of the first non-directory entry whose name ends in .lic, exactly as stored
   * with no base64 step, and ignores later entries.
   */
  private static byte[] extractZipLicense(byte[] zip) {
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          continue;
        }
        String name = entry.getName();
        if (name.endsWith(".lic") && !name.endsWith(".lic.b64")) {
          return zis.readAllBytes();
        }
      }
    } catch (IOException ex) {
      throw new IllegalArgumentException("Failed to extract license from ZIP archive", ex);
    }
    // Reached for an archive with no .lic entry and also for an empty archive.
    throw new IllegalArgumentException("No .lic file found in ZIP archive");
  }

  private static boolean isBase64(byte[] data) {
    String text = new String(data, StandardCharsets.UTF_8).trim();
    if (text.isEmpty()) {
      return false;
    }
    String compact = WHITESPACE_PATTERN.matcher(text).replaceAll("");
    // Example: compact text of 10 characters fails because 10 % 4 = 2, so unpadded base64 is
    // treated as raw bytes.
    if (compact.length() % 4 != 0) {
      return false;
    }
    return BASE64_PATTERN.matcher(compact).matches();
  }
}
