/*
 * Handles create, get, list, update and delete for embedder configurations kept through
 * EmbedderStore. Each RPC authenticates first and rejects malformed IDs and fields, then does its
 * loading, checking and saving on one pooled connection. Loading by ID goes through loadEmbedder,
 * which answers the client and returns null on failure. Read access goes through canRead, while
 * changes always compare the stored owner with the caller. After a successful update or delete,
 * the embedder's entry is evicted from the UnsupportedDimensionCache.
 */
package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.convert.EndpointResolver;
import com.lanvivio.convert.MapMatcher;
import com.lanvivio.convert.ProtoConverter;
import com.lanvivio.credentials.EndpointAuthenticationUtil;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.grpc.DuplicateResourceErrors;
import com.lanvivio.grpc.UuidParser;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.ConflictMode;
import com.lanvivio.store.DistributionType2;
import com.lanvivio.store.EmbedderConfig;
import com.lanvivio.store.EmbedderStore;
import com.lanvivio.store.MediaType2;
import com.lanvivio.store.ModelProvider;
import com.lanvivio.store.ProviderType2;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * gRPC service for embedder configurations. Each RPC reads the caller from AuthContextHolder and
 * opens one pooled connection per call. It answers with a single onNext and onCompleted, or with
 * one onError.
 *
 * <p>Reading and listing follow READ_EMBEDDER_ANY / READ_EMBEDDER_OWN. There are no create, update
 * or delete permissions for embedders, so those go by ownership: a caller creates embedders for
 * itself and changes or deletes only its own.
 */
public class EmbedderServiceImpl extends EmbedderServiceGrpc.EmbedderServiceImplBase {

  /**
   * Gives access to the connection pool; each RPC borrows one connection and returns it when its
   * try block ends.
   */
  private final Dependencies dependencies;
  /**
   * Taken from the dependencies once, at construction; only update and delete evict entries from
   * it.
   */
  private final UnsupportedDimensionCache embedderCache;

  /**
   * The pool used for all database work, and the cache that update and delete evict from.
   */
  public record Dependencies(HikariDataSource dataSource, UnsupportedDimensionCache cache) {
  }

  public EmbedderServiceImpl(Dependencies dependencies) {
    this.dependencies = dependencies;
    this.embedderCache = dependencies.cache();
  }

