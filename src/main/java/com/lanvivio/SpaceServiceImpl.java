/*
 * Serves the gRPC calls that create, read, list, change and delete spaces, each on its own
 * connection from a pooled data source. Every call first takes the caller from AuthContextHolder
 * and answers UNAUTHENTICATED when none is set. It then parses ids and checks input before opening
 * a connection, so a malformed request never reaches the database. loadSpace and loadOwnSpace load
 * a space and send any error on the observer themselves, returning null so the calling method only
 * has to return. canReadEmbedder decides embedder access for createSpace. Each call ends either
 * with onNext followed by onCompleted or with a single onError.
 */
package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.convert.MapMatcher;
import com.lanvivio.convert.PageTokens;
import com.lanvivio.grpc.UuidParser;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.ChunkingStrategy;
import com.lanvivio.store.EmbedderConfig;
import com.lanvivio.store.EmbedderStore;
import com.lanvivio.store.SpaceEmbedding;
import com.lanvivio.store.SpaceRecord;
import com.lanvivio.store.SpaceStore;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Common.SortOrder;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * gRPC service for spaces. There is no space permission; access follows what the memory service
 * does with spaces: the owner may do everything, anyone may read a public-read space, and only the
 * owner may change or delete it. A space's embedders must exist and be readable by the caller
 * (READ_EMBEDDER_ANY, or READ_EMBEDDER_OWN for its own).
 */
public class SpaceServiceImpl extends SpaceServiceGrpc.SpaceServiceImplBase {

  /**
   * Page size listSpaces uses when max_results is absent, zero or negative.
   */
  private static final int DEFAULT_MAX_RESULTS = 50;
  /**
   * Upper bound on a requested page size; for example a max_results of 5000 becomes 1000.
   */
  private static final int MAX_RESULTS = 1000;

  /**
   * Every call takes a fresh connection from dataSource, and try-with-resources closes it when the
   * call ends.
   */
  private final Dependencies dependencies;

  /**
   * Collects what the service is built with; the calls below take their connections from
   * dataSource.
   */
  public record Dependencies(HikariDataSource dataSource, UUID initialOwnerId) {
  }

