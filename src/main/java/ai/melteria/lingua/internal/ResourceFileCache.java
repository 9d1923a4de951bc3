/*
 * Gives callers a filesystem Path for a classpath resource and remembers the answer per resource
 * path in a map shared by all threads. A plain file on disk is returned where it is. Any other
 * resource is copied, under the class lock, into one temporary directory created on first use.
 */
package ai.melteria.lingua.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Turns a classpath resource into a file the model store can memory-map. A resource that already
 * is a file is used in place; one inside a jar is copied once per process into a temporary folder
 * that is removed at exit.
 */
final class ResourceFileCache {
    private static final ConcurrentMap<String, Path> FILES = new ConcurrentHashMap<>();
    private static Path directory;

    private ResourceFileCache() {
    }

    /**
     * Throws IllegalArgumentException when no such resource is on the classpath.
     */
    static Path resolveLanguageModel(String resourcePath) throws IOException {
        // Fast path without locking once a resource has been resolved.
        Path cached = FILES.get(resourcePath);
        if (cached != null) {
            return cached;
        }
        URL url = ResourceFileCache.class.getResource(resourcePath);
        if (url == null) {
            throw new IllegalArgumentException("Language model resource not found: " + resourcePath);
        }
        Path path;
        // A resource served straight from a folder, such as build output, has a "file" URL and
        // needs no copy.
        if ("file".equals(url.getProtocol())) {
            try {
                path = Path.of(url.toURI());
            } catch (URISyntaxException ex) {
                throw new IOException("Invalid resource location " + url, ex);
            }
        } else {
            path = copyToCache(resourcePath, url);
        }
        // Two threads may resolve the same file at once; the first stored path wins and both
        // return it.
        Path previous = FILES.putIfAbsent(resourcePath, path);
        return previous != null ? previous : path;
    }

    private static synchronized Path copyToCache(String resourcePath, URL url) throws IOException {
        // Checked again because another thread may have copied the resource while this one waited
        // for the lock.
        Path existing = FILES.get(resourcePath);
        if (existing != null) {
            return existing;
        }
        if (directory == null) {
            directory = Files.createTempDirectory("lingua-models");
            directory.toFile().deleteOnExit();
        }
        // Leading slashes are removed so the path resolves inside the directory, e.g. "/m/x.bin"
        // becomes directory/m/x.bin rather than an absolute path.
        Path target = directory.resolve(resourcePath.replaceFirst("^/+", ""));
        // Registered top-down, so at exit each file goes before the folders holding it.
        Path folder = directory;
        for (Path part : directory.relativize(target)) {
            folder = folder.resolve(part);
            if (!folder.equals(target)) {
                // The last element is the file itself, so it is not created as a folder.
                Files.createDirectories(folder);
            }
            folder.toFile().deleteOnExit();
        }
        try (InputStream input = url.openStream()) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
        FILES.put(resourcePath, target);
        return target;
    }
}
