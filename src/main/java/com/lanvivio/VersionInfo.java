/*
 * Builds the version lines from a system property and the build data BuildInfo reads, adding
 * commit and build time only when they are present.
 */
package com.lanvivio;

import java.util.ArrayList;
import java.util.List;

/**
 * Version text printed by --version: the server version, then the build commit and time when the
 * jar manifest carries them.
 */
public final class VersionInfo {

    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private VersionInfo() {}

    /**
     * The version comes from the lanvivio.version system property, else the manifest's
     * Implementation-Version, else "unknown".
     */
    public static String[] getVersionLines() {
        final BuildInfo buildInfo = BuildInfo.load(Main.class);
        final String property = System.getProperty("lanvivio.version");
        // A blank property counts as unset, so -Dlanvivio.version= with no value falls back to the
        // manifest version.
        final String version = property != null && !property.isBlank()
                ? property
                : buildInfo.version().orElse("unknown");
        final List<String> lines = new ArrayList<>();
        lines.add("Version: " + version);
        // Missing commit or build time simply omits that line, so the result has one to three
        // lines.
        buildInfo.commitSha().ifPresent(sha -> lines.add("Commit: " + sha));
        buildInfo.buildTimestamp().ifPresent(time -> lines.add("Built: " + time));
        return lines.toArray(new String[0]);
    }
}
