/*
 * Describes a PDF to read either from a file path or from an in-memory byte array, with a label
 * for messages. Stream input is copied to a temp file first and marked temporary, so the source
 * becomes path-backed and close deletes that file; path and byte sources own nothing, so close
 * leaves them alone. Each accessor checks the kind and throws IllegalStateException for the wrong
 * backing. A null or blank label is replaced by a fallback chosen by each factory.
 */
package com.lanvivio.doc.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public final class PdfSource implements AutoCloseable {
  public enum SourceKind {
    PATH,
    BYTES
  }

  private final SourceKind kind;
  private final String label;
  private final @Nullable Path path;
  /**
   * The array is stored by reference, not copied, so later changes to the caller's array are seen
   * when pages are read.
   */
  private final byte @Nullable [] bytes;
  private final boolean temporary;

  private PdfSource(
      SourceKind kind,
      String label,
      @Nullable Path path,
      byte @Nullable [] bytes,
      boolean temporary) {
    this.kind = Objects.requireNonNull(kind, "kind");
    this.label = Objects.requireNonNull(label, "label");
    this.path = path;
    this.bytes = bytes;
    this.temporary = temporary;
  }

  public static PdfSource of(Path path) {
    Objects.requireNonNull(path, "path");
    Path fileName = path.getFileName();
    // getFileName is null for a path with no name element, such as a root, so the whole path
    // string is used.
    String fallback = fileName != null ? fileName.toString() : path.toString();
    return ofPath(path, fallback);
  }

  public static PdfSource ofPath(Path path, String label) {
    Objects.requireNonNull(path, "path");
    String resolvedLabel = chooseLabel(label, path.toString());
    return new PdfSource(SourceKind.PATH, resolvedLabel, path, null, false);
  }

  public static PdfSource ofBytes(byte[] bytes, String label) {
    Objects.requireNonNull(bytes, "bytes");
    String resolvedLabel = chooseLabel(label, "pdf-bytes");
    return new PdfSource(SourceKind.BYTES, resolvedLabel, null, bytes, false);
  }

  public static PdfSource ofStream(InputStream inputStream, String label) throws IOException {
    Objects.requireNonNull(inputStream, "inputStream");
    // The temp file exists before any reading, so a failed copy deletes it and rethrows the
    // original exception, only logging a failed deletion.
    Path temp = Files.createTempFile("lanvivio-pdf-", ".pdf");
    // The caller's stream is closed here whether or not the copy succeeds.
    try (InputStream in = inputStream) {
      // createTempFile has already made the empty file, so without REPLACE_EXISTING the copy would
      // throw FileAlreadyExistsException.
      Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException ex) {
      try {
        Files.deleteIfExists(temp);
      } catch (IOException cleanupEx) {
        Logger.warn(cleanupEx, "Failed to delete temp PDF after copy failure: {}", temp.toAbsolutePath());
      }
      throw ex;
    }
    String resolvedLabel = chooseLabel(label, "input-stream");
    return new PdfSource(SourceKind.PATH, resolvedLabel, temp, null, true);
  }

  public SourceKind getKind() {
    return kind;
  }

  public String getLabel() {
    return label;
  }

  public Path getPath() {
    if (kind != SourceKind.PATH) {
      throw new IllegalStateException("PDF source is not backed by a path");
    }
    return Objects.requireNonNull(path, "path");
  }

  public byte[] getBytes() {
    if (kind != SourceKind.BYTES) {
      throw new IllegalStateException("PDF source is not backed by bytes");
    }
    return Objects.requireNonNull(bytes, "bytes");
  }

  @Override
  public void close() {
    // Only the temp copy from ofStream is deleted; a second close does no harm because
    // deleteIfExists ignores a missing file.
    if (!temporary || path == null) {
      return;
    }
    try {
      Files.deleteIfExists(path);
    } catch (IOException ex) {
      Logger.warn(ex, "Failed to delete temp PDF: {}", path.toAbsolutePath());
    }
  }

  private static String chooseLabel(@Nullable String label, String fallback) {
    // For example a label of "  " becomes the fallback, such as "pdf-bytes" for byte sources.
    if (label == null || label.isBlank()) {
      return fallback;
    }
    return label;
  }
}
