/*
 * Reads build metadata from the main attributes of the first classpath manifest whose Main-Class
 * equals the anchor class's name, and keeps every non-null attribute as a read-only string map.
 * load is the only way to build an instance. A missing class loader, an unreadable manifest, a
 * failed resource lookup or no matching manifest each gives an empty instance instead of an
 * exception. Every accessor goes through get, which treats absent and blank values alike.
 * buildTimestamp also parses the value as an ISO-8601 instant and logs a warning when parsing
 * fails.
 */
package com.lanvivio;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.tinylog.Logger;

public final class BuildInfo {
    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    private final Map<String, String> properties;

    private BuildInfo(Map<String, String> properties) {
        // An empty map becomes the shared immutable Map.of(). Otherwise the map is wrapped
        // read-only, and load keeps no other reference to the HashMap it built.
        this.properties = properties.isEmpty() ? Map.of() : Collections.unmodifiableMap(properties);
    }

    public static BuildInfo load(Class<?> anchor) {
        var anchorName = Objects.requireNonNull(anchor, "anchor").getName();
        var loader = anchor.getClassLoader();
        // getClassLoader returns null for classes loaded by the bootstrap loader, so there are no
        // resources to search.
        if (loader == null) {
            Logger.warn("Unable to resolve class loader for {}", anchorName);
            return new BuildInfo(Map.of());
        }
        try {
            Enumeration<URL> manifests = loader.getResources(MANIFEST_PATH);
            while (manifests.hasMoreElements()) {
                URL url = manifests.nextElement();
                try (InputStream stream = url.openStream()) {
                    var manifest = new Manifest(stream);
                    Attributes attributes = manifest.getMainAttributes();
                    // Several jars can each supply a manifest. Only the one whose Main-Class
                    // matches the anchor counts, and the first match wins. getValue returns null
                    // when the attribute is absent, so equals fails and that manifest is skipped.
                    if (!anchorName.equals(attributes.getValue("Main-Class"))) {
                        continue;
                    }
                    var map = new HashMap<String, String>();
                    // Attribute keys are Attributes.Name objects; toString gives the plain
                    // attribute name, so lookups such as get("Implementation-Version") work with
                    // ordinary strings.
                    for (var entry : attributes.entrySet()) {
                        var key = entry.getKey();
                        var value = entry.getValue();
                        if (key != null && value != null) {
                            map.put(key.toString(), value.toString());
                        }
                    }
                    return new BuildInfo(map);
                } catch (IOException e) {
                    Logger.warn(e, "Failed to read manifest {}", url);
                }
            }
        } catch (IOException e) {
            Logger.warn(e, "Failed to enumerate manifest resources");
        }
        return new BuildInfo(Map.of());
    }

    public Optional<String> get(String key) {
        var value = properties.get(key);
        // A blank value such as "  " is reported as empty, exactly like a missing key.
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    public Optional<String> version() {
        return get("Implementation-Version");
    }

    public Optional<String> commitSha() {
        return get("Build-Commit-SHA");
    }

    public Optional<String> gitDescribe() {
        return get("Build-Git-Describe");
    }

    public Optional<Instant> buildTimestamp() {
        return get("Build-Timestamp").flatMap(BuildInfo::parseTimestamp);
    }

    private static Optional<Instant> parseTimestamp(String value) {
        try {
            return Optional.of(Instant.parse(value));
        } catch (DateTimeParseException e) {
            Logger.warn(e, "Failed to parse build timestamp '{}'", value);
            return Optional.empty();
        }
    }
}
