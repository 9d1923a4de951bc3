/*
 * Keeps one certificate for an ordered list of domains from one ACME directory, with every file
 * located by storage directory, directory URL and first domain. ensureCertificate is the entry
 * point: it reuses a stored certificate unless needsRenewal finds it due, and otherwise calls
 * obtainCertificate. obtainCertificate starts the challenge server, logs in or registers,
 * authorizes each domain, finalizes with a new RSA key, and saves key, chain and metadata.
 * startRenewal repeats ensureCertificate on a daemon thread. ensureCertificate, startRenewal and
 * stopRenewal share the instance lock, so a scheduled check and a direct call never run an order
 * at the same time.
 */
package com.lanvivio.acme;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.jspecify.annotations.Nullable;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Login;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.tinylog.Logger;

/// Obtains, stores and renews the TLS certificate for the configured domains from an ACME
/// directory, using acme4j for the protocol.
///
/// Account, certificate and HTTP-01 challenge tokens live in {@link AcmeStorage}; the challenge
/// tokens are answered by {@link Http01ChallengeServer}, which runs only while an order is being
/// validated. The account key (EC P-256) and the certificate key (RSA 2048) are made by the BCFIPS
/// provider, and acme4j signs its requests and the CSR through the default JCA providers, where
/// BCFIPS comes first, so no non-FIPS Bouncy Castle is needed.
///
/// The stored PEM files ({@link #certificateFile()}, {@link #keyFile()}) are what the TLS
/// listeners load.
public final class AcmeCertificateManager {

    /**
     * Provider used for every key generation, key conversion and certificate parse in this class.
     */
    private static final String FIPS_PROVIDER_NAME = "BCFIPS";
    private static final int DOMAIN_KEY_SIZE = 2048;
    /**
     * Each wait gets its own bound: every challenge, the order's readiness and its completion may
     * each take up to two minutes.
     */
    private static final Duration VALIDATION_TIMEOUT = Duration.ofMinutes(2);

    private final Path storageDir;
    private final String directoryUrl;
    private final String email;
    /**
     * Order matters: the first entry names the storage folder, and the comma-joined list is what
     * the stored metadata is compared against.
     */
    private final List<String> domains;
    private final String http01Bind;
    private final int http01Port;
    private final int renewBeforeDays;
    private final int renewCheckIntervalHours;
    /**
     * Set only while renewal checks run, and read and written only under the instance lock.
     */
    private @Nullable ScheduledExecutorService renewalScheduler;

    public AcmeCertificateManager(
        final Path storageDir,
        final String directoryUrl,
        final String email,
        final List<String> domains,
        final String http01Bind,
        final int http01Port,
        final int renewBeforeDays,
        final int renewCheckIntervalHours) {
        this.storageDir = Objects.requireNonNull(storageDir, "storageDir");
        this.directoryUrl = Objects.requireNonNull(directoryUrl, "directoryUrl");
        this.email = Objects.requireNonNull(email, "email");
        // List.copyOf makes an unmodifiable copy and throws on a null element.
        this.domains = List.copyOf(domains);
        this.http01Bind = Objects.requireNonNull(http01Bind, "http01Bind");
        this.http01Port = http01Port;
        this.renewBeforeDays = renewBeforeDays;
        this.renewCheckIntervalHours = renewCheckIntervalHours;
    }

    /// The certificate is stored under the first configured domain.
    private String primaryDomain() {
        // Needs at least one configured domain, since get(0) on an empty list throws.
        return domains.get(0);
    }

    /// Path of the stored certificate chain (leaf first) in PEM format.
    public Path certificateFile() {
        // Both paths resolve under the same folder for this directory URL and first domain, so
        // changing either one points at different files.
        return AcmeStorage.domainDirectory(storageDir, directoryUrl, primaryDomain()).value()
            .resolve(AcmeStorage.fullChainFileName);
    }

    /// Path of the stored certificate private key in PEM format.
    public Path keyFile() {
        return AcmeStorage.domainDirectory(storageDir, directoryUrl, primaryDomain()).value()
            .resolve(AcmeStorage.privateKeyFileName);
    }

    /// Makes sure a certificate for the domains is stored that is not within the renewal window:
    /// a stored one is kept, otherwise a new one is ordered from the ACME directory.
    ///
    /// @return {@link ServiceError#ok()} when a usable certificate is stored
    public synchronized ServiceError ensureCertificate() {
        // A storage error is returned as is, and only an absent or due certificate leads to a new
        // order.
        final Result2<Optional<CertificateData>> stored = AcmeStorage.loadCertificate(storageDir, directoryUrl, primaryDomain());
        if (!stored.isSuccess()) {
            return stored.getError();
        }
        if (stored.getValue().isPresent() && !needsRenewal(stored.getValue().get())) {
            Logger.info("Using stored ACME certificate for {}", domains);
            return ServiceError.ok();
        }
        return obtainCertificate();
    }

