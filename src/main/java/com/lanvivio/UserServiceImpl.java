/*
 * Serves reading the caller's own user and the one-time bootstrap of an empty system over gRPC.
 * getUser checks the caller both before and after the lookup, so a request by id or by email
 * succeeds only when it resolves to the caller. initializeSystem first checks whether any user
 * exists. On an empty system it creates the first user, then an API key through
 * ApiKeyServiceImpl.createKey on the same connection, inside one transaction. A lost race and a
 * repeat call both get the same already-initialized answer.
 */
package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.User;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.store.UserDao;
import com.lanvivio.store.UserRecord;
import com.lanvivio.convert2.IdGenerator;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.tinylog.Logger;

/**
 * gRPC service for users. InitializeSystem is reachable without an API key (Main lists it as
 * anonymous): on a system with no users it creates the first user and an API key for it and
 * returns the raw key once. GetUser has no permission of its own, so a caller may read only its
 * own user.
 */
public class UserServiceImpl extends UserServiceGrpc.UserServiceImplBase {

  /** The first user InitializeSystem creates; every database key is granted the ADMIN role. */
  static final String ADMIN_USERNAME = "admin";
  /**
   * Fixed contact and display values for the first user; every initialization writes the same
   * ones.
   */
  static final String ADMIN_EMAIL = "admin@localhost";
  static final String ADMIN_DISPLAY_NAME = "Administrator";

  /**
   * Every call takes its own connection from dataSource, closed when the call ends.
   */
  private final Dependencies dependencies;

  public record Dependencies(HikariDataSource dataSource) {
  }

  public UserServiceImpl(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * A caller can read only its own user, whether asking by id, by email or with neither.
   */
  @Override
  public void getUser(UserOuterClass.GetUserRequest req, StreamObserver<UserOuterClass.User> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Without user_id the lookup targets the caller, and a user_id other than the caller's is
    // refused before any query runs.
    UUID requestedId = user.getId();
    if (req.hasUserId()) {
      var idResult = IdGenerator.parseId(req.getUserId());
      if (idResult.isError()) {
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid user ID format").asRuntimeException());
        return;
      }
      requestedId = idResult.getValue();
      if (!requestedId.equals(user.getId())) {
        Logger.info("User {} may not read another user", user.getId());
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
    }

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // Without user_id an email picks the user; with neither, the caller's own user.
      var lookup = req.hasEmail() && !req.hasUserId()
          ? UserDao.findUserByEmail(connection, req.getEmail())
          : UserDao.findUserById(connection, requestedId);
      if (lookup.isError()) {
        Logger.error("Error loading user: {}", lookup.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
        return;
      }
      Optional<UserRecord> found = lookup.getValue();
      if (found.isEmpty()) {
        resp.onError(Status.NOT_FOUND.withDescription("User not found").asRuntimeException());
        return;
      }
      // Checked again after the lookup because an email can resolve to a different user, which
      // then gets PERMISSION_DENIED, while an email matching no user gets NOT_FOUND.
      if (!found.get().userId().equals(user.getId())) {
        Logger.info("User {} may not read another user", user.getId());
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
      resp.onNext(found.get().toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error reading user: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error reading user: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    }
  }

  /**
   * Reads no authentication context, so it runs for any caller, and it creates something only
   * while the user list is empty.
   */
  @Override
  public void initializeSystem(UserOuterClass.InitializeSystemRequest req,
      StreamObserver<UserOuterClass.InitializeSystemResponse> resp) {
    try (Connection connection = dependencies.dataSource().getConnection()) {
      var users = UserDao.listUsers(connection);
      if (users.isError()) {
        Logger.error("Error checking for users: {}", users.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while initializing system.").asRuntimeException());
        return;
      }
      // Any existing user counts as initialized, and the answer is a normal response with
      // already_initialized set, not an error.
      if (!users.getValue().isEmpty()) {
        Logger.info("InitializeSystem called on an initialized system; nothing created");
        resp.onNext(alreadyInitialized());
        resp.onCompleted();
        return;
      }

      // User and key are written in one transaction. A concurrent initializer that got there
      // first makes the user insert fail on the unique email, which counts as already done.
      boolean autoCommit = connection.getAutoCommit();
      // Auto-commit is saved first and restored in the finally block, because the pooled
      // connection is reused after this call.
      connection.setAutoCommit(false);
      try {
        Instant now = Instant.now();
        // IdGenerator supplies a fresh id for the user here and another for the key below.
        UUID userId = IdGenerator.newId();
        UserRecord admin = new UserRecord(userId, ADMIN_USERNAME, ADMIN_EMAIL, ADMIN_DISPLAY_NAME, now, now);
        var userResult = UserDao.upsertUser(connection, admin);
        if (userResult.isError()) {
          connection.rollback();
          if (userResult.getError().getCode() == ErrorCode.ALREADY_EXISTS) {
            resp.onNext(alreadyInitialized());
            resp.onCompleted();
            return;
          }
          Logger.error("Failed to create the first user: {}", userResult.getError().getMessage());
          resp.onError(Status.INTERNAL.withDescription("Unexpected error while initializing system.").asRuntimeException());
          return;
        }
        // The new user is both the owner and the creator of this key.
        var keyResult = ApiKeyServiceImpl.createKey(
            connection, IdGenerator.newId(), userId, Map.of(), null, userId);
        if (keyResult.isError()) {
          connection.rollback();
          Logger.error("Failed to create the root API key: {}", keyResult.getError().getMessage());
          resp.onError(Status.INTERNAL.withDescription("Unexpected error while initializing system.").asRuntimeException());
          return;
        }
        // Commits only after both writes succeeded, since every earlier exit has already rolled
        // back.
        connection.commit();

        Logger.info("System initialized: created user {} with a root API key", userId);
        // The raw key is taken from the createKey result and sent only in this success response;
        // the already-initialized answer never carries a key.
        resp.onNext(UserOuterClass.InitializeSystemResponse.newBuilder()
            .setAlreadyInitialized(false)
            .setMessage("System initialized; store the root API key, it is shown only once")
            .setRootApiKey(keyResult.getValue().rawKey())
            .setUserId(IdGenerator.toProtoId(userId))
            .build());
        resp.onCompleted();
      } catch (SQLException | RuntimeException e) {
        // Rolls back on any SQL or runtime failure and rethrows, so the outer catch blocks log it
        // and answer INTERNAL.
        connection.rollback();
        throw e;
      } finally {
        connection.setAutoCommit(autoCommit);
      }
    } catch (SQLException e) {
      Logger.error(e, "Database error initializing system: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while initializing system.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error initializing system: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while initializing system.").asRuntimeException());
    }
  }

  /**
   * Shared by the repeat-call path and the lost-race path, so both look the same to the client.
   */
  private static UserOuterClass.InitializeSystemResponse alreadyInitialized() {
    return UserOuterClass.InitializeSystemResponse.newBuilder()
        .setAlreadyInitialized(true)
        .setMessage("System is already initialized")
        .build();
  }
}
