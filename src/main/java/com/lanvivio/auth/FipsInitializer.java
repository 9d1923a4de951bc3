/*
 * Installs the Bouncy Castle FIPS provider at position 1 and its JSSE provider at position 2,
 * makes a BCJSSE TLS context the process-wide default, then checks that the providers landed in
 * those positions. An AtomicBoolean lets only one successful run happen. Each failure path clears
 * it, so a later call tries again. Errors come back as ServiceError values instead of exceptions.
 */
package com.lanvivio.auth;

import com.lanvivio.result.ServiceError;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.tinylog.Logger;

/**
 * One-time initialization for Bouncy Castle FIPS and JSSE providers.
 */
public final class FipsInitializer {
    private static final String APPROVED_ONLY_PROPERTY = "org.bouncycastle.fips.approved_only";
    private static final String FIPS_PROVIDER_NAME = "BCFIPS";
    private static final String JSSE_PROVIDER_NAME = "BCJSSE";
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private FipsInitializer() {
    }

    public static ServiceError initialize() {
        // Later callers, including any arriving while a first run is still in progress, get ok at
        // once without waiting.
        if (!initialized.compareAndSet(false, true)) {
            return ServiceError.ok();
        }

        try {
            // A value already set before this call is kept. Otherwise approved-only mode is
            // switched on.
            if (System.getProperty(APPROVED_ONLY_PROPERTY) == null) {
                System.setProperty(APPROVED_ONLY_PROPERTY, "true");
            }

            installFipsProvider();
            // Runs after the FIPS install, so the insert at position 2 lands behind BCFIPS at
            // position 1.
            installJsseProvider();
            ServiceError tlsResult = configureDefaultTls();
            if (!tlsResult.isOk()) {
                initialized.set(false);
                return tlsResult;
            }

            final int fipsPosition = providerPosition(FIPS_PROVIDER_NAME);
            final int jssePosition = providerPosition(JSSE_PROVIDER_NAME);
            // Positions are 1-based, as returned by providerPosition. An absent provider reads as
            // 0 and fails this check.
            if (fipsPosition != 1 || jssePosition != 2) {
                initialized.set(false);
                return ServiceError.failedPrecondition(String.format(
                    "FIPS provider positions invalid: %s=%d (expected 1), %s=%d (expected 2)",
                    FIPS_PROVIDER_NAME, fipsPosition, JSSE_PROVIDER_NAME, jssePosition));
            }

            Logger.info("BCFIPS providers installed (approved_only={}): {} at position {}, {} at position {}",
                System.getProperty(APPROVED_ONLY_PROPERTY), FIPS_PROVIDER_NAME,
                fipsPosition, JSSE_PROVIDER_NAME, jssePosition);
            return ServiceError.ok();
        } catch (RuntimeException ex) {
            initialized.set(false);
            return ServiceError.internal("Failed to initialize FIPS providers: " + ex.getMessage(), ex);
        }
    }

    private static ServiceError configureDefaultTls() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", JSSE_PROVIDER_NAME);
            // A null KeyStore makes the factory load the provider's default trust store.
            tmf.init((KeyStore) null);
            
            SSLContext sslContext = SSLContext.getInstance("TLS", JSSE_PROVIDER_NAME);
            // Null key managers mean the default context presents no client certificate.
            sslContext.init(null, tmf.getTrustManagers(), FipsSecureRandoms.createSecureRandom());

            // Both calls change JVM-wide defaults, which affect every later SSLContext.getDefault
            // user and every HttpsURLConnection.
            SSLContext.setDefault(sslContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            return ServiceError.ok();
        } catch (Exception ex) {
            return ServiceError.internal("Failed to set default TLS context to BCJSSE: " + ex.getMessage(), ex);
        }
    }

    private static void installFipsProvider() {
        if (Security.getProvider(FIPS_PROVIDER_NAME) != null) {
            // A provider already at the right position is left alone. One elsewhere is removed and
            // reinserted, so it moves rather than appearing twice.
            if (providerPosition(FIPS_PROVIDER_NAME) == 1) {
                return;
            }
            Security.removeProvider(FIPS_PROVIDER_NAME);
        }
        Security.insertProviderAt(new BouncyCastleFipsProvider(), 1);
    }

    private static void installJsseProvider() {
        if (Security.getProvider(JSSE_PROVIDER_NAME) != null) {
            if (providerPosition(JSSE_PROVIDER_NAME) == 2) {
                return;
            }
            Security.removeProvider(JSSE_PROVIDER_NAME);
        }
        Security.insertProviderAt(new BouncyCastleJsseProvider("fips:BCFIPS"), 2);
    }

    private static int providerPosition(final String providerName) {
        final Provider provider = Security.getProvider(providerName);
        // For [BCFIPS, BCJSSE, SUN], BCJSSE has index 1 and yields 2. A missing provider gives
        // indexOf -1, so the result is 0.
        return Arrays.asList(Security.getProviders()).indexOf(provider) + 1;
    }
}
