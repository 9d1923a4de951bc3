/*
 * Builds and caches one ScopedAdcCredentials per distinct scope set and quota project, fetching
 * base credentials from a CredentialsSource only on a cache miss. getScopedCredentials turns the
 * proto auth into an AdcCacheKey, whose factory normalizes scopes and quota. It then asks the
 * Guava LoadingCache, whose loader calls buildScopedCredentials. Requests that differ only in
 * scope order, repeats or whitespace share one entry, and so one credentials object and token.
 * Checked load failures come back as a failed Result2.
 */
package com.lanvivio.credentials;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import com.lanvivio.result.Result2;

import lanvivio.v1.Credentials;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Caches scoped Google Application Default Credentials instances so the base credentials are not
 * loaded again for every lookup.
 *
 * <p>Entries are keyed by normalized scope list and optional quota-project override.</p>
 */
public final class AdcCredentialsCache {

  /**
   * Default scope used whenever a request names no usable scope.
   */
  public static final String cloudPlatformScope = "https://www.googleapis.com/auth/cloud-platform";

  private final LoadingCache<AdcCacheKey, ScopedAdcCredentials> cache;
  private final CredentialsSource credentialsSource;

  /**
   * Defaults to Application Default Credentials, a one-hour idle expiry and at most 256 entries; a
   * null registry skips metrics.
   */
  public AdcCredentialsCache(final @Nullable MeterRegistry meterRegistry) {
    this(GoogleCredentials::getApplicationDefault,
        Duration.ofHours(1),
        256,
        meterRegistry);
  }

  public AdcCredentialsCache(final CredentialsSource credentialsSource,
                             final Duration cacheTtl,
                             final long maximumEntries,
                             final @Nullable MeterRegistry meterRegistry) {
    this.credentialsSource = Objects.requireNonNull(credentialsSource, "credentialsSource");
    // Entries expire only after the TTL passes with no reads, so a key in steady use keeps its
    // credentials object. maximumSize bounds how many scope/quota combinations are held. A failed
    // load is not stored, so the next call retries.
    this.cache = CacheBuilder.newBuilder()
        .expireAfterAccess(cacheTtl.toMillis(), TimeUnit.MILLISECONDS)
        .maximumSize(maximumEntries)
        .build(new CacheLoader<>() {
          @Override
          public ScopedAdcCredentials load(final AdcCacheKey key) throws Exception {
            return buildScopedCredentials(key);
          }
        });
    // Metrics are registered under this name only when a registry is given.
    if (meterRegistry != null) {
      GuavaCacheMetrics.monitor(meterRegistry, cache, "lanvivio.credentials.adc.cache");
    }
  }

  public Result2<ScopedAdcCredentials> getScopedCredentials(final Credentials.GcpAdcAuth auth) {
    final AdcCacheKey key = AdcCacheKey.of(auth);
    try {
      // A checked exception thrown by the loader, such as the IOException from
      // buildScopedCredentials, arrives wrapped in ExecutionException.
      return Result2.success(cache.get(key));
    } catch (ExecutionException ex) {
      return Result2.failure(ex);
    }
  }

  public long cacheSize() {
    return cache.size();
  }

  /**
   * Runs only on a cache miss, so base credentials are fetched once per new key rather than per
   * lookup.
   */
  private ScopedAdcCredentials buildScopedCredentials(final AdcCacheKey key) throws IOException {
    final GoogleCredentials base = credentialsSource.getBaseCredentials();
    // A null source result becomes an IOException so it fails like any other load error.
    if (base == null) {
      throw new IOException("GoogleCredentials.getApplicationDefault() returned null");
    }
    Logger.info("Building scoped ADC credentials (scopes={}, quotaProject={})",
        key.scopes, key.quotaProjectId == null ? "<default>" : key.quotaProjectId);
    return ScopedAdcCredentials.create(base, key.scopes, key.quotaProjectId);
  }

  /**
   * Trims, de-duplicates and sorts the scopes, falling back to the cloud-platform scope when none remain.
   */
  private static ImmutableList<String> normalizeScopes(final List<String> scopes) {
    if (scopes.isEmpty()) {
      return ImmutableList.of(cloudPlatformScope);
    }
    // ImmutableSet drops repeats while keeping first-seen order; null and empty entries are
    // skipped before trimming.
    final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (final String scope : scopes) {
      if (Strings.isNullOrEmpty(scope)) {
        continue;
      }
      builder.add(scope.trim());
    }
    final ImmutableSet<String> normalizedSet = builder.build();
    if (normalizedSet.isEmpty()) {
      return ImmutableList.of(cloudPlatformScope);
    }
    // Sorting makes the key independent of request order: ["b ", "a", "a"] and ["a", "b"] both
    // become [a, b] and hit the same entry.
    final List<String> sorted = new ArrayList<>(normalizedSet);
    sorted.sort(String::compareTo);
    return ImmutableList.copyOf(sorted);
  }

  /**
   * Supplies the unscoped base credentials.
   */
  @FunctionalInterface
  public interface CredentialsSource {
    GoogleCredentials getBaseCredentials() throws IOException;
  }

  /**
   * Immutable key: equals compares the normalized scopes and quota project, and the hash is
   * computed once because neither field changes.
   */
  static final class AdcCacheKey {
    private final ImmutableList<String> scopes;
    private final @Nullable String quotaProjectId;
    private final int hash;

    private AdcCacheKey(final ImmutableList<String> scopes, final @Nullable String quotaProjectId) {
      this.scopes = scopes;
      this.quotaProjectId = quotaProjectId;
      this.hash = Objects.hash(scopes, quotaProjectId);
    }

    static AdcCacheKey of(final Credentials.@Nullable GcpAdcAuth auth) {
      final ImmutableList<String> scopes = normalizeScopes(auth == null ? List.of() : auth.getScopesList());
      // A null auth gives the default scope and no quota; a whitespace-only quota project trims to
      // empty and becomes null, matching an unset one.
      final @Nullable String quota = auth == null ? null : Strings.emptyToNull(auth.getQuotaProjectId().trim());
      return new AdcCacheKey(scopes, quota);
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof AdcCacheKey key)) {
        return false;
      }
      return scopes.equals(key.scopes) && Objects.equals(quotaProjectId, key.quotaProjectId);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }
}
