/*
 * Describes one PDF input, either a file path or an in-memory byte array, plus a label for error
 * messages. A stream is copied to a temporary file and becomes a path source that deletes that
 * file on close. The source must therefore stay open until every document opened from it is
 * closed. The kind decides which of the path and bytes accessors may be called.
 */
package ai.melteria.pdfium4j;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

final class PdfiumSource implements AutoCloseable {

    enum Kind {
        PATH,
        BYTES
    }

    private final Kind kind;
    private final String label;
    private final Path path;
    private final byte[] bytes;
    /**
     * True only for temporary files made from a stream, so files passed in by the caller are never
     * deleted.
     */
    private final boolean deleteOnClose;

    private PdfiumSource(Kind kind, String label, Path path, byte[] bytes, boolean deleteOnClose) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.label = Objects.requireNonNull(label, "label");
        this.path = path;
        this.bytes = bytes;
        this.deleteOnClose = deleteOnClose;
    }

    static PdfiumSource fromPath(Path path) {
        Objects.requireNonNull(path, "path");
        Path fileName = path.getFileName();
        // getFileName returns null for a root path, so the full path string is used as the label
        // instead.
        String label = fileName != null ? fileName.toString() : path.toString();
        return new PdfiumSource(Kind.PATH, label, path, null, false);
    }

    static PdfiumSource fromBytes(byte[] bytes, String label) {
        Objects.requireNonNull(bytes, "bytes");
        String normalized = label == null || label.isBlank() ? "pdf-bytes" : label;
        return new PdfiumSource(Kind.BYTES, normalized, null, bytes, false);
    }

    static PdfiumSource fromInputStream(InputStream inputStream, String label) throws IOException {
        Objects.requireNonNull(inputStream, "inputStream");
        Path tempFile = Files.createTempFile("pdfium-", ".pdf");
        // Try-with-resources closes the caller's stream whether the copy succeeds or fails.
        // REPLACE_EXISTING is required because createTempFile has already created the empty target
        // file.
        try (InputStream stream = inputStream) {
            Files.copy(stream, tempFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) {
                // Preserve the original copy failure.
            }
            throw e;
        }
        String normalized = label == null || label.isBlank() ? "input-stream" : label;
        return new PdfiumSource(Kind.PATH, normalized, tempFile, null, true);
    }

    Kind kind() {
        return kind;
    }

    String label() {
        return label;
    }

    Path path() {
        // Throws on a kind mismatch, so callers must switch on kind() before reading path or
        // bytes.
        if (kind != Kind.PATH) {
            throw new IllegalStateException("PDF source is not backed by a path");
        }
        return Objects.requireNonNull(path, "path");
    }

    byte[] bytes() {
        if (kind != Kind.BYTES) {
            throw new IllegalStateException("PDF source is not backed by bytes");
        }
        return Objects.requireNonNull(bytes, "bytes");
    }

    @Override
    public void close() {
        if (deleteOnClose && path != null) {
            // Deletion errors are swallowed, so close never throws.
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
                // Keep cleanup best-effort for temporary files.
            }
        }
    }
}
