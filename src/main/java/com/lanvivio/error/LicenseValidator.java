/*
 * Checks a decoded license in a fixed order: not null, signature through the injected checker,
 * payload present, then the injected clock inside the not-before/not-after window. It throws
 * ServiceException at the first failure and otherwise returns the payload.
 */
package com.lanvivio.error;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

/**
 * Validates a proto license document: presence, signature, and NBF/NAF temporal window.
 *
 * <p>This class is independent of the decoding layer (see {@code LicenseDecoder}).
 */
public final class LicenseValidator {

  /**
   * Rejects a license by throwing ServiceException; noOp() accepts every license without checking.
   */
  @FunctionalInterface
  public interface SignatureChecker {
    void check(License license) throws ServiceException;

    static SignatureChecker noOp() {
      return l -> {};
    }
  }

  private final Clock clock;
  private final SignatureChecker signatureChecker;

  public LicenseValidator(Clock clock, SignatureChecker signatureChecker) {
    this.clock = Objects.requireNonNull(clock, "clock");
    this.signatureChecker = Objects.requireNonNull(signatureChecker, "signatureChecker");
  }

  /** Validates {@code license} and returns its payload. */
  public LicensePayload validate(License license) throws ServiceException {
    if (license == null) {
      throw new ServiceException("license is required");
    }
    // The checker runs before the payload presence check, so it may be handed a license without a
    // payload.
    signatureChecker.check(license);
    if (!license.hasPayload()) {
      throw new ServiceException("license payload is missing");
    }
    LicensePayload payload = license.getPayload();
    Instant now = clock.instant();
    Instant nbf = Instant.ofEpochMilli(payload.getNotBeforeEpochMs());
    Instant naf = Instant.ofEpochMilli(payload.getNotAfterEpochMs());
    // Both bounds are inclusive: with not_after at 1000 ms, a clock reading 1000 ms passes and
    // 1001 ms fails.
    if (now.isBefore(nbf)) {
      throw new ServiceException("license not yet valid (not_before=" + nbf + ")");
    }
    if (now.isAfter(naf)) {
      throw new ServiceException("license expired (not_after=" + naf + ")");
    }
    return payload;
  }
}
