package com.lanvivio.acme;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.server.ServerConnector;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

import com.lanvivio.result.ServiceError;

/// Minimal HTTP-01 challenge server for Let's Encrypt ACME protocol.
///
/// This server is spawned on-demand during certificate request or renewal to serve
/// HTTP-01 challenge tokens from the ACME handshake process. Challenge tokens are
/// read directly from the filesystem storage.
///
/// Behavior:
/// - Starts on configured port and address
/// - Responds to GET requests at {@code /.well-known/acme-challenge/{token}}
/// - Reads token values from the ACME storage directory for the same issuer/storage layout
/// - Returns 200 with token value if found, 404 if not found
/// - Returns 500 for internal errors
///
/// Example usage:
/// {@snippet :
/// ServerConfig config = new ServerConfig(
///     Paths.get("/var/lib/lanvivio/acme"),
///     "https://acme-v02.api.letsencrypt.org/directory",
///     "0.0.0.0",
///     80
/// );
/// Http01ChallengeServer server = new Http01ChallengeServer(config);
/// ServiceError startResult = server.start();
/// if (startResult.isSuccess()) {
///     // ... use server during ACME handshake ...
///     server.stop();
/// }
/// }
public final class Http01ChallengeServer {

    /// Configuration for the HTTP-01 challenge server.
    ///
    /// @param storageDir base directory for ACME storage
    /// @param directoryUrl ACME directory URL (used to namespace storage)
    /// @param bindAddress IP address to bind to (e.g., "0.0.0.0" for all interfaces)
    /// @param port port number to listen on (typically 80 for ACME challenges)
    public record ServerConfig(
        Path storageDir,
        String directoryUrl,
        /** IP address to bind to (e.g., "0.0.0.0" for all interfaces) */
        String bindAddress,
        int port
    ) {
        /// Compact constructor for validation.
        public ServerConfig {
            Objects.requireNonNull(storageDir, "storageDir");
            Objects.requireNonNull(directoryUrl, "directoryUrl");
            Objects.requireNonNull(bindAddress, "bindAddress");
            // Port 0 is accepted and lets the OS pick a free port; boundPort() then reports which
            // one was chosen.
            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("Port must be between 0 and 65535, got: " + port);
            }
        }
    }

    private final ServerConfig config;
    private final ChallengeTokenLoader tokenLoader;
    /**
     * Holds the running Javalin instance, or null when stopped. start() and stop() are
     * synchronized, but boundPort() reads this without the lock, so the atomic reference is what
     * keeps that read up to date.
     */
    private final AtomicReference<@Nullable Javalin> serverRef;

    /// Creates a new HTTP-01 challenge server instance with default filesystem-based token loader.
    ///
    /// The server is not started until {@link #start()} is explicitly called.
    /// Challenge tokens will be read from the ACME storage directory.
    ///
    /// @param config server configuration
    public Http01ChallengeServer(ServerConfig config) {
        this(config, new DirectoryTokenSource());
    }

    /// Creates a new HTTP-01 challenge server instance with custom token loader.
    ///
    /// The server is not started until {@link #start()} is explicitly called.
    ///
    /// @param config server configuration
    /// @param tokenLoader challenge token loader (for testing or custom storage backends)
    public Http01ChallengeServer(ServerConfig config, ChallengeTokenLoader tokenLoader) {
        this.config = config;
        this.tokenLoader = Objects.requireNonNull(tokenLoader, "tokenLoader");
        this.serverRef = new AtomicReference<>(null);
    }

    /// Starts the HTTP server to serve ACME challenge tokens.
    ///
    /// The server will listen on the configured bind address and port, responding to
    /// requests for `/.well-known/acme-challenge/{token}`. It looks up token values
    /// from the filesystem ACME storage directory.
    ///
    /// This method is idempotent - calling it multiple times will not start multiple servers.
    ///
    /// @return {@link ServiceError#ok()} on successful start, or an error describing the failure
    public synchronized ServiceError start() {
        // An already-running server returns success as is, even if it is bound elsewhere; nothing
        // is compared against the config.
        if (serverRef.get() != null) {
            return ServiceError.ok();
        }

        try {
            var app = Javalin.create(javalinConfig -> {
                // Configure Jetty to bind to the specified address and port
                javalinConfig.jetty.modifyServer(server -> {
                    // A single connector replaces Jetty's connector list, so the server listens
                    // only on the configured host and port.
                    final var connector = new ServerConnector(server);
                    connector.setHost(config.bindAddress);
                    connector.setPort(config.port);
                    server.setConnectors(new ServerConnector[] { connector });
                });

                // Disable banner to minimize noise
                javalinConfig.startup.showJavalinBanner = false;

                // Configure single ACME challenge route with token parameter
                javalinConfig.routes.get("/.well-known/acme-challenge/{token}", this::handleChallenge);

                // Error handler for internal server errors
                javalinConfig.routes.exception(Exception.class, (e, ctx) -> {
                    Logger.error(e, "Uncaught exception in ACME HTTP-01 challenge server");
                    ctx.status(500)
                        .contentType("text/plain")
                        .result("Internal server error");
                });
            });

            // The reference is set only after start() returns, so a failed start leaves it null
            // and boundPort() keeps returning 0.
            app.start();
            serverRef.set(app);

            // boundPort() is logged instead of config.port, so a port-0 setup shows the port
            // actually chosen.
            Logger.info("ACME HTTP-01 challenge server started on {}:{}",
                config.bindAddress, boundPort());

            // Warn if binding to privileged port
            if (config.port < 1024 && config.port != 0) {
                Logger.warn("ACME HTTP-01 server binding to privileged port {}. " +
                    "Ensure process has CAP_NET_BIND_SERVICE capability or runs as root.",
                    config.port);
            }

            return ServiceError.ok();
        } catch (final Exception e) {
            Logger.error(e, "Failed to start ACME HTTP-01 challenge server");
            // The reference is cleared before stopping, so a later start() builds a new server
            // even if this stop throws.
            final var existing = serverRef.getAndSet(null);
            if (existing != null) {
                try {
                    existing.stop();
                } catch (final Exception stopError) {
                    Logger.error(stopError, "Failed to stop server after startup error");
                }
            }
            return ServiceError.internal("Failed to start server: " + e.getMessage(), e);
        }
    }

    /// Stops the HTTP server and releases all resources.
    ///
    /// This method is idempotent - calling it multiple times or on an unstarted server
    /// is safe and will not throw exceptions.
    public synchronized void stop() {
        // The reference is cleared first, so a repeated call finds null and does nothing. A stop
        // that throws still leaves the server marked as stopped.
        final var app = serverRef.getAndSet(null);
        if (app != null) {
            try {
                app.stop();
                Logger.info("ACME HTTP-01 challenge server stopped");
            } catch (final Exception e) {
                Logger.error(e, "Error stopping ACME HTTP-01 challenge server");
            }
        }
    }

    /// Returns the port number the server is currently bound to.
    ///
    /// This is useful when the server is configured to use port 0, which tells the JVM
    /// to select any available port.
    ///
    /// @return the bound port number, or 0 if the server is not started
    public int boundPort() {
        // 0 covers both "not started" and "port lookup failed"; callers cannot tell these apart.
        final var app = serverRef.get();
        if (app == null) {
            return 0;
        }

        try {
            return app.jettyServer().port();
        } catch (final Exception e) {
            Logger.debug("Failed to get bound port: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * There are three outcomes: a loader failure sends the error's own status, a missing token
     * gives 404, and a found token gives 200 with its value as the body.
     */
    private void handleChallenge(final Context ctx) {
        final var token = ctx.pathParam("token");
        Logger.debug("ACME HTTP-01 challenge request for token: {}", token);

        final var tokenResult = tokenLoader.loadToken(
            config.storageDir(),
            config.directoryUrl(),
            token);

        // The ServiceError's HTTP status and message are sent to the requesting client unchanged.
        if (!tokenResult.isSuccess()) {
            final var error = tokenResult.getError();
            Logger.error("Failed to load challenge token {}: {}", token, error.getMessage());
            ctx.status(error.getHttpStatus())
                .contentType("text/plain")
                .result(error.getMessage());
            return;
        }

        final var tokenOpt = tokenResult.getValue();
        // A successful lookup with an empty Optional means the token does not exist, which is not
        // an error, so it gets 404.
        if (tokenOpt.isEmpty()) {
            Logger.info("ACME HTTP-01 challenge token not found: {}", token);
            ctx.status(404)
                .contentType("text/plain")
                .result("Challenge token not found");
            return;
        }

        final var tokenValue = tokenOpt.get();
        Logger.debug("Serving ACME HTTP-01 challenge token: {} ({} bytes)",
            token, tokenValue.length());

        // Serve the token value as UTF-8 plain text
        ctx.status(200)
            .contentType("text/plain;charset=utf-8")
            .result(tokenValue);
    }
}
