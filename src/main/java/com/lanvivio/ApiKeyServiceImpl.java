/*
 * Handles the create, update and delete RPCs for API keys. Each RPC takes the caller from
 * AuthContextHolder, checks its input, then works on one pooled connection and answers with either
 * one onNext followed by onCompleted, or a single onError. createKey, static and package-visible,
 * makes and stores the secret on a connection it is given. Update and delete first go through
 * loadOwnKey, which answers the client itself on failure and returns null.
 */
package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.FipsSecureRandoms;
import com.lanvivio.auth.User;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.grpc.UuidParser;
import com.lanvivio.store.ApiKeyBatchUpdater;
import com.lanvivio.store.ApiKeyRecord;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.Empty;
import com.google.protobuf.util.Timestamps;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Apikey;
import lanvivio.v1.ApiKeyServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * gRPC service for API keys. A key belongs to the user who creates it; there is no API key
 * permission, so only that user may change or delete it. The raw key is returned once, on
 * creation; only its SHA-256 and a short prefix are stored.
 */
public class ApiKeyServiceImpl extends ApiKeyServiceGrpc.ApiKeyServiceImplBase {

  /** Raw keys are this prefix followed by 32 random bytes in unpadded base64url. */
  static final String KEY_PREFIX = "lv_";
  /** How many leading characters of a raw key are kept readable in key_prefix. */
  private static final int STORED_PREFIX_LENGTH = 11;

  /**
   * Holds the pool that every RPC borrows a connection from.
   */
  private final Dependencies dependencies;

  public record Dependencies(HikariDataSource dataSource) {
  }

