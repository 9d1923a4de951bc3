/*
 * Turns a raw API key string into an optional authenticated result, wrapped in Result2. It runs in
 * one of two modes fixed at construction: it either forwards the key to a delegate function, or
 * looks the key up in the database. The database path builds a principal from the stored user
 * record and attaches usage data: the key's id and the time from the injected clock. Lookup
 * failures come back as error results, not exceptions, and authenticateUser narrows the result to
 * just the user.
 */
package com.lanvivio.auth;

import com.lanvivio.result.Result2;
import com.lanvivio.store.ApiKeyBatchUpdater;
import com.lanvivio.store.UserRecord;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Service for authenticating API keys.
 *
 * <p>Keys are either looked up in the database through a {@link DataSource}, or passed to a
 * delegate authentication function. Database authentication also reports which API key was
 * used and when.
 */
public final class ApiKeyAuthenticator {

  /**
   * Record representing API key usage information.
   *
   * @param apiKeyId UUID of the API key used
   * @param requestTime Current time when the authentication occurred
   */
  public record ApiKeyUsage(
      UUID apiKeyId,
      Instant requestTime) {

    /**
     * Rejects nulls, so both getters below always return non-null values.
     */
    public ApiKeyUsage {
      Objects.requireNonNull(apiKeyId, "apiKeyId");
      Objects.requireNonNull(requestTime, "requestTime");
    }

    public UUID getApiKeyId() {
      return apiKeyId;
    }

    public Instant getRequestTime() {
      return requestTime;
    }
  }

  /**
   * Exactly one of dataSource and delegate is non-null, because each constructor sets one and
   * nulls the other.
   */
  private final @Nullable DataSource dataSource;
  private final @Nullable Function<String, Result2<Optional<User>>> delegate;
  /**
   * The package-private constructors accept any clock, so callers inside the package can pin the
   * request time. The public ones use UTC system time.
   */
  private final Clock clock;

  /**
   * Creates a new API key authenticator using the provided data source.
   *
   * @param dataSource the database data source for API key validation
   */
  public ApiKeyAuthenticator(DataSource dataSource) {
    this(dataSource, Clock.systemUTC());
  }

  /**
   * Creates a new API key authenticator using the provided data source and clock.
   */
  ApiKeyAuthenticator(DataSource dataSource, Clock clock) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.delegate = null;
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /**
   * Creates a new API key authenticator using a delegate authentication function.
   *
   * @param delegate the delegate authentication function
   */
  public ApiKeyAuthenticator(Function<String, Result2<Optional<User>>> delegate) {
    this(delegate, Clock.systemUTC());
  }

  /**
   * Creates a new API key authenticator using a delegate function and the given clock.
   */
  ApiKeyAuthenticator(Function<String, Result2<Optional<User>>> delegate, Clock clock) {
    this.dataSource = null;
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /**
   * Authenticates an API key and returns the associated authenticated principal.
   *
   * <p>An empty or null key yields an empty result. In delegate mode the delegate's user is
   * returned without usage information; otherwise the key is looked up in the database and the
   * result carries the key's id and the authentication time.
   *
   * @param apiKey the raw API key string to authenticate
   * @return Result containing authenticated result with user and optional key usage info
   */
  public Result2<java.util.Optional<AuthResult>> authenticate(String apiKey) {
    // Null or empty input counts as "no key": a successful empty result, not an error. A
    // whitespace-only key is not caught here and goes on to lookup.
    if (Strings.isNullOrEmpty(apiKey)) {
      return Result2.ok(java.util.Optional.empty());
    }

    // The mode check comes before any database access, so delegate mode never touches a
    // connection.
    if (delegate != null) {
      // Delegate mode: return AuthResult with User (no API key usage info)
      Result2<Optional<User>> delegateResult = delegate.apply(apiKey);
      if (delegateResult.isError()) {
        return Result2.error(delegateResult.getError());
      }
      // An empty delegate result stays empty. A found user is wrapped with no usage data.
      return Result2.ok(delegateResult.getValue().map(user -> new AuthResult(user, Optional.empty())));
    }

    // Database mode: look up the API key directly
    DataSource ds = Objects.requireNonNull(dataSource, "dataSource");

    // Try-with-resources closes the connection on every return path, including the early error and
    // not-found returns.
    try (Connection c = ds.getConnection()) {
      Result2<Optional<ApiKeyBatchUpdater.ApiKeyRecord>> result = ApiKeyBatchUpdater.findApiKey(c, apiKey);
      
      // The lookup's error is logged and passed through unchanged as this method's error.
      if (result.isError()) {
        Logger.error("Failed to authenticate API key due to status error: {}", result.getError().getMessage());
        return Result2.error(result.getError());
      }

      Optional<ApiKeyBatchUpdater.ApiKeyRecord> apiKeyRecordOpt = result.getValue();
      if (apiKeyRecordOpt.isEmpty()) {
        return Result2.ok(java.util.Optional.empty());
      }

      ApiKeyBatchUpdater.ApiKeyRecord apiKeyRecord = apiKeyRecordOpt.get();
      UserRecord userRecord = apiKeyRecord.getUser();
      // Every key found in the database is granted the ADMIN system role
      Role role = SystemRole.ADMIN.getRole();
      
      AuthenticatedPrincipal principal = new AuthenticatedPrincipal(userRecord, role);
      // The usage time is read after the lookup succeeds, so it marks when authentication
      // finished, not when the request arrived.
      ApiKeyUsage apiKeyUsage = new ApiKeyUsage(apiKeyRecord.getApiKey().getId(), clock.instant());
      
      AuthResult authResult = new AuthResult(principal, Optional.of(apiKeyUsage));
      return Result2.ok(java.util.Optional.of(authResult));
    } catch (SQLException e) {
      Logger.error(e, "Database error while authenticating API key");
      // SQL failures from getting, using or closing the connection become an error result instead
      // of propagating.
      return Result2.fromException(e);
    }
  }

  /**
   * Convenience method that only returns the User.
   *
   * @param apiKey the raw API key string to authenticate
   * @return Result containing the authenticated User if valid and found
   */
  public Result2<java.util.Optional<User>> authenticateUser(String apiKey) {
    Result2<java.util.Optional<AuthResult>> authResult = authenticate(apiKey);
    if (authResult.isError()) {
      return Result2.error(authResult.getError());
    }
    
    // Drops the usage data. In database mode the returned user is the AuthenticatedPrincipal,
    // which carries the role from the lookup.
    return Result2.ok(authResult.getValue().map(AuthResult::getUser));
  }

  /**
   * Result of API key authentication containing the user and optional key usage information.
   */
  public record AuthResult(
      User user,
      Optional<ApiKeyUsage> apiKeyAccess) {

    /**
     * apiKeyAccess must be an Optional, never null. It is empty for delegate-mode results.
     */
    public AuthResult {
      Objects.requireNonNull(user, "user");
      Objects.requireNonNull(apiKeyAccess, "apiKeyAccess");
    }

    public User getUser() {
      return user;
    }

    public Optional<ApiKeyUsage> getApiKeyUsage() {
      return apiKeyAccess;
    }
  }
}
