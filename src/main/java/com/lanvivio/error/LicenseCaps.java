/*
 * Copies the enforcement caps from a license payload into two unmodifiable lists, one of
 * rate-limit buckets and one of storage limits.
 */
package com.lanvivio.error;

import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import java.util.List;

/** Enforcement capabilities (rate limit buckets and storage limits) taken from a license payload. */
public record LicenseCaps(
    List<LicensePayload.RateLimitBucket> buckets,
    List<LicensePayload.StorageLimit> storageLimits) {

  public static LicenseCaps fromPayload(LicensePayload payload) {
    // A payload without caps gives two empty lists, never null.
    if (!payload.hasCaps()) {
      return new LicenseCaps(List.of(), List.of());
    }

    LicensePayload.EnforcementCaps caps = payload.getCaps();
    return new LicenseCaps(
        List.copyOf(caps.getBucketsList()), List.copyOf(caps.getStorageLimitsList()));
  }
}