  public ApiKeyServiceImpl(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  /** A newly made key: the stored row and the raw value to hand out once. */
  record NewApiKey(ApiKeyRecord record, String rawKey) {}

  /**
   * Makes a fresh ACTIVE key for a user from FIPS random bytes and stores it.
   */
  static Result2<NewApiKey> createKey(
      Connection connection, UUID apiKeyId, UUID userId, Map<String, String> labels,
      @Nullable Instant expiresAt, UUID createdById) {
    // 32 bytes give 256 random bits; unpadded base64url turns them into 43 characters, so a raw
    // key is 3 + 43 = 46 characters long.
    byte[] secret = new byte[32];
    FipsSecureRandoms.createSecureRandom().nextBytes(secret);
    String rawKey = KEY_PREFIX + BaseEncoding.base64Url().omitPadding().encode(secret);
    Instant now = Instant.now();
    // The stored prefix is the 3-character KEY_PREFIX plus the first 8 encoded characters. The key
    // starts ACTIVE with no last-use time, and the same user and instant are recorded as creator
    // and last updater.
    ApiKeyRecord record = new ApiKeyRecord(
        apiKeyId,
        userId,
        rawKey.substring(0, STORED_PREFIX_LENGTH),
        ApiKeyBatchUpdater.hashKey(rawKey),
        "ACTIVE",
        labels,
        expiresAt,
        null,
        new AuditInfo(now, now, createdById, createdById));
    // An insert error is returned unchanged so the caller can tell ALREADY_EXISTS from other
    // failures; the raw key is then dropped without ever being returned.
    var insertResult = ApiKeyBatchUpdater.insert(connection, record);
    if (insertResult.isError()) {
      return Result2.failure(insertResult.getError());
    }
    return Result2.success(new NewApiKey(record, rawKey));
  }

  @Override
  public void createApiKey(Apikey.CreateApiKeyRequest req, StreamObserver<Apikey.CreateApiKeyResponse> resp) {
    // The caller becomes both the key's owner and its creator; without an authentication context
    // nothing else runs.
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    Instant expiresAt = null;
    if (req.hasExpiresAt()) {
      // Timestamps.isValid rejects seconds outside the protobuf range, or nanos outside 0 to
      // 999,999,999, before they are turned into an Instant.
      if (!Timestamps.isValid(req.getExpiresAt())) {
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid expires_at").asRuntimeException());
        return;
      }
      expiresAt = Instant.ofEpochSecond(req.getExpiresAt().getSeconds(), req.getExpiresAt().getNanos());
      // An expiry equal to the current instant is refused as well, because isAfter is strict.
      if (!expiresAt.isAfter(Instant.now())) {
        resp.onError(Status.INVALID_ARGUMENT.withDescription("expires_at must be in the future").asRuntimeException());
        return;
      }
    }

    // When the request carries no ID, null is passed. For a bad ID the parser answers on the
    // observer itself, so this method only returns.
    var idResult = UuidParser.parseUuidOrFail(req.hasApiKeyId() ? req.getApiKeyId() : null, resp, "api_key_id");
    if (idResult.isError()) {
      return;
    }
    UUID apiKeyId = idResult.getValue().uuid();

    // try-with-resources returns the connection to the pool on every path, including the early
    // returns.
    try (Connection connection = dependencies.dataSource().getConnection()) {
      // The labels are copied into a mutable map; the caller's ID is passed as both the owner and
      // the creator.
      var created = createKey(connection, apiKeyId, user.getId(), new HashMap<>(req.getLabelsMap()),
          expiresAt, user.getId());
      if (created.isError()) {
        var error = created.getError();
        // ALREADY_EXISTS means the chosen ID is taken and is reported as such; any other failure
        // is logged and answered with INTERNAL.
        if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
          resp.onError(Status.ALREADY_EXISTS.withDescription(error.getMessage()).asRuntimeException());
          return;
        }
        Logger.error("Failed to create API key: {}", error.getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating API key.").asRuntimeException());
        return;
      }

      Logger.info("Created API key {} for user {}", apiKeyId, user.getId());
      // This response is the only place the raw key leaves the service; the stored record keeps
      // just its prefix and hash.
      resp.onNext(Apikey.CreateApiKeyResponse.newBuilder()
          .setApiKeyMetadata(created.getValue().record().toProto())
          .setRawApiKey(created.getValue().rawKey())
          .build());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error creating API key: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating API key.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error creating API key: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating API key.").asRuntimeException());
    }
  }

  @Override
  public void updateApiKey(Apikey.UpdateApiKeyRequest req, StreamObserver<Apikey.ApiKey> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Here IdGenerator.parseId is used rather than UuidParser, so a bad ID is answered with
    // INVALID_ARGUMENT directly by this method.
    var idResult = IdGenerator.parseId(req.getApiKeyId());
    if (idResult.isError()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid API key ID format").asRuntimeException());
      return;
    }
    UUID apiKeyId = idResult.getValue();

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // Null for missing keys and for keys of other users; loadOwnKey has already answered the
      // client in that case.
      ApiKeyRecord existing = loadOwnKey(connection, apiKeyId, user, resp);
      if (existing == null) {
        return;
      }

      // Unspecified status keeps the stored one.
      String status = switch (req.getStatus()) {
        case ACTIVE -> "ACTIVE";
        case INACTIVE -> "INACTIVE";
        default -> existing.status();
      };
      // The stored labels are copied, never edited in place, and a null map counts as empty.
      Map<String, String> labels = existing.labels() != null ? new HashMap<>(existing.labels()) : new HashMap<>();
      switch (req.getLabelUpdateStrategyCase()) {
        // For example, stored {a:1} with replace {b:2} gives {b:2}; with merge {b:2} it gives
        // {a:1,b:2}, and merge {a:3} overwrites a.
        case REPLACE_LABELS -> labels = new HashMap<>(req.getReplaceLabels().getLabelsMap());
        case MERGE_LABELS -> labels.putAll(req.getMergeLabels().getLabelsMap());
        default -> { }
      }

      // Only the status, the labels and the update half of the audit change. ID, owner, prefix,
      // hash, expiry and last use are carried over, and the creator stays as recorded.
      ApiKeyRecord updated = new ApiKeyRecord(
          existing.id(),
          existing.userId(),
          existing.keyPrefix(),
          existing.keyHash(),
          status,
          labels,
          existing.expiresAt(),
          existing.lastUsedAt(),
          new AuditInfo(existing.audit().getCreatedAt(), Instant.now(),
              existing.audit().getCreatedById(), user.getId()));
      var updateResult = ApiKeyBatchUpdater.update(connection, updated);
      if (updateResult.isError()) {
        Logger.error("Failed to update API key: {}", updateResult.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating API key.").asRuntimeException());
        return;
      }
      // Zero rows means the key vanished between loading and updating.
      if (updateResult.getValue() == 0) {
        resp.onError(Status.NOT_FOUND.withDescription("API key not found").asRuntimeException());
        return;
      }

      Logger.info("Updated API key {} (status {})", apiKeyId, status);
      resp.onNext(updated.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error updating API key: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating API key.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating API key: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating API key.").asRuntimeException());
    }
  }

  @Override
  public void deleteApiKey(Apikey.DeleteApiKeyRequest req, StreamObserver<Empty> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    var idResult = IdGenerator.parseId(req.getApiKeyId());
    if (idResult.isError()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid API key ID format").asRuntimeException());
      return;
    }
    UUID apiKeyId = idResult.getValue();

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // Ownership is checked before deleting, so another user's key is answered with
      // PERMISSION_DENIED and is never removed.
      if (loadOwnKey(connection, apiKeyId, user, resp) == null) {
        return;
      }
      var deleteResult = ApiKeyBatchUpdater.deleteById(connection, apiKeyId);
      if (deleteResult.isError()) {
        Logger.error("Failed to delete API key: {}", deleteResult.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting API key.").asRuntimeException());
        return;
      }
      // Zero rows means the key was removed after it was loaded.
      if (deleteResult.getValue() == 0) {
        resp.onError(Status.NOT_FOUND.withDescription("API key not found").asRuntimeException());
        return;
      }
      Logger.info("Deleted API key {}", apiKeyId);
      resp.onNext(Empty.getDefaultInstance());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error deleting API key: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting API key.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting API key: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting API key.").asRuntimeException());
    }
  }

  /**
   * Loads a key of the caller's, answering NOT_FOUND, PERMISSION_DENIED or INTERNAL on the
   * observer and returning null otherwise.
   */
  private static @Nullable ApiKeyRecord loadOwnKey(
      Connection connection, UUID apiKeyId, User user, StreamObserver<?> resp) {
    // A store error and an absent row are told apart: the first is answered with INTERNAL, the
    // second with NOT_FOUND.
    var loadResult = ApiKeyBatchUpdater.findById(connection, apiKeyId);
    if (loadResult.isError()) {
      Logger.error("Error loading API key: {}", loadResult.getError().getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
      return null;
    }
    if (loadResult.getValue().isEmpty()) {
      resp.onError(Status.NOT_FOUND.withDescription("API key not found").asRuntimeException());
      return null;
    }
    ApiKeyRecord key = loadResult.getValue().get();
    // A key that exists but belongs to someone else gives PERMISSION_DENIED rather than NOT_FOUND.
    if (!key.userId().equals(user.getId())) {
      Logger.info("User {} may not change API key {} of another user", user.getId(), apiKeyId);
      resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
      return null;
    }
    return key;
  }
}
