/*
 * Copies the bundled Linux x86-64 PDFium shared library from the classpath into a temporary file
 * and returns its path, at most once per successful run of the JVM. extract caches the path with
 * double-checked locking, so concurrent first callers produce one copy. The target directory is
 * the first candidate, in the order system property, environment variable, then java.io.tmpdir,
 * that can be created, is a directory and is writable. The copy is marked for deletion when the
 * JVM exits.
 */
package ai.melteria.pdfium4j;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

final class PdfiumLibrary {
    static final String NATIVE_DIR_PROPERTY = "pdfium.native.dir";
    static final String NATIVE_DIR_ENV = "LANVIVIO_PDFIUM_NATIVE_DIR";

    /**
     * Null until the first successful extraction; a thrown failure leaves it null, so the next
     * call tries again.
     */
    private static final AtomicReference<Path> EXTRACTED = new AtomicReference<>();

    private PdfiumLibrary() {
    }

    static Path extract() {
        Path cached = EXTRACTED.get();
        if (cached != null) {
            return cached;
        }

        // Second check under the lock stops two threads that both saw null from each writing a
        // copy.
        synchronized (PdfiumLibrary.class) {
            cached = EXTRACTED.get();
            if (cached != null) {
                return cached;
            }

            Path extracted = extractLibrary();
            EXTRACTED.set(extracted);
            return extracted;
        }
    }

    private static Path extractLibrary() {
        String resourcePath = resourcePath();
        try (InputStream in = PdfiumLibrary.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException("PDFium native library not found: " + resourcePath);
            }
            Path extractionDir = resolveExtractionDirectory(System.getProperties(), System.getenv());
            // createTempFile picks a unique name in the directory, so several JVMs sharing one
            // directory do not overwrite each other's file.
            Path tempFile = Files.createTempFile(extractionDir, "pdfium-ffi-", ".so");
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            tempFile.toFile().deleteOnExit();
            return tempFile;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to extract PDFium native library", e);
        }
    }

    static Path resolveExtractionDirectory(Properties systemProperties, Map<String, String> environment) {
        List<Path> candidates = new ArrayList<>();
        addCandidate(candidates, systemProperties.getProperty(NATIVE_DIR_PROPERTY));
        addCandidate(candidates, environment.get(NATIVE_DIR_ENV));
        addCandidate(candidates, systemProperties.getProperty("java.io.tmpdir"));

        // Holds why the last candidate was rejected and becomes the cause if none works; it stays
        // null only when no candidate was configured at all.
        IOException lastFailure = null;
        for (Path candidate : candidates) {
            try {
                Files.createDirectories(candidate);
                if (!Files.isDirectory(candidate)) {
                    lastFailure = new IOException("Not a directory: " + candidate);
                    continue;
                }
                if (!Files.isWritable(candidate)) {
                    lastFailure = new IOException("Directory is not writable: " + candidate);
                    continue;
                }
                return candidate;
            } catch (IOException | SecurityException e) {
                // SecurityException is wrapped so the recorded cause is always an IOException
                // naming the directory.
                lastFailure = (e instanceof IOException io) ? io : new IOException("Cannot use directory: " + candidate, e);
            }
        }

        throw new IllegalStateException("Failed to find a writable extraction directory for PDFium native library (checked " + candidates + ")", lastFailure);
    }

    private static void addCandidate(List<Path> candidates, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        Path candidate = Path.of(value);
        // Duplicate paths are dropped, e.g. the property and java.io.tmpdir both set to /tmp yield
        // one candidate tried once.
        if (!candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }

    private static String resourcePath() {
        return resourcePath(System.getProperties());
    }

    static String resourcePath(Properties systemProperties) {
        String os = systemProperties.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = systemProperties.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Only Linux on amd64 or x86_64 is accepted; the OS test is a substring match, the arch
        // test an exact match after lowercasing.
        if (!os.contains("linux")) {
            throw new IllegalStateException("Unsupported OS for bundled PDFium: " + os);
        }
        if (!arch.equals("amd64") && !arch.equals("x86_64")) {
            throw new IllegalStateException("Unsupported CPU arch for bundled PDFium: " + arch);
        }
        return "/ai/melteria/pdfium4j/native/linux-x86_64/libpdfium_ffi.so";
    }
}