  @Override
  public void createEmbedder(EmbedderOuterClass.CreateEmbedderRequest req,
      StreamObserver<EmbedderOuterClass.Embedder> resp) {
    // This is logged before authentication, so the display name is recorded even for calls that
    // are then rejected.
    Logger.info("Creating embedder: {}", req.getDisplayName());

    // Every RPC starts this way: without an authenticated user nothing is parsed or stored.
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    UUID ownerId;
    // An owner_id is accepted only when it names the caller; without one, the caller becomes the
    // owner.
    if (req.hasOwnerId()) {
      var ownerIdResult = IdGenerator.parseId(req.getOwnerId());
      if (ownerIdResult.isError()) {
        Logger.info("Invalid owner ID format: {}", ownerIdResult.getError().getMessage());
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid owner ID format").asRuntimeException());
        return;
      }
      ownerId = ownerIdResult.getValue();
      // No permission covers creating embedders for other users.
      if (!ownerId.equals(user.getId())) {
        Logger.info("User may not create embedders for other users");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
    } else {
      ownerId = user.getId();
    }

    // Whitespace-only values fail these checks. Display name and model identifier are stored
    // trimmed, while the endpoint URL goes to the resolver as sent.
    if (req.getDisplayName().trim().isEmpty()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Display name is required").asRuntimeException());
      return;
    }
    if (req.getEndpointUrl().trim().isEmpty()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Endpoint URL is required").asRuntimeException());
      return;
    }
    if (req.getModelIdentifier().trim().isEmpty()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Model identifier is required").asRuntimeException());
      return;
    }
    // Zero passes this check, so only negative values are refused.
    if (req.getDimensionality() < 0) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Dimensionality must not be negative").asRuntimeException());
      return;
    }

    // The wire value is converted first so that the supported-provider check and the API key check
    // both work on the stored provider kind.
    ProviderType2 providerType = ProtoConverter.providerKindFromProto(req.getProviderType());
    // The error message lists the same six providers as isEmbedderProvider, so both need to change
    // together.
    if (!isEmbedderProvider(providerType)) {
      Logger.info("Unsupported provider type for embedders: {}", providerType);
      resp.onError(Status.INVALID_ARGUMENT
          .withDescription("Provider type " + providerType
              + " is not supported for embedders. Supported providers: OPENAI, VLLM, TEI, COHERE, JINA, VOYAGE")
          .asRuntimeException());
      return;
    }
    // The distribution type is converted without any further check.
    DistributionType2 distributionType = ProtoConverter.distributionKindFromProto(req.getDistributionType());

    List<MediaType2> supportedModalities = new ArrayList<>();
    // The first unknown modality fails the whole request, and any valid ones collected before it
    // are discarded.
    for (var modalityProto : req.getSupportedModalitiesList()) {
      try {
        supportedModalities.add(ProtoConverter.modalityKindFromProto(modalityProto));
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid modality: {}", modalityProto);
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid modality: " + modalityProto).asRuntimeException());
        return;
      }
    }
    // Create never stores an empty modality list; with none sent the embedder gets [TEXT].
    if (supportedModalities.isEmpty()) {
      supportedModalities.add(MediaType2.TEXT);
    }

    // Null when the request carries no credentials, and stored as null in that case.
    Credentials.EndpointAuthentication credentials = req.hasCredentials() ? req.getCredentials() : null;
    // For providers that need a key, a null or empty secret is rejected before any database work.
    if (requiresApiKey(providerType)
        && Strings.isNullOrEmpty(EndpointAuthenticationUtil.getApiKeySecret(credentials))) {
      Logger.info("{} embedders require API credentials", providerType);
      resp.onError(Status.INVALID_ARGUMENT
          .withDescription(providerType + " embedders require API credentials").asRuntimeException());
      return;
    }

    // The resolver checks the URL and the API path for this provider and returns the values that
    // get stored, which may differ from the ones in the request.
    var endpointResult = EndpointResolver.embedderEndpoint(
        ModelProvider.fromWireName(providerType.wireName()), req.getEndpointUrl(), req.getApiPath());
    if (endpointResult.isError()) {
      Logger.info("Invalid embedder endpoint configuration: {}", endpointResult.getError().getMessage());
      // The resolver's error carries its own gRPC status, which is passed through unchanged.
      resp.onError(endpointResult.getError().toGrpcStatus().asRuntimeException());
      return;
    }

    // Without an embedder_id, null is passed; the parser answers on the observer itself when an ID
    // is malformed.
    var idResult = UuidParser.parseUuidOrFail(req.hasEmbedderId() ? req.getEmbedderId() : null, resp, "embedder_id");
    if (idResult.isError()) {
      return;
    }
    var parsedId = idResult.getValue();
    UUID embedderId = parsedId.uuid();
    // Same rule as rerankers: the ID kind picks the conflict mode.
    var conflictMode = parsedId.generated() ? ConflictMode.FAIL_ON_CONFLICT : ConflictMode.UPSERT;

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // Only an upsert can overwrite a row, so the current owner is checked only then; replacing
      // one's own embedder is allowed.
      if (conflictMode == ConflictMode.UPSERT) {
        // A store error here stops the request instead of going on to an overwrite that skipped
        // the owner check.
        var existingResult = EmbedderStore.findById(connection, embedderId);
        if (existingResult.isError()) {
          Logger.error("Error loading embedder: {}", existingResult.getError().getMessage());
          resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
          return;
        }
        // An absent row passes; only a present row owned by someone else is refused.
        if (existingResult.getValue().isPresent()
            && !existingResult.getValue().get().getOwnerId().equals(user.getId())) {
          Logger.info("User may not replace embedders owned by others");
          resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
          return;
        }
      }
      // One instant is used for both the created and the updated time.
      Instant now = Instant.now();
      // An empty description, version, monitoring endpoint or label map becomes null; ownerId
      // always equals the caller's ID at this point.
      EmbedderConfig embedder = new EmbedderConfig(
          embedderId,
          req.getDisplayName().trim(),
          req.getDescription().isEmpty() ? null : req.getDescription(),
          providerType,
          endpointResult.getValue().endpointUrl(),
          endpointResult.getValue().apiPath(),
          req.getModelIdentifier().trim(),
          req.getDimensionality(),
          distributionType,
          req.hasMaxSequenceLength() ? req.getMaxSequenceLength() : null,
          supportedModalities,
          credentials,
          req.getLabelsMap().isEmpty() ? null : new HashMap<>(req.getLabelsMap()),
          req.getVersion().isEmpty() ? null : req.getVersion(),
          req.getMonitoringEndpoint().isEmpty() ? null : req.getMonitoringEndpoint(),
          ownerId,
          new AuditInfo(now, now, user.getId(), user.getId()));

      var saveResult = EmbedderStore.save(connection, embedder, conflictMode);
      if (saveResult.isError()) {
        var error = saveResult.getError();
        // ALREADY_EXISTS from the store is answered as a duplicate resource error for embedders;
        // every other save error is logged and answered with INTERNAL.
        if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
          Logger.info("Embedder creation failed: {}", error.getMessage());
          resp.onError(DuplicateResourceErrors.duplicateResourceError(
              error.getMessage(), "lanvivio.embedder", null));
          return;
        }
        Logger.error("Failed to save embedder: {}", error.getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
        return;
      }

      Logger.info("Successfully created embedder with ID: {}", embedderId);
      // The response echoes the config as built here, not a fresh read from the store.
      resp.onNext(embedder.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error creating embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating embedder.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error creating embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while creating embedder.").asRuntimeException());
    }
  }

