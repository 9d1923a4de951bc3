/*
 * Serves the gRPC reranker API: it creates, reads, lists, updates and deletes reranker
 * configurations stored through RerankerDao. Each handler first reads the authenticated User from
 * AuthContextHolder and answers UNAUTHENTICATED when none is set. It then checks permissions,
 * where an _ANY permission covers every record and an _OWN permission covers only records whose
 * owner is the caller. Each handler borrows one connection from the shared Hikari pool for the
 * rest of the call. Every path ends either with onNext followed by onCompleted or with a single
 * onError, then returns. Update and delete clear the reranker from the shared cache after a
 * successful write, and duplicate creates go through buildDuplicateError.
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
import com.lanvivio.store.MediaType2;
import com.lanvivio.store.ModelProvider;
import com.lanvivio.store.ProviderType2;
import com.lanvivio.store.RerankerConfig;
import com.lanvivio.store.RerankerDao;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.RerankerOuterClass;
import lanvivio.v1.RerankerServiceGrpc;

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
 * Extends the generated gRPC base class, so each overridden method below handles the RPC of the
 * same name; any RPC not overridden keeps the base class behaviour of answering UNIMPLEMENTED.
 */
public class RerankerGrpcService
    extends RerankerServiceGrpc.RerankerServiceImplBase {

  /**
   * Read on every call through dataSource(), so each handler borrows its own connection and
   * returns it to the pool when its try-with-resources block closes.
   */
  private final Dependencies dependencies;
  /**
   * The same object as dependencies.cache(), copied into a field at construction; only
   * updateReranker and deleteReranker use it, calling forget with the reranker's UUID.
   */
  private final UnsupportedDimensionCache rerankerCache;

  /**
   * Bundles the collaborators so the service is built from a single argument; no component is
   * checked here, and a null data source would throw inside each handler's try block and be
   * reported as INTERNAL.
   */
  public record Dependencies(HikariDataSource dataSource, UnsupportedDimensionCache cache) {
  }

  /**
   * Stores the bundle and takes the cache out of it once, so later handlers do not need to unpack
   * it.
   */
  public RerankerGrpcService(Dependencies dependencies) {
    this.dependencies = dependencies;
    this.rerankerCache = dependencies.cache();
  }

  /**
   * Steps run in a fixed order: authentication, owner and permission checks, field validation,
   * provider and modality conversion, credential and endpoint checks, ID resolution, ownership
   * check on a caller-supplied ID, then the save. Any failure responds once and returns before the
   * database is touched, except for the last two steps.
   */
  @Override
  public void createReranker(RerankerOuterClass.CreateRerankerRequest req,
      StreamObserver<RerankerOuterClass.Reranker> resp) {
    Logger.info("Creating reranker: {}", req.getDisplayName());

    // The user is read from the per-call auth context; a null here means no credentials were
    // attached to this call, so nothing else is evaluated.
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Handle owner-only create control + validation
    boolean hasOwnerInRequest = req.hasOwnerId();
    // Both flags are computed up front because the owner check below needs CREATE_RERANKER_ANY
    // before the general permission check runs.
    boolean hasCreateAnyPermission = user.hasPermission(Permission.CREATE_RERANKER_ANY);
    boolean hasCreateOwnPermission = user.hasPermission(Permission.CREATE_RERANKER_OWN);

    UUID ownerId;
    if (hasOwnerInRequest) {
      // owner_id is optional; when present it must parse as an ID, or the request fails with
      // INVALID_ARGUMENT before any permission is checked.
      var ownerIdResult = IdGenerator.parseId(req.getOwnerId());
      if (ownerIdResult.isError()) {
        Logger.info("Invalid owner ID format: {}", ownerIdResult.getError().getMessage());
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid owner ID format") .asRuntimeException());
        return;
      }
      ownerId = ownerIdResult.getValue();

      // Creating for another user needs CREATE_RERANKER_ANY; naming yourself as owner is treated
      // like omitting the field.
      if (!ownerId.equals(user.getId()) && !hasCreateAnyPermission) {
        Logger.info("User lacks permission to create rerankers for other users");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
    } else {
      // With no owner in the request the caller becomes the owner, so a caller holding only
      // CREATE_RERANKER_OWN can create without naming an owner.
      ownerId = user.getId();
    }

    // Check required permission
    if (!hasCreateAnyPermission && !hasCreateOwnPermission) {
      // Reached even when the owner is the caller: holding neither create permission always
      // denies, whether or not owner_id was sent.
      Logger.info("User lacks necessary permissions to create rerankers");
      resp.onError(Status.PERMISSION_DENIED .withDescription("Permission denied") .asRuntimeException());
      return;
    }

    // Validate required fields
    if (req.getDisplayName().trim().isEmpty()) {
      // Names made only of whitespace count as missing, because "   " trims to ""; the trimmed
      // name is the value stored later.
      Logger.info("Display name is required");
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Display name is required").asRuntimeException());
      return;
    }

    if (req.getEndpointUrl().trim().isEmpty()) {
      // The endpoint URL is only checked for being non-blank here; its format is checked later by
      // EndpointResolver.
      Logger.info("Endpoint URL is required");
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Endpoint URL is required").asRuntimeException());
      return;
    }

    if (req.getModelIdentifier().trim().isEmpty()) {
      // Like the display name, the model identifier is stored trimmed, and that same trimmed value
      // is passed to the duplicate lookup.
      Logger.info("Model identifier is required");
      resp.onError(Status.INVALID_ARGUMENT.withDescription("Model identifier is required").asRuntimeException());
      return;
    }

    // Convert provider type
    ProviderType2 providerType;
    // An enum value with no ProviderType2 mapping is INVALID_ARGUMENT here. A mapped provider that
    // cannot rerank is rejected separately below, with the list of supported providers.
    try {
      // Two separate rejections: a proto value with no ProviderType2 mapping fails here with the
      // raw enum in the message, while a mapped value that is not a reranker provider fails in the
      // next check.
      providerType = ProtoConverter.providerKindFromProto(req.getProviderType());
    } catch (IllegalArgumentException e) {
      rejectInvalidProvider(req.getProviderType(), resp);
      return;
    }

    // Validate the provider supports reranking
    if (!isRerankerProvider(providerType)) {
      // Only the six providers accepted by isRerankerProvider pass this check; any other mapped
      // provider is rejected, and the error lists the supported ones.
      rejectUnsupportedProvider(providerType, resp);
      return;
    }

    // Convert supported modalities
    List<MediaType2> supportedModalities = new ArrayList<>();
    // Conversion stops at the first bad value, so a request with [TEXT, invalid] fails as a whole
    // and the list built so far is discarded.
    for (var modalityProto : req.getSupportedModalitiesList()) {
      try {
        MediaType2 modality = ProtoConverter.modalityKindFromProto(modalityProto);
        supportedModalities.add(modality);
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid modality: {}", modalityProto);
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid modality: " + modalityProto).asRuntimeException());
        return;
      }
    }

    // Default to TEXT modality if none specified
    if (supportedModalities.isEmpty()) {
      // An empty modality list is never stored: a create that sends none is saved as [TEXT].
      supportedModalities.add(MediaType2.TEXT);
    }

    // Absent credentials become null rather than a default proto instance, and that null is stored
    // in the config as is.
    Credentials.EndpointAuthentication credentials = req.hasCredentials() ? req.getCredentials() : null;

    // Provider-specific validation
    String resolvedApiKey = EndpointAuthenticationUtil.getApiKeySecret(credentials);

    // COHERE, VOYAGE and JINA need a non-empty API key from the credentials. VLLM, TEI and
    // LLAMA_CPP may be created without one.
    if (providerType == ProviderType2.COHERE && Strings.isNullOrEmpty(resolvedApiKey)) {
      Logger.info("Cohere rerankers require API credentials");
      resp.onError(Status.INVALID_ARGUMENT .withDescription("Cohere rerankers require API credentials") .asRuntimeException());
      return;
    }

    if (providerType == ProviderType2.VOYAGE && Strings.isNullOrEmpty(resolvedApiKey)) {
      Logger.info("Voyage rerankers require API credentials");
      resp.onError(Status.INVALID_ARGUMENT .withDescription("Voyage rerankers require API credentials") .asRuntimeException());
      return;
    }

    if (providerType == ProviderType2.JINA && Strings.isNullOrEmpty(resolvedApiKey)) {
      Logger.info("Jina rerankers require API credentials");
      resp.onError(Status.INVALID_ARGUMENT .withDescription("Jina rerankers require API credentials") .asRuntimeException());
      return;
    }

    // The provider is converted by wire name to the ModelProvider that EndpointResolver expects.
    // The resolver checks the URL together with the api_path, and its error is turned into the
    // gRPC status it carries.
    var endpointResult = EndpointResolver.rerankerEndpoint(ModelProvider.fromWireName(providerType.wireName()), req.getEndpointUrl(),
        req.getApiPath());
    if (endpointResult.isError()) {
      Logger.info("Invalid reranker endpoint configuration: {}",
          endpointResult.getError().getMessage());
      resp.onError(endpointResult.getError().toGrpcStatus().asRuntimeException());
      return;
    }

    // The resolved URL and path, not the raw request strings, are what get stored and compared in
    // the duplicate lookup.
    var endpointUrl = endpointResult.getValue().endpointUrl();
    var apiPath = endpointResult.getValue().apiPath();

    // Use the requested reranker ID or generate one
    var idResult = UuidParser.parseUuidOrFail(req.hasRerankerId() ? req.getRerankerId() : null, resp, "reranker_id");
    // resp is handed to the parser together with the field name, and on error this method returns
    // without sending anything else.
    if (idResult.isError()) {
      return;
    }
    var parsedId = idResult.getValue();
    var rerankerId = parsedId.uuid();
    // A generated UUID must not overwrite anything, so any conflict fails. A caller-supplied ID is
    // saved as an upsert and may replace an existing row with that ID, which is why the ownership
    // check below comes first.
    var conflictMode = parsedId.generated()
        ? ConflictMode.FAIL_ON_CONFLICT
        : ConflictMode.UPSERT;

    // SQLException from getting or closing the connection lands in the first catch below; anything
    // else thrown inside lands in the second catch, and both become INTERNAL.
    try (Connection connection = dependencies.dataSource().getConnection()) {
      // A caller-supplied ID that names another user's reranker is only replaced for a caller with
      // CREATE_RERANKER_ANY.
      if (!parsedId.generated() && !hasCreateAnyPermission) {
        // Runs only for a caller-supplied ID without CREATE_RERANKER_ANY. If an existing row with
        // that ID belongs to someone else, the upsert would take over that row, so the call is
        // refused instead.
        var existingResult = RerankerDao.findById(connection, rerankerId);
        if (existingResult.isError()) {
          Logger.error("Error loading reranker: {}", existingResult.getError().getMessage());
          resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.").asRuntimeException());
          return;
        }
        // A missing row or a row owned by the caller passes, so replacing one's own reranker by ID
        // is allowed.
        if (existingResult.getValue().isPresent()
            && !existingResult.getValue().get().getOwnerId().equals(user.getId())) {
          Logger.info("User may not replace rerankers owned by others");
          resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
          return;
        }
      }
      // Create the reranker configuration
      Instant now = Instant.now();
      // Created and updated share one timestamp, and the caller is recorded as both creator and
      // updater, even when ownerId names another user.
      AuditInfo auditInfo = new AuditInfo(
          now,
          now,
          user.getId(),
          user.getId()
      );

      // Empty description, version and monitoring endpoint are stored as null. Empty labels are
      // also stored as null, while non-empty labels are copied into a mutable HashMap.
      RerankerConfig reranker = new RerankerConfig(
          rerankerId,
          req.getDisplayName().trim(),
          req.getDescription().isEmpty() ? null : req.getDescription(),
          providerType,
          endpointUrl,
          apiPath,
          req.getModelIdentifier().trim(),
          supportedModalities,
          credentials,
          req.getLabelsMap().isEmpty() ? null : new HashMap<>(req.getLabelsMap()),
          req.getVersion().isEmpty() ? null : req.getVersion(),
          req.getMonitoringEndpoint().isEmpty() ? null : req.getMonitoringEndpoint(),
          ownerId,
          auditInfo
      );

      // Save the reranker
      var saveResult = RerankerDao.save(connection, reranker, conflictMode);
      // Only ALREADY_EXISTS gets special handling; every other DAO error code is reported as
      // INTERNAL with a generic message.
      if (saveResult.isError()) {
        var error = saveResult.getError();
        switch (error.getCode()) {
          case ALREADY_EXISTS -> {
            var serviceMessage = error.getMessage();
            Logger.info("Reranker creation failed: {}", serviceMessage);
            // The same resolved values used for the save are passed on, so the identity lookup
            // searches exactly the tuple that conflicted.
            resp.onError(buildDuplicateError(connection, user, serviceMessage,
                rerankerId, parsedId.generated(), ownerId, providerType,
                endpointUrl, apiPath, req.getModelIdentifier().trim(),
                credentials));
            return;
          }
          default -> {
            // The DAO message goes to the log only; the client sees a fixed text.
            Logger.error("Failed to save reranker: {}", error.getMessage());
            resp.onError(Status.INTERNAL.withDescription("Unexpected error while processing request.") .asRuntimeException());
            return;
          }
        }
      }

      Logger.info("Successfully created reranker with ID: {}", rerankerId);
      // The reply is built from the in-memory config that was saved, not reloaded, so any values
      // the database fills in itself are not reflected here.
      resp.onNext(reranker.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      // Covers failures of getConnection and of closing the connection, which run inside the
      // try-with-resources.
      Logger.error(e, "Database error creating reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while creating reranker.") .asRuntimeException());
    } catch (Exception e) {
      // Catches runtime failures from conversion, toProto or the DAO so the client always gets a
      // status rather than a dropped call.
      Logger.error(e, "Unexpected error creating reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while creating reranker.") .asRuntimeException());
    }
  }

  /**
   * The ID must parse before any database work. The record is loaded before permissions are
   * checked, because ownership is only known once the row is read.
   */
  @Override
  public void getReranker(RerankerOuterClass.GetRerankerRequest req,
      StreamObserver<RerankerOuterClass.Reranker> resp) {
    Logger.info("Getting reranker with ID: {}", IdGenerator.normalizeId(req.getRerankerId()));

    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Parse the reranker ID
    var idResult = IdGenerator.parseId(req.getRerankerId());
    if (idResult.isError()) {
      Logger.info("Invalid reranker ID format: {}", idResult.getError().getMessage());
      resp.onError(Status.INVALID_ARGUMENT .withDescription("Invalid reranker ID format") .asRuntimeException());
      return;
    }
    UUID rerankerId = idResult.getValue();

    // One connection serves the single findById lookup.
    try (Connection connection = dependencies.dataSource().getConnection()) {
      // Load the reranker
      var loadResult = RerankerDao.findById(connection, rerankerId);
      if (loadResult.isError()) {
        Logger.error("Error loading reranker: {}", loadResult.getError().getMessage());
        resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
        return;
      }

      // An absent row answers NOT_FOUND before the permission checks, which need the row's owner.
      if (loadResult.getValue().isEmpty()) {
        Logger.info("Reranker not found: {}", rerankerId);
        resp.onError(Status.NOT_FOUND.withDescription("Reranker not found").asRuntimeException());
        return;
      }

      RerankerConfig reranker = loadResult.getValue().get();

      // Check permissions
      boolean isOwner = reranker.getOwnerId().equals(user.getId());
      // READ_RERANKER_ANY alone is enough for any record. READ_RERANKER_OWN applies only when
      // isOwner holds.
      boolean hasReadAnyPermission = user.hasPermission(Permission.READ_RERANKER_ANY);
      boolean hasReadOwnPermission = user.hasPermission(Permission.READ_RERANKER_OWN);

      // Require READ_RERANKER_ANY permission to view rerankers owned by others
      if (!isOwner && !hasReadAnyPermission) {
        // A non-owner without READ_RERANKER_ANY is denied even if they hold READ_RERANKER_OWN.
        Logger.info("User lacks permission to view rerankers owned by others");
        resp.onError(Status.PERMISSION_DENIED .withDescription("Permission denied") .asRuntimeException());
        return;
      }

      // For users owning the reranker, check READ_RERANKER_OWN permission
      if (isOwner && !hasReadAnyPermission && !hasReadOwnPermission) {
        // An owner is denied only when holding neither read permission, for example a user with no
        // reranker permissions at all reading their own record.
        Logger.info("User lacks necessary permissions for their own rerankers");
        resp.onError(Status.PERMISSION_DENIED .withDescription("Permission denied") .asRuntimeException());
        return;
      }

      Logger.info("Successfully retrieved reranker: {}", rerankerId);
      // toProto of the stored config is sent as is.
      resp.onNext(reranker.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
    }
  }

  /**
   * Filtering happens in three stages: permissions fix an owner filter, the DAO query is chosen
   * from the owner and provider filters, then label selectors are applied in memory.
   */
  @Override
  public void listRerankers(RerankerOuterClass.ListRerankersRequest req,
      StreamObserver<RerankerOuterClass.ListRerankersResponse> resp) {
    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    Logger.info("Listing rerankers with label selectors: {}", req.getLabelSelectorsMap());

    // Check permissions
    boolean hasListAnyPermission = user.hasPermission(Permission.LIST_RERANKER_ANY);
    // Listing is allowed with either permission; which one the caller holds decides the owner
    // filter below.
    boolean hasListOwnPermission = user.hasPermission(Permission.LIST_RERANKER_OWN);

    // Require either LIST_RERANKER_ANY or LIST_RERANKER_OWN permission
    if (!hasListAnyPermission && !hasListOwnPermission) {
      // A user with neither list permission is refused before any parsing or database access.
      Logger.info("User lacks necessary permissions to list rerankers");
      resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
      return;
    }

    // Determine the owner filter
    UUID requestedOwnerId = null;
    // owner_id is optional; when given it must parse, otherwise the call fails even for a caller
    // holding LIST_RERANKER_ANY.
    if (req.hasOwnerId()) {
      var ownerIdResult = IdGenerator.parseId(req.getOwnerId());
      if (ownerIdResult.isError()) {
        Logger.info("Invalid owner ID format: {}", ownerIdResult.getError().getMessage());
        resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid owner ID format").asRuntimeException());
        return;
      }
      requestedOwnerId = ownerIdResult.getValue();
    }

    // Apply permission-based filtering
    UUID ownerFilter = null;
    // With LIST_RERANKER_ANY the requested owner is used as is, and null means every owner. With
    // only LIST_RERANKER_OWN the filter is always the caller's own ID.
    if (hasListAnyPermission) {
      ownerFilter = requestedOwnerId; // Can list any owner or all
    } else if (hasListOwnPermission) {
      // A LIST_RERANKER_OWN caller may name only themselves; naming another user is denied, not
      // silently narrowed.
      if (requestedOwnerId != null && !requestedOwnerId.equals(user.getId())) {
        Logger.info("User lacks permission to list rerankers owned by others");
        resp.onError(Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
      // Omitting owner_id has the same effect as naming oneself.
      ownerFilter = user.getId();
    }

    // Parse provider type if specified
    ProviderType2 providerType = null;
    // Only a present provider_type narrows the list. An unmappable value fails here, while a
    // mapped non-reranker provider is accepted and simply matches whatever rows the DAO returns
    // for it.
    if (req.hasProviderType()) {
      try {
        providerType = ProtoConverter.providerKindFromProto(req.getProviderType());
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid provider type: {}", req.getProviderType());
        resp.onError(Status.INVALID_ARGUMENT .withDescription("Invalid provider type") .asRuntimeException());
        return;
      }
    }

    // Each branch picks the narrowest DAO query for the filters set; all four branches handle load
    // errors the same way.
    try (Connection connection = dependencies.dataSource().getConnection()) {
      List<RerankerConfig> rerankers;

      // Apply database-level filtering first
      if (ownerFilter != null && providerType != null) {
        // Filter by both owner and provider type
        var loadResult = RerankerDao.listByOwnerAndProviderType(connection, ownerFilter, providerType);
        // Both filters set: for example an own-only caller with provider_type COHERE queries by
        // owner and COHERE together.
        if (loadResult.isError()) {
          Logger.error("Error loading rerankers by owner and provider type: {}", loadResult.getError().getMessage());
          resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
          return;
        }
        rerankers = loadResult.getValue();
      } else if (ownerFilter != null) {
        // Filter by owner only
        var loadResult = RerankerDao.listByOwner(connection, ownerFilter);
        if (loadResult.isError()) {
          Logger.error("Error loading rerankers by owner: {}", loadResult.getError().getMessage());
          resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
          return;
        }
        rerankers = loadResult.getValue();
      } else if (providerType != null) {
        // Filter by provider type only
        var loadResult = RerankerDao.listByProviderType(connection, providerType);
        if (loadResult.isError()) {
          Logger.error("Error loading rerankers by provider type: {}", loadResult.getError().getMessage());
          resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
          return;
        }
        rerankers = loadResult.getValue();
      } else {
        // List all rerankers
        var loadResult = RerankerDao.listAll(connection);
        if (loadResult.isError()) {
          Logger.error("Error loading all rerankers: {}", loadResult.getError().getMessage());
          resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
          return;
        }
        rerankers = loadResult.getValue();
      }

      // Apply label selector filtering if specified
      if (!req.getLabelSelectorsMap().isEmpty()) {
        // Selectors are matched in memory after the query, so with an empty selector map every
        // loaded row is kept.
        rerankers = rerankers.stream()
            .filter(reranker -> MapMatcher.matches(reranker.getLabels(), req.getLabelSelectorsMap()))
            .toList();
      }

      // Apply additional permission filtering if needed
      if (ownerFilter == null && hasListOwnPermission && !hasListAnyPermission) {
        // Filter to only include rerankers owned by the current user
        rerankers = rerankers.stream()
            .filter(reranker -> reranker.getOwnerId().equals(user.getId()))
            .toList();
      }

      // The count logged is after every filter has been applied.
      Logger.info("Successfully listed {} rerankers", rerankers.size());

      var responseBuilder = RerankerOuterClass.ListRerankersResponse.newBuilder();
      // Rows are added in the order the DAO returned them; no sorting or paging happens here.
      for (RerankerConfig reranker : rerankers) {
        responseBuilder.addRerankers(reranker.toProto());
      }

      resp.onNext(responseBuilder.build());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error listing rerankers: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing rerankers: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
    }
  }

  /**
   * Fields present in the request replace stored values and absent ones keep them. The provider,
   * owner, ID, creator and creation time are always copied from the stored row.
   */
  @Override
  public void updateReranker(RerankerOuterClass.UpdateRerankerRequest req,
      StreamObserver<RerankerOuterClass.Reranker> resp) {
    Logger.info("Updating reranker with ID: {}", IdGenerator.normalizeId(req.getRerankerId()));

    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Parse the reranker ID
    var idResult = IdGenerator.parseId(req.getRerankerId());
    if (idResult.isError()) {
      Logger.info("Invalid reranker ID format: {}", idResult.getError().getMessage());
      resp.onError(Status.INVALID_ARGUMENT .withDescription("Invalid reranker ID format") .asRuntimeException());
      return;
    }
    UUID rerankerId = idResult.getValue();

    // The existing row is needed both for the ownership check and as the source of every field the
    // request leaves out.
    try (Connection connection = dependencies.dataSource().getConnection()) {
      // Load the existing reranker
      var loadResult = RerankerDao.findById(connection, rerankerId);
      if (loadResult.isError()) {
        Logger.error("Error loading reranker: {}", loadResult.getError().getMessage());
        resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
        return;
      }

      if (loadResult.getValue().isEmpty()) {
        Logger.info("Reranker not found: {}", rerankerId);
        resp.onError(Status.NOT_FOUND.withDescription("Reranker not found").asRuntimeException());
        return;
      }

      // This is the only row read, and every fallback value below comes from it.
      RerankerConfig existingReranker = loadResult.getValue().get();

      // Check permissions
      boolean isOwner = existingReranker.getOwnerId().equals(user.getId());
      // Same rule as reads: UPDATE_RERANKER_ANY covers any record, UPDATE_RERANKER_OWN only the
      // caller's own.
      boolean hasUpdateAnyPermission = user.hasPermission(Permission.UPDATE_RERANKER_ANY);
      boolean hasUpdateOwnPermission = user.hasPermission(Permission.UPDATE_RERANKER_OWN);

      // Require UPDATE_RERANKER_ANY permission to update rerankers owned by others
      if (!isOwner && !hasUpdateAnyPermission) {
        // A non-owner needs UPDATE_RERANKER_ANY; holding only UPDATE_RERANKER_OWN does not help
        // here.
        Logger.info("User lacks permission to update rerankers owned by others");
        resp.onError(Status.PERMISSION_DENIED .withDescription("Permission denied") .asRuntimeException());
        return;
      }

      // For users owning the reranker, check UPDATE_RERANKER_OWN permission
      if (isOwner && !hasUpdateAnyPermission && !hasUpdateOwnPermission) {
        // An owner is refused only when holding neither update permission.
        Logger.info("User lacks necessary permissions for their own rerankers");
        resp.onError(Status.PERMISSION_DENIED .withDescription("Permission denied") .asRuntimeException());
        return;
      }

      // Determine updated values, falling back to the existing ones
      String updatedDisplayName = req.hasDisplayName() ? req.getDisplayName() : existingReranker.getDisplayName();
      // Presence is tested with has*, so an explicitly sent empty string replaces the stored
      // value. Unlike create, these values are not trimmed and empty strings are not turned into
      // null.
      String updatedDescription = req.hasDescription() ? req.getDescription() : existingReranker.getDescription();
      String updatedEndpointUrl = req.hasEndpointUrl() ? req.getEndpointUrl() : existingReranker.getEndpointUrl();
      String updatedApiPath = req.hasApiPath() ? req.getApiPath() : existingReranker.getApiPath();
      String updatedModelIdentifier = req.hasModelIdentifier() ?
          req.getModelIdentifier() : existingReranker.getModelIdentifier();
      Credentials.EndpointAuthentication updatedCredentials = req.hasCredentials() ?
          req.getCredentials() : existingReranker.getCredentials();
      String updatedVersion = req.hasVersion() ? req.getVersion() : existingReranker.getVersion();
      String updatedMonitoringEndpoint = req.hasMonitoringEndpoint() ?
          req.getMonitoringEndpoint() : existingReranker.getMonitoringEndpoint();

      // Provider-specific validation for updates
      String updatedApiKey = EndpointAuthenticationUtil.getApiKeySecret(updatedCredentials);
      // The key check uses the stored provider, since the provider never changes. It runs on the
      // merged credentials, so an update that leaves credentials out still passes when the stored
      // ones hold a key.
      if (existingReranker.getProviderType() == ProviderType2.COHERE) {
        if (Strings.isNullOrEmpty(updatedApiKey)) {
          Logger.info("Cohere rerankers require API credentials");
          resp.onError(Status.INVALID_ARGUMENT .withDescription("Cohere rerankers require API credentials") .asRuntimeException());
          return;
        }
      } else if (existingReranker.getProviderType() == ProviderType2.VOYAGE) {
        if (Strings.isNullOrEmpty(updatedApiKey)) {
          Logger.info("Voyage rerankers require API credentials");
          resp.onError(Status.INVALID_ARGUMENT .withDescription("Voyage rerankers require API credentials") .asRuntimeException());
          return;
        }
      } else if (existingReranker.getProviderType() == ProviderType2.JINA) {
        if (Strings.isNullOrEmpty(updatedApiKey)) {
          Logger.info("Jina rerankers require API credentials");
          resp.onError(Status.INVALID_ARGUMENT .withDescription("Jina rerankers require API credentials") .asRuntimeException());
          return;
        }
      }

      // Only a newly sent URL is checked and normalised; a stored URL is reused unchanged.
      if (req.hasEndpointUrl()) {
        var endpointResult = EndpointResolver.parseEndpointUrl(updatedEndpointUrl);
        if (endpointResult.isError()) {
          Logger.info("Invalid reranker endpoint_url: {}", endpointResult.getError().getMessage());
          resp.onError(endpointResult.getError().toGrpcStatus().asRuntimeException());
          return;
        }
        // The normalised form replaces the raw request value before it is stored.
        updatedEndpointUrl = endpointResult.getValue().value();
      }

      if (req.hasApiPath()) {
        // The api_path is checked against the stored provider, and the same normalised-value
        // replacement applies as for the URL.
        var apiPathResult = EndpointResolver.rerankerApiPath(ModelProvider.fromWireName(existingReranker.getProviderType().wireName()),
            updatedApiPath);
        if (apiPathResult.isError()) {
          Logger.info("Invalid reranker api_path: {}", apiPathResult.getError().getMessage());
          resp.onError(apiPathResult.getError().toGrpcStatus().asRuntimeException());
          return;
        }
        updatedApiPath = apiPathResult.getValue().value();
      }

      // Process supported modalities update
      List<MediaType2> updatedSupportedModalities = existingReranker.getSupportedModalities();
      // An empty list keeps the stored modalities, so an update cannot clear them. A non-empty
      // list replaces them entirely and fails on the first unknown value.
      if (!req.getSupportedModalitiesList().isEmpty()) {
        updatedSupportedModalities = new ArrayList<>();
        for (var modalityProto : req.getSupportedModalitiesList()) {
          try {
            MediaType2 modality = ProtoConverter.modalityKindFromProto(modalityProto);
            updatedSupportedModalities.add(modality);
          } catch (IllegalArgumentException e) {
            Logger.info("Invalid modality: {}", modalityProto);
            resp.onError(Status.INVALID_ARGUMENT.withDescription("Invalid modality: " + modalityProto).asRuntimeException());
            return;
          }
        }
      }

      // Process labels update
      Map<String, String> updatedLabels = existingReranker.getLabels() != null ?
          new HashMap<>(existingReranker.getLabels()) : new HashMap<>();

      // The labels strategy is a oneof. When neither case is set the copied labels are kept
      // unchanged.
      boolean hasReplaceLabels = req.getLabelUpdateStrategyCase() ==
          lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest.LabelUpdateStrategyCase.REPLACE_LABELS;
      boolean hasMergeLabels = req.getLabelUpdateStrategyCase() ==
          lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest.LabelUpdateStrategyCase.MERGE_LABELS;

      // Replace discards every stored label. Merge overwrites matching keys: stored {a:1, b:2}
      // merged with {b:3, c:4} gives {a:1, b:3, c:4}.
      if (hasReplaceLabels) {
        updatedLabels = new HashMap<>(req.getReplaceLabels().getLabelsMap());
      } else if (hasMergeLabels) {
        updatedLabels.putAll(req.getMergeLabels().getLabelsMap());
      }

      // Build the updated reranker
      Instant now = Instant.now();
      // Creation time and creator carry over from the stored audit. Only the modification time and
      // the modifier change.
      AuditInfo updatedAuditInfo = new AuditInfo(
          existingReranker.getAudit().getCreatedAt(), // Preserve original creation time
          now, // Update the modification time
          existingReranker.getAudit().getCreatedById(), // Preserve original creator ID
          user.getId() // Set current user as the one who modified it
      );
      
      // An empty label map is stored as null, so replacing with {} clears the labels in the same
      // form create uses.
      RerankerConfig updatedReranker = new RerankerConfig(
          existingReranker.getId(), // ID cannot be changed
          updatedDisplayName,
          updatedDescription,
          existingReranker.getProviderType(), // Provider type cannot be changed
          updatedEndpointUrl,
          updatedApiPath,
          updatedModelIdentifier,
          updatedSupportedModalities,
          updatedCredentials,
          updatedLabels.isEmpty() ? null : updatedLabels,
          updatedVersion,
          updatedMonitoringEndpoint,
          existingReranker.getOwnerId(), // Owner ID cannot be changed
          updatedAuditInfo
      );

      // Save the updated reranker
      var saveResult = RerankerDao.save(connection, updatedReranker);
      // Saved without an explicit ConflictMode. ALREADY_EXISTS is passed on with the DAO message;
      // every other error becomes INTERNAL with a fixed text.
      if (saveResult.isError()) {
        var error = saveResult.getError();
        if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
          Logger.info("Failed to update reranker: {}", error.getMessage());
          
          // Unlike create, no conflicting ID lookup is done; the client sees only the DAO message.
          resp.onError(Status.ALREADY_EXISTS .withDescription(error.getMessage()) .asRuntimeException());
          return;
        } else {
          Logger.error("Failed to update reranker: {}", error.getMessage());
          resp.onError(Status.INTERNAL .withDescription("Unexpected error while updating reranker.") .asRuntimeException());
          return;
        }
      }

      // Invalidate the cache for this reranker
      rerankerCache.forget(rerankerId);

      // The cache is cleared only after a successful save; every failed save returns above and
      // leaves any cached entry in place.
      Logger.info("Successfully updated reranker: {}", rerankerId);
      resp.onNext(updatedReranker.toProto());
      resp.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error updating reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while updating reranker.") .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while updating reranker.") .asRuntimeException());
    }
  }

  /**
   * Delete follows the same load-then-check-permission order as get and update, then deletes by
   * ID.
   */
  @Override
  public void deleteReranker(RerankerOuterClass.DeleteRerankerRequest req,
      StreamObserver<Empty> resp) {
    Logger.info("Deleting reranker with ID: {}", IdGenerator.normalizeId(req.getRerankerId()));

    User user = AuthContextHolder.current.get();
    if (user == null) {
      Logger.info("No authentication context found");
      resp.onError(Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Parse the reranker ID
    var idResult = IdGenerator.parseId(req.getRerankerId());
    if (idResult.isError()) {
      Logger.info("Invalid reranker ID format: {}", idResult.getError().getMessage());
      resp.onError(Status.INVALID_ARGUMENT .withDescription("Invalid reranker ID format") .asRuntimeException());
      return;
    }
    UUID rerankerId = idResult.getValue();

    // The same connection is used for the lookup and the delete.
    try (Connection connection = dependencies.dataSource().getConnection()) {
      // Load the reranker to verify ownership and permissions
      var loadResult = RerankerDao.findById(connection, rerankerId);
      if (loadResult.isError()) {
        Logger.error("Error loading reranker: {}", loadResult.getError().getMessage());
        resp.onError(Status.INTERNAL .withDescription("Unexpected error while processing request.") .asRuntimeException());
        return;
      }

      if (loadResult.getValue().isEmpty()) {
        Logger.info("Reranker not found: {}", rerankerId);
        resp.onError(Status.NOT_FOUND.withDescription("Reranker not found").asRuntimeException());
        return;
      }

      // The loaded row is used only for its owner; nothing else from it is read.
      RerankerConfig reranker = loadResult.getValue().get();

      // Check permissions
      boolean isOwner = reranker.getOwnerId().equals(user.getId());
      boolean hasDeleteAnyPermission = user.hasPermission(Permission.DELETE_RERANKER_ANY);
      boolean hasDeleteOwnPermission = user.hasPermission(Permission.DELETE_RERANKER_OWN);

      // Require DELETE_RERANKER_ANY permission to delete rerankers owned by others
      if (!isOwner && !hasDeleteAnyPermission) {
        // A non-owner needs DELETE_RERANKER_ANY; DELETE_RERANKER_OWN alone is not enough.
        Logger.info("User lacks permission to delete rerankers owned by others");
        resp.onError(Status.PERMISSION_DENIED .withDescription("Permission denied") .asRuntimeException());
        return;
      }

      // For users owning the reranker, check DELETE_RERANKER_OWN permission
      if (isOwner && !hasDeleteAnyPermission && !hasDeleteOwnPermission) {
        // An owner is refused only when holding neither delete permission.
        Logger.info("User lacks necessary permissions for their own rerankers");
        resp.onError(Status.PERMISSION_DENIED .withDescription("Permission denied") .asRuntimeException());
        return;
      }

      // Delete the reranker
      var deleteResult = RerankerDao.deleteById(connection, rerankerId);
      if (deleteResult.isError()) {
        // A DAO failure is reported as INTERNAL; its message goes to the log only.
        Logger.error("Failed to delete reranker: {}", deleteResult.getError().getMessage());
        resp.onError(Status.INTERNAL .withDescription("Unexpected error while deleting reranker.") .asRuntimeException());
        return;
      }

      // Check if any rows were actually deleted
      int rowsDeleted = deleteResult.getValue();
      // Zero rows can happen when the row disappears between findById and deleteById; this case
      // answers NOT_FOUND, as if the lookup had missed.
      if (rowsDeleted == 0) {
        Logger.info("Reranker not found for deletion: {}", rerankerId);
        resp.onError(Status.NOT_FOUND.withDescription("Reranker not found").asRuntimeException());
        return;
      }

      // Invalidate the cache for this reranker
      rerankerCache.forget(rerankerId);

      // The cache is cleared only after at least one row was actually removed.
      Logger.info("Successfully deleted reranker: {}", rerankerId);
      // Success carries no payload; clients get the shared Empty instance.
      resp.onNext(Empty.getDefaultInstance());
      resp.onCompleted();
    } catch (java.sql.SQLException e) {
      Logger.error(e, "Database error deleting reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while deleting reranker.") .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting reranker: {}", e.getMessage());
      resp.onError(Status.INTERNAL .withDescription("Unexpected error while deleting reranker.") .asRuntimeException());
    }
  }

  /**
   * Validates that a provider type supports reranking services.
   */
  private boolean isRerankerProvider(ProviderType2 providerType) {
    // Exactly six providers pass: VLLM, TEI, VOYAGE, COHERE, JINA and LLAMA_CPP. The supported
    // list in rejectUnsupportedProvider names the same six and must be kept in step when this set
    // changes.
    return providerType == ProviderType2.VLLM ||
           providerType == ProviderType2.TEI ||
           providerType == ProviderType2.VOYAGE ||
           providerType == ProviderType2.COHERE ||
           providerType == ProviderType2.JINA ||
           providerType == ProviderType2.LLAMA_CPP;
  }

  /**
   * Rejects invalid provider type with appropriate error.
   */
  private void rejectInvalidProvider(
      Common.ProviderType invalidProviderType,
      StreamObserver<?> resp) {
    // Takes the raw proto enum, because conversion to ProviderType2 has already failed, so the
    // message shows the value as received.
    Logger.info("Invalid provider type: {}", invalidProviderType);
    resp.onError(Status.INVALID_ARGUMENT
        .withDescription("Invalid provider type: " + invalidProviderType)
        .asRuntimeException());
  }

  /**
   * Rejects unsupported provider type with appropriate error.
   */
  private void rejectUnsupportedProvider(
      ProviderType2 providerType,
      StreamObserver<?> resp) {
    Logger.info("Unsupported provider type for rerankers: {}", providerType);
    // The list in this message is a fixed string, separate from isRerankerProvider.
    resp.onError(Status.INVALID_ARGUMENT
        .withDescription("Provider type " + providerType
            + " is not supported for rerankers. Supported providers: COHERE, VLLM, VOYAGE, TEI, JINA, LLAMA_CPP")
        .asRuntimeException());
  }

  /**
   * Builds the duplicate-resource error, exposing the conflicting reranker ID only
   * when the caller is allowed to read that reranker.
   */
  private RuntimeException buildDuplicateError(
      Connection connection,
      User user,
      @Nullable String message,
      UUID rerankerId,
      boolean generatedId,
      UUID contentOwnerId,
      ProviderType2 providerType,
      String endpointUrl,
      String apiPath,
      String modelIdentifier,
      Credentials.@Nullable EndpointAuthentication credentials) {
    // For a generated ID, a row already holding that UUID means the conflict was on the ID, not on
    // content, so no conflicting ID is exposed. A failed check also returns without an ID.
    if (generatedId) {
      var idLookup = RerankerDao.findById(connection, rerankerId);
      if (idLookup.isError()) {
        Logger.error("Failed to verify ID-collision path for reranker duplicate create: {}",
            idLookup.getError().getMessage());
        return DuplicateResourceErrors.duplicateResourceError(
            message, "lanvivio.reranker", null);
      }
      // An ID collision returns early, so the identity lookup below runs only for content
      // conflicts or caller-supplied IDs.
      if (idLookup.getValue().isPresent()) {
        return DuplicateResourceErrors.duplicateResourceError(
            message, "lanvivio.reranker", null);
      }
    }

    @Nullable String conflictingId = null;
    // Searches by the identity tuple: owner, provider, endpoint URL, api path, model identifier
    // and credentials. These are the same values that were passed to the failed save.
    var existingLookup = RerankerDao.findIdentity(
        connection, contentOwnerId, providerType, endpointUrl, apiPath,
        modelIdentifier, credentials);
    // A failed lookup is only logged, and the error is still built, with a null ID.
    if (existingLookup.isError()) {
      Logger.error("Failed to look up conflicting reranker for duplicate create: {}",
          existingLookup.getError().getMessage());
    } else if (existingLookup.getValue().isPresent()) {
      RerankerDao.RerankerKey existing = existingLookup.getValue().get();
      // The ID is revealed only when the caller could read that reranker through get; otherwise
      // the error carries null.
      if (canReadExisting(user, existing.ownerId())) {
        conflictingId = existing.rerankerId().toString();
      }
    }

    // Every path returns an error and none throws; the caller passes the result to onError.
    return DuplicateResourceErrors.duplicateResourceError(
        message, "lanvivio.reranker", conflictingId);
  }

  /**
   * Mirrors getReranker's read rule: READ_RERANKER_ANY reads any row, READ_RERANKER_OWN only rows
   * owned by the caller.
   */
  private static boolean canReadExisting(User user, UUID conflictingOwner) {
    if (user.hasPermission(Permission.READ_RERANKER_ANY)) {
      return true;
    }
    // For example, a caller with only READ_RERANKER_OWN sees the ID of a conflict they own, but
    // gets false for a conflict owned by someone else.
    return user.hasPermission(Permission.READ_RERANKER_OWN)
        && conflictingOwner.equals(user.getId());
  }
}