  public SpaceServiceImpl(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * Checks the caller, owner, name and embedder list, then confirms each embedder exists and is
   * readable, and only then inserts the space and its embedder rows in one transaction.
   */
  @Override
  public void createSpace(SpaceOuterClass.CreateSpaceRequest req, StreamObserver<SpaceOuterClass.Space> resp) {
    Logger.info("Creating space: {}", req.getName());

    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // The owner defaults to the caller, and an explicit owner_id is accepted only when it equals
    // the caller's id, so this call never creates a space owned by someone else.
    UUID ownerId = user.getId();
    if (req.hasOwnerId()) {
      var ownerIdResult = IdGenerator.parseId(req.getOwnerId());
      if (ownerIdResult.isError()) {
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid owner ID format").asRuntimeException());
        return;
      }
      if (!ownerIdResult.getValue().equals(user.getId())) {
        Logger.info("User may not create spaces for other users");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
    }

    // The name is trimmed before the check, so a name of only spaces is refused, and the trimmed
    // form is the one stored.
    if (req.getName().trim().isEmpty()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Space name is required").asRuntimeException());
      return;
    }

    // Embedder ids in request order; a repeated id is refused.
    Map<UUID, Double> weights = new HashMap<>();
    // A LinkedHashSet keeps request order, so the stored embedder list follows the request, and
    // add returning false is how a repeated id is detected.
    Set<UUID> embedderIds = new LinkedHashSet<>();
    for (var config : req.getSpaceEmbeddersList()) {
      var embedderIdResult = IdGenerator.parseId(config.getEmbedderId());
      if (embedderIdResult.isError()) {
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid embedder ID format").asRuntimeException());
        return;
      }
      double weight = config.getDefaultRetrievalWeight();
      // NaN fails every comparison, so weight < 0 alone would let it through, which is why NaN and
      // both infinities are tested separately; a weight of zero is allowed.
      if (weight < 0 || Double.isNaN(weight) || Double.isInfinite(weight)) {
        resp.onError(Status.INVALID_ARGUMENT
            .withDescription("Default retrieval weight must be a non-negative number").asRuntimeException());
        return;
      }
      if (!embedderIds.add(embedderIdResult.getValue())) {
        resp.onError(Status.INVALID_ARGUMENT
            .withDescription("Embedder listed twice: " + embedderIdResult.getValue()).asRuntimeException());
        return;
      }
      weights.put(embedderIdResult.getValue(), weight);
    }

    // Without default_chunking_config the space is stored with null chunking.
    ChunkingStrategy chunking = req.hasDefaultChunkingConfig()
        ? ChunkingStrategy.fromProto(req.getDefaultChunkingConfig())
        : null;

    // parseUuidOrFail sends its own error on resp when space_id is malformed, so an error result
    // needs only a return here; an absent space_id is passed as null.
    var idResult = UuidParser.parseUuidOrFail(req.hasSpaceId() ? req.getSpaceId() : null, resp, "space_id");
    if (idResult.isError()) {
      return;
    }
    UUID spaceId = idResult.getValue().uuid();

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // One lookup covers all ids, and the result map is keyed by embedder id, so a missing key
      // means that embedder does not exist.
      var embedderResult = EmbedderStore.findByIds(connection, embedderIds);
      if (embedderResult.isError()) {
        Logger.error("Error loading embedders: {}", embedderResult.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
        return;
      }
      // Every embedder is checked before anything is written, so one bad id refuses the whole
      // request; for ids A and B where B is missing, the answer is NOT_FOUND naming B and nothing
      // is stored.
      for (UUID embedderId : embedderIds) {
        EmbedderConfig embedder = embedderResult.getValue().get(embedderId);
        if (embedder == null) {
          resp.onError(Status.NOT_FOUND.withDescription("Embedder not found: " + embedderId).asRuntimeException());
          return;
        }
        if (!canReadEmbedder(user, embedder)) {
          resp.onError(Status.PERMISSION_DENIED
              .withDescription("Permission denied for embedder: " + embedderId).asRuntimeException());
          return;
        }
      }

      Instant now = Instant.now();
      // At creation the created and updated times match, as do creator and updater, and this one
      // audit value is shared by the space and every embedder row.
      AuditInfo audit = new AuditInfo(now, now, user.getId(), user.getId());
      List<SpaceEmbedding> embedders = new ArrayList<>();
      for (UUID embedderId : embedderIds) {
        embedders.add(new SpaceEmbedding(spaceId, embedderId, weights.get(embedderId), audit));
      }
      // An empty labels map is stored as null, and a non-empty one is copied into a new HashMap.
      SpaceRecord space = new SpaceRecord(
          spaceId,
          ownerId,
          req.getName().trim(),
          req.getLabelsMap().isEmpty() ? null : new HashMap<>(req.getLabelsMap()),
          ImmutableList.copyOf(embedders),
          req.getPublicRead(),
          chunking,
          audit);

      // The space and its embedder rows are written together or not at all.
      boolean autoCommit = connection.getAutoCommit();
      // Auto-commit was read first because the connection goes back to the pool afterwards, and
      // the finally block restores that setting whichever way the block exits.
      connection.setAutoCommit(false);
      try {
        var insertResult = SpaceStore.insert(connection, space);
        if (insertResult.isError()) {
          // The rollback comes before any answer. ALREADY_EXISTS reaches the client with the
          // store's message, while other failures are logged and reported only as INTERNAL.
          connection.rollback();
          var error = insertResult.getError();
          if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
            resp.onError(Status.ALREADY_EXISTS.withDescription(error.getMessage()).asRuntimeException());
            return;
          }
          Logger.error("Failed to save space: {}", error.getMessage());
          resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating space.").asRuntimeException());
          return;
        }
        connection.commit();
      } catch (SQLException | RuntimeException e) {
        // Any SQL or runtime failure inside the transaction is rolled back and rethrown, and the
        // outer catch blocks then log it and answer INTERNAL.
        connection.rollback();
        throw e;
      } finally {
        connection.setAutoCommit(autoCommit);
      }

      Logger.info("Successfully created space with ID: {}", spaceId);
      // The response is built from the in-memory record, not read back from the database.
      resp.onNext(space.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error creating space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating space.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error creating space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating space.").asRuntimeException());
    }
  }

  /**
   * The owner may read any of their spaces, and any authenticated caller may read a public-read
   * space.
   */
  @Override
  public void getSpace(SpaceOuterClass.GetSpaceRequest req, StreamObserver<SpaceOuterClass.Space> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }
    var idResult = IdGenerator.parseId(req.getSpaceId());
    if (idResult.isError()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid space ID format").asRuntimeException());
      return;
    }

    try (Connection connection = dependencies.dataSource().getConnection()) {
      SpaceRecord space = loadSpace(connection, idResult.getValue(), resp);
      if (space == null) {
        return;
      }
      // The space is loaded before this check, so a missing id answers NOT_FOUND even for a caller
      // who could not read it.
      if (!space.ownerId().equals(user.getId()) && !space.publicRead()) {
        Logger.info("User is not the space owner and space is not public");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
      resp.onNext(space.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    }
  }

  /**
   * The store returns the whole filtered and sorted list, and label selection and paging are then
   * applied in memory.
   */
  @Override
  public void listSpaces(SpaceOuterClass.ListSpacesRequest req,
      StreamObserver<SpaceOuterClass.ListSpacesResponse> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    UUID ownerFilter = null;
    if (req.hasOwnerId()) {
      var ownerIdResult = IdGenerator.parseId(req.getOwnerId());
      if (ownerIdResult.isError()) {
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid owner ID format").asRuntimeException());
        return;
      }
      ownerFilter = ownerIdResult.getValue();
    }
    // The token encodes an offset into the full list, and an absent token is passed as null; a
    // token that fails to decode, or decodes to a negative offset, is refused.
    var startResult = PageTokens.decodeOffset(req.hasNextToken() ? req.getNextToken() : null);
    if (startResult.isError() || startResult.getValue() < 0) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid pagination token").asRuntimeException());
      return;
    }
    int start = startResult.getValue();
    // For example, an absent or zero max_results gives 50, 20 gives 20, and 5000 gives 1000.
    int maxResults = req.hasMaxResults() && req.getMaxResults() > 0
        ? Math.min(req.getMaxResults(), MAX_RESULTS)
        : DEFAULT_MAX_RESULTS;
    // Newest first unless ascending is asked for.
    boolean ascending = req.hasSortOrder() && req.getSortOrder() == SortOrder.ASCENDING;
    // Empty sort_by or name_filter strings count as unset and are passed as null.
    String sortBy = req.hasSortBy() && !req.getSortBy().isEmpty() ? req.getSortBy() : null;
    String nameFilter = req.hasNameFilter() && !req.getNameFilter().isEmpty() ? req.getNameFilter() : null;

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // The caller's id is passed along with the owner filter. An INVALID_ARGUMENT from the store
      // reaches the client with its message, and any other store error becomes INTERNAL.
      var listResult = SpaceStore.list(connection, user.getId(), ownerFilter, nameFilter, sortBy, ascending);
      if (listResult.isError()) {
        var error = listResult.getError();
        if (error.getCode() == ErrorCode.INVALID_ARGUMENT) {
          resp.onError(Status.INVALID_ARGUMENT.withDescription(error.getMessage()).asRuntimeException());
          return;
        }
        Logger.error("Error loading spaces: {}", error.getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
        return;
      }
      List<SpaceRecord> spaces = listResult.getValue();
      // Label selectors are applied after the query, so page offsets count positions in the
      // selected list, and changing selectors between pages shifts what a token points to.
      if (!req.getLabelSelectorsMap().isEmpty()) {
        spaces = spaces.stream()
            .filter(space -> MapMatcher.matches(space.labels(), req.getLabelSelectorsMap()))
            .toList();
      }

      var response = SpaceOuterClass.ListSpacesResponse.newBuilder();
      // With 120 matching spaces, start 100 and page size 50, end is 120, items 100 to 119 are
      // returned, and no token is set. With start 0, end is 50 and the token carries 50. A start
      // beyond the list gives an empty page with no token.
      int end = Math.min(spaces.size(), start + maxResults);
      for (int i = start; i < end; i++) {
        response.addSpaces(spaces.get(i).toProto());
      }
      if (end < spaces.size()) {
        response.setNextToken(PageTokens.encodeOffset(end));
      }
      resp.onNext(response.build());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error listing spaces: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing spaces: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    }
  }

  /**
   * Only the owner may change a space. Name, labels and public_read can be updated, while owner,
   * embedders and chunking are carried over from the stored record.
   */
  @Override
  public void updateSpace(SpaceOuterClass.UpdateSpaceRequest req, StreamObserver<SpaceOuterClass.Space> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }
    var idResult = IdGenerator.parseId(req.getSpaceId());
    if (idResult.isError()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid space ID format").asRuntimeException());
      return;
    }
    // A name that is present but blank is refused, and an absent name keeps the stored one.
    if (req.hasName() && req.getName().trim().isEmpty()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Space name must not be empty").asRuntimeException());
      return;
    }

    try (Connection connection = dependencies.dataSource().getConnection()) {
      SpaceRecord existing = loadOwnSpace(connection, idResult.getValue(), user, resp);
      if (existing == null) {
        return;
      }
      // Works on a copy of the stored labels, so merging never alters the loaded record.
      Map<String, String> labels = existing.labels() != null ? new HashMap<>(existing.labels()) : new HashMap<>();
      // REPLACE swaps in the whole map, MERGE overwrites matching keys and adds new ones, and with
      // no strategy the labels stay as they were; stored {a:1,b:2} merged with {b:3,c:4} gives
      // {a:1,b:3,c:4}.
      switch (req.getLabelUpdateStrategyCase()) {
        case REPLACE_LABELS -> labels = new HashMap<>(req.getReplaceLabels().getLabelsMap());
        case MERGE_LABELS -> labels.putAll(req.getMergeLabels().getLabelsMap());
        default -> { }
      }
      // Creation time and creator are kept, the update time becomes now and the caller becomes the
      // updater; labels that end up empty are stored as null, so replacing with an empty map
      // clears them.
      SpaceRecord updated = new SpaceRecord(
          existing.id(),
          existing.ownerId(),
          req.hasName() ? req.getName().trim() : existing.name(),
          labels.isEmpty() ? null : labels,
          existing.embedders(),
          req.hasPublicRead() ? req.getPublicRead() : existing.publicRead(),
          existing.chunkingConfig(),
          new AuditInfo(existing.audit().getCreatedAt(), Instant.now(),
              existing.audit().getCreatedById(), user.getId()));
      var updateResult = SpaceStore.update(connection, updated);
      if (updateResult.isError()) {
        Logger.error("Failed to update space: {}", updateResult.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating space.").asRuntimeException());
        return;
      }
      // Zero affected rows means the space disappeared between the load and the update, which is
      // answered as NOT_FOUND.
      if (updateResult.getValue() == 0) {
        resp.onError(Status.NOT_FOUND.withDescription("Space not found").asRuntimeException());
        return;
      }
      resp.onNext(updated.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error updating space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating space.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating space.").asRuntimeException());
    }
  }

  /**
   * Only the owner may delete: loadOwnSpace answers NOT_FOUND for a missing space and
   * PERMISSION_DENIED for another owner's space before anything is deleted.
   */
  @Override
  public void deleteSpace(SpaceOuterClass.DeleteSpaceRequest req, StreamObserver<Empty> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }
    var idResult = IdGenerator.parseId(req.getSpaceId());
    if (idResult.isError()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid space ID format").asRuntimeException());
      return;
    }

    try (Connection connection = dependencies.dataSource().getConnection()) {
      if (loadOwnSpace(connection, idResult.getValue(), user, resp) == null) {
        return;
      }
      // Memories, chunks and pointers of the space go with it.
      var deleteResult = SpaceStore.deleteById(connection, idResult.getValue());
      if (deleteResult.isError()) {
        Logger.error("Failed to delete space: {}", deleteResult.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting space.").asRuntimeException());
        return;
      }
      // Zero deleted rows means the space was removed after the ownership check.
      if (deleteResult.getValue() == 0) {
        resp.onError(Status.NOT_FOUND.withDescription("Space not found").asRuntimeException());
        return;
      }
      Logger.info("Successfully deleted space: {}", idResult.getValue());
      resp.onNext(Empty.getDefaultInstance());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error deleting space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting space.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting space: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting space.").asRuntimeException());
    }
  }

  /**
   * Loads a space, answering NOT_FOUND or INTERNAL on the observer and returning null when there
   * is none.
   */
  private static @Nullable SpaceRecord loadSpace(Connection connection, UUID spaceId, StreamObserver<?> resp) {
    // The store returns an Optional inside a result: an error becomes INTERNAL with the detail
    // only logged, and an empty Optional becomes NOT_FOUND.
    var loadResult = SpaceStore.findById(connection, spaceId);
    if (loadResult.isError()) {
      Logger.error("Error loading space: {}", loadResult.getError().getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
      return null;
    }
    if (loadResult.getValue().isEmpty()) {
      Logger.info("Space not found: {}", spaceId);
      resp.onError(Status.NOT_FOUND.withDescription("Space not found").asRuntimeException());
      return null;
    }
    return loadResult.getValue().get();
  }

  /** Like loadSpace, and answers PERMISSION_DENIED when the caller is not the owner. */
  private static @Nullable SpaceRecord loadOwnSpace(
      Connection connection, UUID spaceId, User user, StreamObserver<?> resp) {
    SpaceRecord space = loadSpace(connection, spaceId, resp);
    // A null from loadSpace is passed on unchanged because loadSpace has already answered, so only
    // a found space owned by someone else gets PERMISSION_DENIED here.
    if (space != null && !space.ownerId().equals(user.getId())) {
      Logger.info("User {} is not the owner of space {}", user.getId(), spaceId);
      resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
      return null;
    }
    return space;
  }

  /**
   * READ_EMBEDDER_ANY opens every embedder, READ_EMBEDDER_OWN opens only embedders whose owner is
   * the caller, and with neither permission no embedder is readable.
   */
  private static boolean canReadEmbedder(User user, EmbedderConfig embedder) {
    if (user.hasPermission(Permission.READ_EMBEDDER_ANY)) {
      return true;
    }
    return user.hasPermission(Permission.READ_EMBEDDER_OWN) && embedder.getOwnerId().equals(user.getId());
  }
}
