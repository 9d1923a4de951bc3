/*
 * Makes a new SecureRandom from the BCFIPS provider on each call, after first running FIPS
 * provider initialization. It tries each algorithm name in turn and returns the first that the
 * provider can create. It never falls back to a non-FIPS provider: if initialization or every
 * algorithm fails, it throws IllegalStateException.
 */
package com.lanvivio.auth;

import com.lanvivio.result.ServiceError;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Provides access to FIPS-compliant secure random number generators.
 *
 * <p>Only algorithms from the Bouncy Castle FIPS provider are used, tried in this order:
 * <ol>
 *   <li>DEFAULT</li>
 *   <li>DRBG</li>
 * </ol>
 *
 * @see SecureRandom
 */
public final class FipsSecureRandoms {

  /** FIPS provider name. */
  private static final String PROVIDER_NAME = "BCFIPS";

  /**
   * Algorithms in order of preference.
   */
  private static final String[] ALGORITHMS = {
      "DEFAULT",
      "DRBG"
  };

  /**
   * Creates a FIPS-compliant secure random number generator.
   *
   * <p>This method ensures all FIPS providers are initialized before attempting to create
   * the SecureRandom instance. It tries algorithms in order of preference and returns the
   * first one that succeeds.
   *
   * @return a FIPS-compliant SecureRandom instance
   * @throws IllegalStateException if FIPS initialization fails or no algorithm can be initialized
   */
  public static SecureRandom createSecureRandom() {
    // Initialize all FIPS providers
    ServiceError initError = FipsInitializer.initialize();
    // Initialization runs on every call, and any failure stops here before any algorithm is tried.
    if (!initError.isOk()) {
      throw new IllegalStateException(
          "Failed to initialize FIPS providers: " + initError.getMessage());
    }

    // Try algorithms in order of preference
    GeneralSecurityException lastException = null;
    // Array order sets the preference: DEFAULT is tried first, and DRBG only if DEFAULT throws.
    for (String algorithm : ALGORITHMS) {
      try {
        return SecureRandom.getInstance(algorithm, PROVIDER_NAME);
      } catch (GeneralSecurityException e) {
        // Each failure overwrites the previous one, so only the last algorithm's exception
        // survives as the cause.
        lastException = e;
        // Try next algorithm
      }
    }

    // All algorithms failed - fail fast.
    String message = String.format(
        "FIPS SecureRandom unavailable (tried=%s, provider=%s)",
        String.join(",", ALGORITHMS),
        PROVIDER_NAME
    );
    // The message lists every name tried, for example "tried=DEFAULT,DRBG, provider=BCFIPS".
    throw new IllegalStateException(
        message,
        lastException
    );
  }

  // Utility class: prevent instantiation
  private FipsSecureRandoms() {}
}