  @Override
  public void getEmbedder(EmbedderOuterClass.GetEmbedderRequest req,
      StreamObserver<EmbedderOuterClass.Embedder> resp) {
    // normalizeId only shapes the log text; the ID is validated below.
    Logger.info("Getting embedder with ID: {}", IdGenerator.normalizeId(req.getEmbedderId()));

    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // A parse failure is answered with INVALID_ARGUMENT, and nothing is loaded for a malformed ID.
    var idResult = IdGenerator.parseId(req.getEmbedderId());
    if (idResult.isError()) {
      Logger.info("Invalid embedder ID format: {}", idResult.getError().getMessage());
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid embedder ID format").asRuntimeException());
      return;
    }

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // The row is loaded before the read check because READ_EMBEDDER_OWN needs the stored owner.
      EmbedderConfig embedder = loadEmbedder(connection, idResult.getValue(), resp);
      if (embedder == null) {
        return;
      }
      if (!canRead(user, embedder.getOwnerId())) {
        Logger.info("User lacks permission to view embedder {}", embedder.getId());
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
      resp.onNext(embedder.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    }
  }

  @Override
  public void listEmbedders(EmbedderOuterClass.ListEmbeddersRequest req,
      StreamObserver<EmbedderOuterClass.ListEmbeddersResponse> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Both permissions are read once; together they decide the owner filter below.
    boolean hasReadAnyPermission = user.hasPermission(Permission.READ_EMBEDDER_ANY);
    boolean hasReadOwnPermission = user.hasPermission(Permission.READ_EMBEDDER_OWN);
    // A caller with neither permission is refused before any owner filter is considered.
    if (!hasReadAnyPermission && !hasReadOwnPermission) {
      Logger.info("User lacks necessary permissions to list embedders");
      resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
      return;
    }

    // Stays null when owner_id is absent.
    UUID requestedOwnerId = null;
    if (req.hasOwnerId()) {
      var ownerIdResult = IdGenerator.parseId(req.getOwnerId());
      if (ownerIdResult.isError()) {
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid owner ID format").asRuntimeException());
        return;
      }
      requestedOwnerId = ownerIdResult.getValue();
    }

    // With only READ_EMBEDDER_OWN the list is always the caller's own, and naming another owner
    // is refused; READ_EMBEDDER_ANY without owner_id lists every owner's embedders.
    UUID ownerFilter;
    // With READ_EMBEDDER_ANY, the requested owner, possibly null, is passed on as it is.
    if (hasReadAnyPermission) {
      ownerFilter = requestedOwnerId;
    } else {
      if (requestedOwnerId != null && !requestedOwnerId.equals(user.getId())) {
        Logger.info("User lacks permission to list embedders owned by others");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
      // The caller's own ID is used whether or not owner_id was sent.
      ownerFilter = user.getId();
    }

    // Null when no provider type was asked for.
    ProviderType2 providerType = req.hasProviderType()
        ? ProtoConverter.providerKindFromProto(req.getProviderType())
        : null;

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // A null owner filter or a null provider type is handed to the store as it is.
      var loadResult = EmbedderStore.list(connection, ownerFilter, providerType);
      if (loadResult.isError()) {
        Logger.error("Error loading embedders: {}", loadResult.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
        return;
      }
      List<EmbedderConfig> embedders = loadResult.getValue();
      // Label selectors are applied in memory to the loaded rows, after the owner and provider
      // filters of the store query.
      if (!req.getLabelSelectorsMap().isEmpty()) {
        embedders = embedders.stream()
            .filter(embedder -> MapMatcher.matches(embedder.getLabels(), req.getLabelSelectorsMap()))
            .toList();
      }

      // An empty result still gives a response, one with no embedders, not an error.
      var responseBuilder = EmbedderOuterClass.ListEmbeddersResponse.newBuilder();
      for (EmbedderConfig embedder : embedders) {
        responseBuilder.addEmbedders(embedder.toProto());
      }
      // The logged count is taken after label filtering.
      Logger.info("Successfully listed {} embedders", embedders.size());
      resp.onNext(responseBuilder.build());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error listing embedders: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing embedders: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
    }
  }

  @Override
  public void updateEmbedder(EmbedderOuterClass.UpdateEmbedderRequest req,
      StreamObserver<EmbedderOuterClass.Embedder> resp) {
    Logger.info("Updating embedder with ID: {}", IdGenerator.normalizeId(req.getEmbedderId()));

    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    var idResult = IdGenerator.parseId(req.getEmbedderId());
    if (idResult.isError()) {
      Logger.info("Invalid embedder ID format: {}", idResult.getError().getMessage());
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid embedder ID format").asRuntimeException());
      return;
    }
    UUID embedderId = idResult.getValue();

    try (Connection connection = dependencies.dataSource().getConnection()) {
      // The stored row supplies every field the request leaves out, and the owner for the check
      // below.
      EmbedderConfig existing = loadEmbedder(connection, embedderId, resp);
      if (existing == null) {
        return;
      }
      // Only the owner may update; read permissions do not matter here.
      if (!existing.getOwnerId().equals(user.getId())) {
        Logger.info("User may not update embedders owned by others");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      // Presence, not emptiness, decides which fields change.
      String updatedEndpointUrl = req.hasEndpointUrl() ? req.getEndpointUrl() : existing.getEndpointUrl();
      String updatedApiPath = req.hasApiPath() ? req.getApiPath() : existing.getApiPath();
      Credentials.EndpointAuthentication updatedCredentials =
          req.hasCredentials() ? req.getCredentials() : existing.getCredentials();

      // Provider type cannot change, so the existing one decides whether a key is required.
      if (requiresApiKey(existing.getProviderType())
          && Strings.isNullOrEmpty(EndpointAuthenticationUtil.getApiKeySecret(updatedCredentials))) {
        resp.onError(Status.INVALID_ARGUMENT
            .withDescription(existing.getProviderType() + " embedders require API credentials").asRuntimeException());
        return;
      }
      // A new endpoint URL is parsed and stored in its resolved form; an unchanged one is kept as
      // stored, without being checked again.
      if (req.hasEndpointUrl()) {
        var endpointResult = EndpointResolver.parseEndpointUrl(updatedEndpointUrl);
        if (endpointResult.isError()) {
          resp.onError(endpointResult.getError().toGrpcStatus().asRuntimeException());
          return;
        }
        // value() is the resolved URL, which replaces the raw one from the request.
        updatedEndpointUrl = endpointResult.getValue().value();
      }
      // A new API path is checked against the stored provider, since the provider cannot change; a
      // new URL on its own does not re-check the stored path.
      if (req.hasApiPath()) {
        var apiPathResult = EndpointResolver.embedderApiPath(
            ModelProvider.fromWireName(existing.getProviderType().wireName()), updatedApiPath);
        if (apiPathResult.isError()) {
          resp.onError(apiPathResult.getError().toGrpcStatus().asRuntimeException());
          return;
        }
        updatedApiPath = apiPathResult.getValue().value();
      }

      // An empty list means leave unchanged.
      List<MediaType2> updatedModalities = existing.getSupportedModalities();
      if (!req.getSupportedModalitiesList().isEmpty()) {
        updatedModalities = new ArrayList<>();
        // As on create, the first unknown modality fails the request.
        for (var modalityProto : req.getSupportedModalitiesList()) {
          try {
            updatedModalities.add(ProtoConverter.modalityKindFromProto(modalityProto));
          } catch (IllegalArgumentException e) {
            resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid modality: " + modalityProto).asRuntimeException());
            return;
          }
        }
      }

      // Replace swaps the whole map; merge adds or overwrites keys.
      Map<String, String> updatedLabels = existing.getLabels() != null
          ? new HashMap<>(existing.getLabels()) : new HashMap<>();
      // For example, stored {env:dev} with merge {tier:a} gives {env:dev, tier:a}; replace with {}
      // gives an empty map, which is then stored as null.
      switch (req.getLabelUpdateStrategyCase()) {
        case REPLACE_LABELS -> updatedLabels = new HashMap<>(req.getReplaceLabels().getLabelsMap());
        case MERGE_LABELS -> updatedLabels.putAll(req.getMergeLabels().getLabelsMap());
        default -> { }
      }

      // Provider, dimensionality, distribution, maximum sequence length, owner and the creation
      // half of the audit are carried over unchanged.
      EmbedderConfig updated = new EmbedderConfig(
          existing.getId(),
          req.hasDisplayName() ? req.getDisplayName() : existing.getDisplayName(),
          req.hasDescription() ? req.getDescription() : existing.getDescription(),
          existing.getProviderType(),
          updatedEndpointUrl,
          updatedApiPath,
          req.hasModelIdentifier() ? req.getModelIdentifier() : existing.getModelIdentifier(),
          existing.getDimensionality(),
          existing.getDistributionType(),
          existing.getMaxSequenceLength(),
          updatedModalities,
          updatedCredentials,
          updatedLabels.isEmpty() ? null : updatedLabels,
          req.hasVersion() ? req.getVersion() : existing.getVersion(),
          req.hasMonitoringEndpoint() ? req.getMonitoringEndpoint() : existing.getMonitoringEndpoint(),
          existing.getOwnerId(),
          new AuditInfo(existing.getAudit().getCreatedAt(), Instant.now(),
              existing.getAudit().getCreatedById(), user.getId()));

      // UPSERT overwrites the row that was just loaded, since the ID is the existing one.
      var saveResult = EmbedderStore.save(connection, updated, ConflictMode.UPSERT);
      if (saveResult.isError()) {
        // Unlike create, no store error code is singled out here; every failure becomes INTERNAL.
        Logger.error("Failed to update embedder: {}", saveResult.getError().getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating embedder.").asRuntimeException());
        return;
      }
      // The entry is evicted only after the save succeeded, so a failed update leaves the cache as
      // it was.
      embedderCache.forget(embedderId);

      Logger.info("Successfully updated embedder: {}", embedderId);
      // The response is the config as saved, including the fields that were carried over.
      resp.onNext(updated.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error updating embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating embedder.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while updating embedder.").asRuntimeException());
    }
  }

  @Override
  public void deleteEmbedder(EmbedderOuterClass.DeleteEmbedderRequest req, StreamObserver<Empty> resp) {
    Logger.info("Deleting embedder with ID: {}", IdGenerator.normalizeId(req.getEmbedderId()));

    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    var idResult = IdGenerator.parseId(req.getEmbedderId());
    if (idResult.isError()) {
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid embedder ID format").asRuntimeException());
      return;
    }
    UUID embedderId = idResult.getValue();

    try (Connection connection = dependencies.dataSource().getConnection()) {
      EmbedderConfig embedder = loadEmbedder(connection, embedderId, resp);
      if (embedder == null) {
        return;
      }
      // As with update, ownership alone decides; read permissions play no part.
      if (!embedder.getOwnerId().equals(user.getId())) {
        Logger.info("User may not delete embedders owned by others");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      var deleteResult = EmbedderStore.deleteById(connection, embedderId);
      if (deleteResult.isError()) {
        var error = deleteResult.getError();
        // A space still using the embedder holds it through a foreign key.
        if (error.getCode() == ErrorCode.FAILED_PRECONDITION) {
          Logger.info("Embedder {} is still used by a space", embedderId);
          resp.onError(Status.FAILED_PRECONDITION
              .withDescription("Embedder is still used by a space").asRuntimeException());
          return;
        }
        // Errors other than the foreign key case become INTERNAL.
        Logger.error("Failed to delete embedder: {}", error.getMessage());
        resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting embedder.").asRuntimeException());
        return;
      }
      // Zero rows means the embedder was removed between loading and deleting.
      if (deleteResult.getValue() == 0) {
        resp.onError(Status.NOT_FOUND.withDescription("Embedder not found").asRuntimeException());
        return;
      }
      // The cache entry is dropped only after a row was actually deleted.
      embedderCache.forget(embedderId);

      Logger.info("Successfully deleted embedder: {}", embedderId);
      resp.onNext(Empty.getDefaultInstance());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error deleting embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting embedder.").asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting embedder: {}", e.getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while deleting embedder.").asRuntimeException());
    }
  }

  /**
   * Loads an embedder, answering NOT_FOUND or INTERNAL on the observer and returning null when
   * there is none.
   */
  private static @Nullable EmbedderConfig loadEmbedder(Connection connection, UUID embedderId, StreamObserver<?> resp) {
    // A store error and a missing row give different statuses, INTERNAL and NOT_FOUND; callers
    // just return when they get null.
    var loadResult = EmbedderStore.findById(connection, embedderId);
    if (loadResult.isError()) {
      Logger.error("Error loading embedder: {}", loadResult.getError().getMessage());
      resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
      return null;
    }
    // An empty Optional means there is no row with that ID.
    if (loadResult.getValue().isEmpty()) {
      Logger.info("Embedder not found: {}", embedderId);
      resp.onError(Status.NOT_FOUND.withDescription("Embedder not found").asRuntimeException());
      return null;
    }
    return loadResult.getValue().get();
  }

  /** READ_EMBEDDER_ANY covers any owner, READ_EMBEDDER_OWN only the caller's own embedders. */
  private static boolean canRead(User user, UUID ownerId) {
    // READ_EMBEDDER_ANY grants access whatever the owner.
    if (user.hasPermission(Permission.READ_EMBEDDER_ANY)) {
      return true;
    }
    // With only READ_EMBEDDER_OWN, a caller can read its own embedder but gets false for any other
    // owner's; with neither permission the result is false.
    return user.hasPermission(Permission.READ_EMBEDDER_OWN) && ownerId.equals(user.getId());
  }

  /** The providers EmbedderFactory can build a client for. */
  private static boolean isEmbedderProvider(ProviderType2 providerType) {
    // Every other ProviderType2 value is refused by createEmbedder.
    return providerType == ProviderType2.OPENAI
        || providerType == ProviderType2.VLLM
        || providerType == ProviderType2.TEI
        || providerType == ProviderType2.COHERE
        || providerType == ProviderType2.JINA
        || providerType == ProviderType2.VOYAGE;
  }

  /** Cohere, Voyage and Jina must carry an API key; an empty key counts as missing. */
  private static boolean requiresApiKey(ProviderType2 providerType) {
    // Checked on create against the requested provider, and on update against the stored one.
    return providerType == ProviderType2.COHERE
        || providerType == ProviderType2.VOYAGE
        || providerType == ProviderType2.JINA;
  }
}
