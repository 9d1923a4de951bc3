/*
 * Runs git describe --tags --always --dirty in the nearest enclosing repository and returns the
 * first line of its output, trimmed. describe walks up from the given path to the first directory
 * that contains a .git directory, and starts the process there. describeCwd does the same from the
 * working directory. No repository, a non-zero exit, blank output, an I/O error or an interruption
 * each gives Optional.empty(); all but the first are logged at debug level.
 */
package com.lanvivio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

final class GitDescribe {
    private static final String[] command = new String[] {"git", "describe", "--tags", "--always", "--dirty"};

    private GitDescribe() {}

    static Optional<String> describeCwd() {
        return describe(Paths.get(""));
    }

    static Optional<String> describe(Path start) {
        // The path is made absolute because a relative path such as Paths.get("") has no parent,
        // so the upward walk would stop at once.
        var repoRoot = findRepoRoot(start.toAbsolutePath());
        if (repoRoot == null) {
            return Optional.empty();
        }
        var builder = new ProcessBuilder(command);
        builder.directory(repoRoot.toFile());
        // With stderr merged in, a git error message can be the line read. The non-zero exit still
        // sends it to the debug log instead of returning it.
        builder.redirectErrorStream(true);
        try {
            var process = builder.start();
            String output;
            try (var reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                output = reader.readLine();
            }
            var exit = process.waitFor();
            if (exit == 0 && output != null && !output.isBlank()) {
                return Optional.of(output.trim());
            }
            Logger.debug("git describe returned exit={} output='{}'", exit, output);
        } catch (IOException ex) {
            Logger.debug(ex, "Failed to execute git describe");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            Logger.debug(ex, "Interrupted while running git describe");
        }
        return Optional.empty();
    }

    private static @Nullable Path findRepoRoot(Path start) {
        Path current = start;
        // getParent returns null above the filesystem root, which ends the walk with no result.
        while (current != null) {
            if (Files.isDirectory(current.resolve(".git"))) {
                return current;
            }
            current = current.getParent();
        }
        return null;
    }
}
