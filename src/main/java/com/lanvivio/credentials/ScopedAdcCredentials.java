/*
 * Holds one scoped, optionally quota-billed GoogleCredentials built by create, and hands it out as
 * an HTTP request initializer or as a raw access-token string. create derives the scoped
 * credentials before construction, so an instance never holds the unscoped base. Instances may be
 * shared, as AdcCredentialsCache does, so getAccessToken locks on the credentials object.
 */
package com.lanvivio.credentials;

import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Thin wrapper around {@link GoogleCredentials} that enforces scope configuration and
 * optionally applies a quota project, so call sites can consume credentials
 * without duplicating scope/quota logic.
 */
public final class ScopedAdcCredentials {

  public static final String cloudPlatformScope = "https://www.googleapis.com/auth/cloud-platform";

  private final GoogleCredentials credentials;
  private final List<String> scopes;
  private final @Nullable String quotaProjectId;

  private ScopedAdcCredentials(final GoogleCredentials scopedCredentials,
                               final List<String> scopes,
                               final @Nullable String quotaProjectId) {
    this.credentials = Objects.requireNonNull(scopedCredentials, "scopedCredentials");
    // Scopes are kept as an unmodifiable list for toString, and a blank quota project is stored as
    // null.
    this.scopes = List.copyOf(scopes);
    this.quotaProjectId = Strings.emptyToNull(quotaProjectId);
  }

  /**
   * Builds {@link ScopedAdcCredentials} from the supplied ADC base credentials.
   */
  public static ScopedAdcCredentials create(final GoogleCredentials base,
                                            final List<String> scopes,
                                            final @Nullable String quotaProjectId) {
    Objects.requireNonNull(base, "base");
    Objects.requireNonNull(scopes, "scopes");
    // createScoped and createWithQuotaProject return new credentials objects, leaving base
    // unchanged and reusable for other scope sets.
    GoogleCredentials scoped = base.createScoped(scopes);
    if (!Strings.isNullOrEmpty(quotaProjectId)) {
      scoped = scoped.createWithQuotaProject(quotaProjectId);
    }
    Logger.info("Initialized Google ADC credentials (scopes={}, quotaProject={})",
        scopes, quotaProjectId == null ? "<default>" : quotaProjectId);
    return new ScopedAdcCredentials(scoped, scopes, quotaProjectId);
  }

  public HttpCredentialsAdapter toHttpAdapter() {
    return new HttpCredentialsAdapter(credentials);
  }

  /**
   * Refreshes credentials if needed and returns the current access token.
   */
  public Result2<String> getAccessToken() {
    // Locking on the shared credentials makes concurrent callers wait for one refresh instead of
    // each starting its own.
    synchronized (credentials) {
      try {
        // refreshIfExpired fetches a token only when none is held or the current one is near
        // expiry; otherwise the held token is reused.
        credentials.refreshIfExpired();
      } catch (IOException ex) {
        return Result2.failure(ex);
      }
      AccessToken token = credentials.getAccessToken();
      // If no token is held even after refreshIfExpired, refreshAccessToken is called directly,
      // and a second null becomes an internal ServiceError.
      if (token == null) {
        Logger.warn("ADC credentials returned null access token after refreshIfExpired, forcing refresh");
        try {
          token = credentials.refreshAccessToken();
        } catch (IOException ex) {
          return Result2.failure(ex);
        }
      }
      if (token == null) {
        return Result2.failure(ServiceError.internal("ADC credentials produced a null access token"));
      }
      Logger.debug("Issued Google ADC access token expiring at {}", formatExpiration(token.getExpirationTime()));
      return Result2.success(token.getTokenValue());
    }
  }

  private static String formatExpiration(final @Nullable Date expiration) {
    if (expiration == null) {
      return "<unknown>";
    }
    return expiration.toInstant().toString();
  }

  /**
   * Only scopes and quota project are printed, never the credentials or a token.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("scopes", scopes)
        .add("quotaProjectId", quotaProjectId)
        .toString();
  }
}