    /// Checks the stored certificate every renew-check interval and renews it when it is due.
    /// Listeners load the certificate when they start, so a renewed one is served after a restart.
    public synchronized void startRenewal() {
        // A second call while checks are running changes nothing.
        if (renewalScheduler != null) {
            return;
        }
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "acme-renewal");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the next check starts one interval after the previous one ends, so
        // checks never overlap. The first check comes one full interval after start, for example
        // after 12 hours when the interval is 12. A failure is only logged, and the schedule
        // continues.
        scheduler.scheduleWithFixedDelay(() -> {
            final ServiceError result = ensureCertificate();
            if (!result.isOk()) {
                Logger.error("ACME certificate renewal check failed: {}", result.getMessage());
            }
        }, renewCheckIntervalHours, renewCheckIntervalHours, TimeUnit.HOURS);
        renewalScheduler = scheduler;
    }

    /// Stops the renewal checks.
    public synchronized void stopRenewal() {
        if (renewalScheduler != null) {
            // shutdownNow interrupts a check in progress, and obtainCertificate turns that
            // interrupt into an error and restores the interrupt flag.
            renewalScheduler.shutdownNow();
            renewalScheduler = null;
        }
    }

    /// A certificate is renewed when it expires within renew-before-days or was issued for other
    /// domains than the configured ones.
    private boolean needsRenewal(final CertificateData certificate) {
        final Map<String, String> metadata = certificate.metadata();
        // The comparison is on the exact joined string, so the same domains in another order, such
        // as b,a against a,b, also lead to a new order.
        if (metadata == null || !String.join(",", domains).equals(metadata.get("domains"))) {
            Logger.info("Stored ACME certificate does not cover {}; ordering a new one", domains);
            return true;
        }
        try {
            final X509Certificate leaf = readLeaf(certificate.certificateChainPem());
            // For a certificate valid for 90 days with renewBeforeDays 30, renewAt falls on day
            // 60, and every check from then on answers true.
            final Instant renewAt = leaf.getNotAfter().toInstant().minus(Duration.ofDays(renewBeforeDays));
            if (Instant.now().isAfter(renewAt)) {
                Logger.info("Stored ACME certificate for {} expires {}; renewing", domains, leaf.getNotAfter().toInstant());
                return true;
            }
            return false;
        } catch (final GeneralSecurityException e) {
            Logger.warn(e, "Stored ACME certificate for {} cannot be read; ordering a new one", domains);
            return true;
        }
    }

    private ServiceError obtainCertificate() {
        // A new challenge server is made for each order, and the finally block always stops it,
        // including after early returns.
        final Http01ChallengeServer challengeServer = new Http01ChallengeServer(
            new Http01ChallengeServer.ServerConfig(storageDir, directoryUrl, http01Bind, http01Port));
        final ServiceError started = challengeServer.start();
        if (!started.isOk()) {
            return started;
        }
        try {
            final Session session = new Session(URI.create(directoryUrl));
            final Login login = login(session);

            Logger.info("Ordering ACME certificate for {} from {}", domains, directoryUrl);
            final Order order = login.newOrder().domains(domains).create();
            // Stops at the first failed authorization, and the remaining ones are not attempted.
            for (final Authorization authorization : order.getAuthorizations()) {
                final ServiceError authorized = authorize(authorization);
                if (!authorized.isOk()) {
                    return authorized;
                }
            }
            // READY means every authorization passed and the order can be finalized; a timeout or
            // failure returns the server's error text when it gives one.
            if (order.waitUntilReady(VALIDATION_TIMEOUT) != Status.READY) {
                return ServiceError.internal("ACME order not ready: " + order.getError().map(Object::toString).orElse("no details"));
            }

            // A new domain key is made for every order, so a renewal never reuses the previous
            // certificate's key.
            final KeyPair domainKeyPair = createDomainKeyPair();
            // Sends the signing request for the ordered domains, built with this key.
            order.execute(domainKeyPair);
            if (order.waitForCompletion(VALIDATION_TIMEOUT) != Status.VALID) {
                return ServiceError.internal("ACME order failed: " + order.getError().map(Object::toString).orElse("no details"));
            }

            final StringWriter chain = new StringWriter();
            order.getCertificate().writeCertificate(chain);
            // The leaf's expiry goes into the metadata and the log, and the domains entry uses the
            // same join that needsRenewal compares against.
            final X509Certificate leaf = order.getCertificate().getCertificate();
            final CertificateData certificate = new CertificateData(
                toPem(domainKeyPair),
                chain.toString(),
                Map.of("domains", String.join(",", domains),
                    "expires_at", leaf.getNotAfter().toInstant().toString()));
            // Key and chain are saved only after validation and issuance succeeded, so a failed
            // order leaves the stored certificate as it was.
            final ServiceError saved = AcmeStorage.saveCertificate(storageDir, directoryUrl, primaryDomain(), certificate);
            if (saved.isOk()) {
                Logger.info("Obtained ACME certificate for {}, valid until {}", domains, leaf.getNotAfter().toInstant());
            }
            return saved;
        } catch (final org.shredzone.acme4j.exception.AcmeException | IOException | GeneralSecurityException e) {
            Logger.error(e, "ACME certificate request failed");
            return ServiceError.internal("ACME certificate request failed: " + e.getMessage(), e);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the thread's owner, for example the renewal executor
            // during shutdown, still sees the interrupt.
            Thread.currentThread().interrupt();
            return ServiceError.internal("ACME certificate request interrupted", e);
        } finally {
            challengeServer.stop();
        }
    }

    /// Logs in with the stored account, or registers a new one (agreeing to the terms of service,
    /// which the options require) and stores it.
    private Login login(final Session session)
        throws org.shredzone.acme4j.exception.AcmeException, IOException, GeneralSecurityException {
        // Accounts are stored per directory URL, so switching directories registers a new account.
        final Result2<Optional<AccountData>> stored = AcmeStorage.loadAccount(storageDir, directoryUrl);
        if (!stored.isSuccess()) {
            throw new AcmeException("Loading ACME account failed: " + stored.getError().getMessage());
        }
        if (stored.getValue().isPresent()) {
            final AccountData account = stored.getValue().get();
            // A stored account logs in with its saved location and key pair, with no new
            // registration.
            return session.login(URI.create(account.accountUrl()).toURL(), readKeyPair(account.privateKeyPem()));
        }
        final KeyPair accountKeyPair = createKeyPair();
        final Login login = new AccountBuilder()
            .addEmail(email)
            .agreeToTermsOfService()
            .useKeyPair(accountKeyPair)
            .createLogin(session);
        // Stores the account key as PEM together with the account location, passing null as the
        // third value.
        final ServiceError saved = AcmeStorage.saveAccount(storageDir, directoryUrl,
            new AccountData(toPem(accountKeyPair), login.getAccountLocation().toString(), null));
        if (!saved.isOk()) {
            throw new AcmeException("Saving ACME account failed: " + saved.getMessage());
        }
        Logger.info("Registered ACME account at {}", directoryUrl);
        return login;
    }

    /// Answers the HTTP-01 challenge of one authorization; the token is kept in storage only while
    /// the CA validates it.
    private ServiceError authorize(final Authorization authorization)
        throws org.shredzone.acme4j.exception.AcmeException, InterruptedException {
        // An authorization that is already valid needs no challenge.
        if (authorization.getStatus() == Status.VALID) {
            return ServiceError.ok();
        }
        final Optional<Http01Challenge> found = authorization.findChallenge(Http01Challenge.class);
        if (found.isEmpty()) {
            return ServiceError.failedPrecondition("ACME server offers no HTTP-01 challenge for " + authorization.getIdentifier().getDomain());
        }
        final Http01Challenge challenge = found.get();
        // The token is saved before trigger because the challenge server answers the CA's request
        // from storage.
        final ServiceError stored = AcmeStorage.saveChallengeToken(storageDir, directoryUrl, challenge.getToken(), challenge.getAuthorization());
        if (!stored.isOk()) {
            return stored;
        }
        try {
            challenge.trigger();
            final Status status = challenge.waitForCompletion(VALIDATION_TIMEOUT);
            if (status != Status.VALID) {
                return ServiceError.internal("ACME HTTP-01 challenge failed for " + authorization.getIdentifier().getDomain()
                    + ": " + challenge.getError().map(Object::toString).orElse("no details"));
            }
            return ServiceError.ok();
        } finally {
            // The token is deleted whatever the outcome, including timeouts and exceptions.
            AcmeStorage.deleteChallengeToken(storageDir, directoryUrl, challenge.getToken());
        }
    }

    /// RSA like the self-signed certificate; the TLS listeners take it through BCJSSE.
    private static KeyPair createDomainKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", FIPS_PROVIDER_NAME);
        generator.initialize(DOMAIN_KEY_SIZE);
        return generator.generateKeyPair();
    }

    private static KeyPair createKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", FIPS_PROVIDER_NAME);
        // secp256r1 is the P-256 curve named in the class description.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Only the private key object is written, and readKeyPair accepts the stored PEM only when it
     * parses back as a key pair.
     */
    private static String toPem(final KeyPair keyPair) throws IOException {
        final StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(keyPair.getPrivate());
        }
        return out.toString();
    }

    private static KeyPair readKeyPair(final String pem) throws IOException, GeneralSecurityException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            final Object object = parser.readObject();
            if (object instanceof PEMKeyPair keyPair) {
                return new JcaPEMKeyConverter().setProvider(FIPS_PROVIDER_NAME).getKeyPair(keyPair);
            }
            throw new GeneralSecurityException("Unsupported key format in stored ACME account");
        }
    }

    /**
     * generateCertificate reads only the first certificate of the stream, which is the leaf
     * because the chain is written leaf first.
     */
    private static X509Certificate readLeaf(final String chainPem) throws GeneralSecurityException {
        final CertificateFactory factory = CertificateFactory.getInstance("X.509", FIPS_PROVIDER_NAME);
        return (X509Certificate) factory.generateCertificate(
            new ByteArrayInputStream(chainPem.getBytes(StandardCharsets.UTF_8)));
    }
}
