package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert.EndpointResolver;
import com.lanvivio.convert.MapMatcher;
import com.lanvivio.convert.ProtoConverter;
import com.lanvivio.credentials.EndpointAuthenticationUtil;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.grpc.DuplicateResourceErrors;
import com.lanvivio.grpc.UuidParser;
import com.lanvivio.llm.CapabilityInferrer;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.ConflictMode;
import com.lanvivio.store.LlmConfig;
import com.lanvivio.store.LlmProviderType;
import com.lanvivio.store.LlmRepository;
import com.lanvivio.store.MediaType2;
import com.lanvivio.store.ProviderType2;
import com.lanvivio.convert2.IdGenerator;
import com.google.protobuf.Empty;
import com.google.protobuf.Struct;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.Llm;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Implementation of the LLMService gRPC interface.
 *
 * <p>This service manages LLM configurations (CREATE, READ, UPDATE, DELETE, LIST).
 *
 * <p>Status codes used:
 * <ul>
 *   <li>NOT_FOUND: Resource not found</li>
 *   <li>PERMISSION_DENIED: User lacks required permissions</li>
 *   <li>INVALID_ARGUMENT: Invalid request parameters</li>
 *   <li>INTERNAL: Unexpected server error</li>
 *   <li>UNAUTHENTICATED: No valid authentication context</li>
 *   <li>ALREADY_EXISTS: Resource already exists</li>
 * </ul>
 */
public class LlmServiceImpl extends LLMServiceGrpc.LLMServiceImplBase {
  /**
   * External dependencies required by the service.
   */
  private final ServiceHolder services;
  /**
   * Cache taken from ServiceHolder. Update and delete call forget for the affected LLM ID after a
   * successful write; create does not touch it.
   */
  private final UnsupportedDimensionCache llmCache;

  /**
   * Creates a new LlmServiceImpl with the given service dependencies.
   *
   * @param services The service holder containing all required dependencies
   */
  public LlmServiceImpl(ServiceHolder services) {
    this.services = services;
    this.llmCache = services.cache();
  }

  /**
   * Creates a new LLM configuration.
   *
   * <p>Required capabilities:
   * <ul>
   *   <li>Users with {@code Permission.CREATE_LLM_ANY} can create LLMs for any owner</li>
   *   <li>Users with {@code Permission.CREATE_LLM_OWN} can create LLMs for themselves</li>
   * </ul>
   *
   * <p>Status codes:
   * <ul>
   *   <li>INVALID_ARGUMENT: Missing required fields</li>
   *   <li>PERMISSION_DENIED: Lacks required permissions</li>
   *   <li>UNAUTHENTICATED: No valid authentication context</li>
   *   <li>ALREADY_EXISTS: LLM with same identity already exists</li>
   *   <li>INTERNAL: Unexpected server error</li>
   * </ul>
   *
   * @param request The create request
   * @param responseObserver The response observer
   */
  @Override
  public void createLLM(Llm.CreateLLMRequest request,
      StreamObserver<Llm.CreateLLMResponse> responseObserver) {
    Logger.info("Creating LLM: {}", request.getDisplayName());

    // Get authenticated user
    User authenticatedUser = AuthContextHolder.current.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Determine owner ID
    UUID ownerId = null;
    if (request.hasOwnerId()) {
      Result2<UUID> parsedOwnerId = IdGenerator.parseId(request.getOwnerId());
      if (parsedOwnerId.isError()) {
        Logger.info("Invalid owner ID format: {}", parsedOwnerId.getError().getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid owner ID format")
            .asRuntimeException());
        return;
      }
      ownerId = parsedOwnerId.getValue();

      // If creating for another user, check for CREATE_LLM_ANY permission
      if (!ownerId.equals(authenticatedUser.getId()) &&
          !authenticatedUser.hasPermission(Permission.CREATE_LLM_ANY)) {
        Logger.info("User lacks permission to create LLMs for other users");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
    } else {
      // Default to authenticated user's ID
      ownerId = authenticatedUser.getId();
    }

    // Check core permission requirement
    boolean canCreateAny = authenticatedUser.hasPermission(Permission.CREATE_LLM_ANY);
    boolean canCreateOwn = authenticatedUser.hasPermission(Permission.CREATE_LLM_OWN);
    if (!canCreateAny && !canCreateOwn) {
      Logger.info("User lacks necessary permissions to create LLMs");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // Validate required fields
    if (request.getDisplayName().trim().isEmpty()) {
      Logger.info("Display name is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Display name is required")
          .asRuntimeException());
      return;
    }
    if (request.getEndpointUrl().trim().isEmpty()) {
      Logger.info("Endpoint URL is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Endpoint URL is required")
          .asRuntimeException());
      return;
    }
    if (request.getModelIdentifier().trim().isEmpty()) {
      Logger.info("Model identifier is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Model identifier is required")
          .asRuntimeException());
      return;
    }

    LlmProviderType providerType;
    // llmProviderFromProto signals an unsupported value with IllegalArgumentException, which is
    // mapped here to INVALID_ARGUMENT.
    try {
      providerType = ProtoConverter.llmProviderFromProto(request.getProviderType());
    } catch (IllegalArgumentException e) {
      Logger.info("Invalid provider type: {}", request.getProviderType());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid provider type")
          .asRuntimeException());
      return;
    }

    // Any invalid modality rejects the whole request; nothing is stored.
    List<MediaType2> modalities = new ArrayList<>();
    for (Common.Modality modality : request.getSupportedModalitiesList()) {
      try {
        modalities.add(ProtoConverter.modalityKindFromProto(modality));
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid modality: {}", modality);
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid modality: " + modality)
            .asRuntimeException());
        return;
      }
    }
    // No modalities in the request means text only.
    if (modalities.isEmpty()) {
      modalities.add(MediaType2.TEXT);
    }

    // Endpoint URL and API path are resolved together for the provider before a connection is
    // taken, so a bad endpoint fails without touching the database. The resolved values, not the
    // raw request fields, are stored and used for the conflict lookup.
    Result2<EndpointResolver.ResolvedEndpoint> endpoint =
        EndpointResolver.llmEndpoint(providerType, request.getEndpointUrl(), request.getApiPath());
    if (endpoint.isError()) {
      Logger.info("Invalid LLM endpoint configuration: {}", endpoint.getError().getMessage());
      responseObserver.onError(endpoint.getError().toGrpcStatus().asRuntimeException());
      return;
    }
    String endpointUrl = endpoint.getValue().endpointUrl();
    String apiPath = endpoint.getValue().apiPath();

    // The connection is closed when this block exits, including after buildConflictError has used
    // it.
    try (Connection conn = services.getDataSource().getConnection()) {
      Result2<UuidParser.ParsedUuid> requestedId = UuidParser.parseUuidOrFail(
          request.getLlmId(), responseObserver, "llm_id");
      // The observer was handed to parseUuidOrFail, so this method returns here without calling
      // onError itself.
      if (requestedId.isError()) {
        return;
      }
      UUID llmId = requestedId.getValue().uuid();
      // Create always saves with FAIL_ON_CONFLICT. Whether the ID came from the caller is passed
      // to buildConflictError.
      boolean idProvidedByUser = !requestedId.getValue().generated();

      Instant now = Instant.now();
      // A new LLM is created and last updated at the same instant by the caller, who may differ
      // from the owner when CREATE_LLM_ANY is used.
      AuditInfo auditInfo = new AuditInfo(now, now, authenticatedUser.getId(), authenticatedUser.getId());
      // Capabilities from the request are passed when present, null when not; the trimmed model
      // identifier is passed either way. The resulting statuses are returned next to the LLM in
      // the response.
      CapabilityInferrer.CapabilityResult capabilityResult = new CapabilityInferrer().resolveCapabilities(
          request.hasCapabilities() ? request.getCapabilities() : null,
          request.getModelIdentifier().trim());
      Llm.LLMCapabilities capabilities = capabilityResult.capabilities();

      // Credentials are checked against the provider type before anything is written. Absent
      // credentials are passed as null.
      Credentials.EndpointAuthentication credentials = request.hasCredentials() ? request.getCredentials() : null;
      ServiceError credentialError = EndpointAuthenticationUtil.validateForProvider(credentials, ProviderType2.fromWireName(providerType.name()));
      if (!credentialError.isOk()) {
        responseObserver.onError(credentialError.toGrpcStatus().asRuntimeException());
        return;
      }

      // Empty description, labels, version and monitoring endpoint are stored as null rather than
      // empty. Labels are copied into a new HashMap.
      LlmConfig llmConfig = new LlmConfig(
          llmId,
          request.getDisplayName().trim(),
          request.getDescription().isEmpty() ? null : request.getDescription(),
          providerType,
          endpointUrl,
          apiPath,
          request.getModelIdentifier().trim(),
          modalities,
          credentials,
          capabilities,
          request.hasDefaultSamplingParams() ? request.getDefaultSamplingParams() : null,
          request.hasMaxContextLength() ? request.getMaxContextLength() : null,
          request.hasClientConfig() ? request.getClientConfig() : null,
          request.getLabelsMap().isEmpty() ? null : new java.util.HashMap<>(request.getLabelsMap()),
          request.getVersion().isEmpty() ? null : request.getVersion(),
          request.getMonitoringEndpoint().isEmpty() ? null : request.getMonitoringEndpoint(),
          ownerId,
          auditInfo);

      Result2<Integer> result = LlmRepository.save(conn, llmConfig,
          ConflictMode.FAIL_ON_CONFLICT);
      if (result.isError()) {
        ServiceError error = result.getError();
        // Only ALREADY_EXISTS gets the detailed duplicate error, which runs its lookups on this
        // still-open connection. Every other store error maps straight to its own gRPC status.
        if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
          Logger.info("LLM creation failed: {}", error.getMessage());
          responseObserver.onError(buildConflictError(conn, authenticatedUser, error.getMessage(), llmId, idProvidedByUser,
              ownerId, providerType, endpointUrl, apiPath, request.getModelIdentifier().trim(), credentials));
        } else {
          // Some errors carry no message, so the log falls back to the error code.
          Logger.error("Failed to create LLM: {}", error.getMessage() == null ? error.getCode() : error.getMessage());
          responseObserver.onError(error.toGrpcStatus().asRuntimeException());
        }
        return;
      }

      Logger.info("Successfully created LLM with ID: {}", llmId);
      // The response is built from the config assembled here, not from the value the repository
      // returned.
      Llm.LLM proto = llmConfig.toProto();
      responseObserver.onNext(
          Llm.CreateLLMResponse.newBuilder()
              .setLlm(proto)
              .addAllStatuses(capabilityResult.statuses())
              .build());
      responseObserver.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error creating LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating LLM.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error creating LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating LLM.")
          .asRuntimeException());
    }
  }

  /**
   * Retrieves information about an LLM.
   *
   * <p>Required capabilities:
   * <ul>
   *   <li>Users with {@code Permission.READ_LLM_ANY} can view any LLM</li>
   *   <li>Users with {@code Permission.READ_LLM_OWN} can view owned LLMs</li>
   * </ul>
   *
   * <p>Status codes:
   * <ul>
   *   <li>INVALID_ARGUMENT: Invalid LLM ID format</li>
   *   <li>PERMISSION_DENIED: Lacks required permissions</li>
   *   <li>UNAUTHENTICATED: No valid authentication context</li>
   *   <li>NOT_FOUND: LLM doesn't exist</li>
   *   <li>INTERNAL: Unexpected server error</li>
   * </ul>
   *
   * @param request The get request
   * @param responseObserver The response observer
   */
  @Override
  public void getLLM(Llm.GetLLMRequest request, StreamObserver<Llm.LLM> responseObserver) {
    Logger.info("Getting LLM with ID: {}", IdGenerator.describe(request.getLlmId()));

    // Get authenticated user
    User authenticatedUser = AuthContextHolder.current.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Validate LLM ID format
    Result2<UUID> parsedLlmId = IdGenerator.parseId(request.getLlmId());
    if (parsedLlmId.isError()) {
      Logger.info("Invalid LLM ID format: {}", parsedLlmId.getError().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid LLM ID format")
          .asRuntimeException());
      return;
    }
    UUID llmId = parsedLlmId.getValue();

    try (Connection conn = services.getDataSource().getConnection()) {
      // Load LLM from repository
      Result2<Optional<LlmConfig>> result = LlmRepository.findById(conn, llmId);
      if (result.isError()) {
        Logger.error("Error loading LLM: {}", result.getError().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      // Check if LLM exists
      if (result.getValue().isEmpty()) {
        Logger.info("LLM not found: {}", llmId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("LLM not found")
            .asRuntimeException());
        return;
      }
      LlmConfig llmConfig = result.getValue().get();

      // Check authorization
      boolean isOwner = llmConfig.getOwnerId().equals(authenticatedUser.getId());
      boolean canReadAny = authenticatedUser.hasPermission(Permission.READ_LLM_ANY);
      boolean canReadOwn = authenticatedUser.hasPermission(Permission.READ_LLM_OWN);

      // Without READ_LLM_ANY, users can only access their own LLMs
      if (!isOwner && !canReadAny) {
        Logger.info("User lacks permission to view LLMs owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // If user owns the LLM, they need at least READ_LLM_OWN permission
      if (isOwner && !canReadAny && !canReadOwn) {
        Logger.info("User lacks necessary permissions for their own LLMs");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully retrieved LLM: {}", llmId);
      responseObserver.onNext(llmConfig.toProto());
      responseObserver.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  /**
   * Returns a list of LLM configurations.
   *
   * <p>Supports label filtering, provider type filtering, and owner filtering.
   *
   * <p>Required capabilities:
   * <ul>
   *   <li>Users with {@code Permission.LIST_LLM_ANY} can list all LLMs</li>
   *   <li>Users with {@code Permission.LIST_LLM_OWN} can list owned LLMs only</li>
   * </ul>
   *
   * <p>Status codes:
   * <ul>
   *   <li>INVALID_ARGUMENT: Invalid owner ID or provider type</li>
   *   <li>PERMISSION_DENIED: Lacks required permissions</li>
   *   <li>UNAUTHENTICATED: No valid authentication context</li>
   *   <li>INTERNAL: Unexpected server error</li>
   * </ul>
   *
   * @param request The list request
   * @param responseObserver The response observer
   */
  @Override
  public void listLLMs(Llm.ListLLMsRequest request,
      StreamObserver<Llm.ListLLMsResponse> responseObserver) {
    // Get authenticated user
    com.lanvivio.auth.User authenticatedUser = AuthContextHolder.current.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    Logger.info("Listing LLMs with label selectors: {}", request.getLabelSelectorsMap());

    // Check core permission requirement - users need either LIST_LLM_ANY or LIST_LLM_OWN
    boolean canListAny = authenticatedUser.hasPermission(Permission.LIST_LLM_ANY);
    boolean canListOwn = authenticatedUser.hasPermission(Permission.LIST_LLM_OWN);

    // The permission check runs before the owner filter is parsed, so a user with neither
    // permission gets PERMISSION_DENIED even for a malformed owner ID.
    if (!canListAny && !canListOwn) {
      Logger.info("User lacks necessary permissions to list LLMs");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // Validate and parse owner ID if provided
    UUID ownerId = null;
    if (request.hasOwnerId()) {
      Result2<UUID> parsedOwnerId = IdGenerator.parseId(request.getOwnerId());
      if (parsedOwnerId.isError()) {
        Logger.info("Invalid owner ID format: {}", parsedOwnerId.getError().getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid owner ID format")
            .asRuntimeException());
        return;
      }
      ownerId = parsedOwnerId.getValue();
    }

    // Determine effective owner ID based on permissions
    UUID effectiveOwnerId = null;
    // With LIST_LLM_ANY the optional owner filter passes through, and null means all owners. With
    // only LIST_LLM_OWN the results are always limited to the caller, and naming another owner is
    // rejected.
    if (canListAny) {
      // If user has LIST_LLM_ANY, they can list any LLMs
      effectiveOwnerId = ownerId; // Use provided owner ID filter if any
    } else if (canListOwn) {
      // Without LIST_LLM_ANY, they can only list their own
      if (ownerId != null && !ownerId.equals(authenticatedUser.getId())) {
        Logger.info("User lacks permission to list LLMs owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
      effectiveOwnerId = authenticatedUser.getId();
    }

    // Validate provider type if provided
    LlmProviderType providerType = null;
    if (request.hasProviderType()) {
      try {
        providerType = ProtoConverter.llmProviderFromProto(request.getProviderType());
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid provider type: {}", request.getProviderType());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid provider type")
            .asRuntimeException());
        return;
      }
    }

    try (Connection conn = services.getDataSource().getConnection()) {
      // Build query based on filters
      List<LlmConfig> llmConfigs;

      // Exactly one of four repository queries runs, chosen by which of owner and provider type is
      // set.
      if (effectiveOwnerId != null && providerType != null) {
        // Filter by both owner and provider type
        Result2<List<LlmConfig>> result =
            LlmRepository.listByOwnerAndProviderType(conn, effectiveOwnerId, providerType);
        if (result.isError()) {
          Logger.error("Error loading LLMs by owner and provider type: {}",
              result.getError().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        llmConfigs = result.getValue();
      } else if (effectiveOwnerId != null) {
        // Filter by owner only
        Result2<List<LlmConfig>> result =
            LlmRepository.listByOwner(conn, effectiveOwnerId);
        if (result.isError()) {
          Logger.error("Error loading LLMs by owner: {}",
              result.getError().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        llmConfigs = result.getValue();
      } else if (providerType != null) {
        // Filter by provider type only
        Result2<List<LlmConfig>> result =
            LlmRepository.listByProviderType(conn, providerType);
        if (result.isError()) {
          Logger.error("Error loading LLMs by provider type: {}",
              result.getError().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        llmConfigs = result.getValue();
      } else {
        // No filters, list all
        Result2<List<LlmConfig>> result = LlmRepository.listAll(conn);
        if (result.isError()) {
          Logger.error("Error loading all LLMs: {}",
              result.getError().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        llmConfigs = result.getValue();
      }

      // Apply label filtering if needed
      if (!request.getLabelSelectorsMap().isEmpty()) {
        llmConfigs = llmConfigs.stream()
            .filter(llm -> MapMatcher.matches(llm.getLabels(), request.getLabelSelectorsMap()))
            .toList();
      }

      // Convert to proto
      List<Llm.LLM> llmProtos = llmConfigs.stream()
          .map(LlmConfig::toProto)
          .toList();

      // Build response
      Llm.ListLLMsResponse response = Llm.ListLLMsResponse.newBuilder()
          .addAllLlms(llmProtos)
          .build();

      Logger.info("Successfully listed {} LLMs", llmProtos.size());
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error listing LLMs: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing LLMs: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  /**
   * Updates an LLM configuration.
   *
   * <p>Updates the LLM while preserving immutable fields (creation time, owner).
   *
   * <p>Updatable fields:
   * <ul>
   *   <li>Display name, description</li>
   *   <li>Labels and label update strategy</li>
   *   <li>Capabilities</li>
   *   <li>Credentials</li>
   *   <li>Provider-specific settings (endpoint_url, api_path, model_identifier, context_length)</li>
   *   <li>Monitoring endpoint</li>
   * </ul>
   *
   * <p>Required capabilities:
   * <ul>
   *   <li>Users with {@code Permission.UPDATE_LLM_ANY} can update any LLM</li>
   *   <li>Users with {@code Permission.UPDATE_LLM_OWN} can update owned LLMs</li>
   * </ul>
   *
   * <p>Status codes:
   * <ul>
   *   <li>INVALID_ARGUMENT: Invalid LLM ID format</li>
   *   <li>PERMISSION_DENIED: Lacks required permissions</li>
   *   <li>UNAUTHENTICATED: No valid authentication context</li>
   *   <li>NOT_FOUND: LLM doesn't exist</li>
   *   <li>INTERNAL: Unexpected server error</li>
   * </ul>
   *
   * @param request The update request
   * @param responseObserver The response observer
   */
  @Override
  public void updateLLM(Llm.UpdateLLMRequest request,
      StreamObserver<Llm.LLM> responseObserver) {
    Logger.info("Updating LLM with ID: {}", IdGenerator.describe(request.getLlmId()));

    // Get authenticated user
    com.lanvivio.auth.User authenticatedUser = AuthContextHolder.current.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Validate LLM ID format
    Result2<UUID> parsedLlmId = IdGenerator.parseId(request.getLlmId());
    if (parsedLlmId.isError()) {
      Logger.info("Invalid LLM ID format: {}", parsedLlmId.getError().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid LLM ID format")
          .asRuntimeException());
      return;
    }
    UUID llmId = parsedLlmId.getValue();

    try (Connection conn = services.getDataSource().getConnection()) {
      // Load existing LLM
      Result2<Optional<LlmConfig>> result = LlmRepository.findById(conn, llmId);
      if (result.isError()) {
        Logger.error("Error loading LLM: {}", result.getError().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      // Check if LLM exists
      if (result.getValue().isEmpty()) {
        Logger.info("LLM not found: {}", llmId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("LLM not found")
            .asRuntimeException());
        return;
      }
      LlmConfig existingLlm = result.getValue().get();

      // Check authorization
      boolean isOwner = existingLlm.getOwnerId().equals(authenticatedUser.getId());
      boolean canUpdateAny = authenticatedUser.hasPermission(Permission.UPDATE_LLM_ANY);
      boolean canUpdateOwn = authenticatedUser.hasPermission(Permission.UPDATE_LLM_OWN);

      // Without UPDATE_LLM_ANY, users can only access their own LLMs
      if (!isOwner && !canUpdateAny) {
        Logger.info("User lacks permission to update LLMs owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // If user owns the LLM, they need at least UPDATE_LLM_OWN permission
      if (isOwner && !canUpdateAny && !canUpdateOwn) {
        Logger.info("User lacks necessary permissions for their own LLMs");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // Update fields
      String displayName = request.hasDisplayName() ? request.getDisplayName()
          : existingLlm.getDisplayName();

      // For description, version and monitoring endpoint, a present empty string clears the value
      // to null.
      String description = request.hasDescription() ?
          (request.getDescription().isEmpty() ? null : request.getDescription())
          : existingLlm.getDescription();

      String endpointUrl = request.hasEndpointUrl() ?
          request.getEndpointUrl() : existingLlm.getEndpointUrl();
      String apiPath = request.hasApiPath() ?
          request.getApiPath() : existingLlm.getApiPath();
      String modelIdentifier = request.hasModelIdentifier() ?
          request.getModelIdentifier() : existingLlm.getModelIdentifier();
      // An empty modality list keeps the stored modalities, so modalities cannot be cleared
      // through update. Any invalid entry rejects the request.
      List<MediaType2> supportedModalities = existingLlm.getSupportedModalities();
      if (!request.getSupportedModalitiesList().isEmpty()) {
        List<MediaType2> next = new ArrayList<>();
        for (Common.Modality modality : request.getSupportedModalitiesList()) {
          try {
            next.add(ProtoConverter.modalityKindFromProto(modality));
          } catch (IllegalArgumentException e) {
            Logger.info("Invalid modality: {}", modality);
            responseObserver.onError(Status.INVALID_ARGUMENT
                .withDescription("Invalid modality: " + modality)
                .asRuntimeException());
            return;
          }
        }
        supportedModalities = next;
      }
      // Credentials, new or kept, are validated against the stored provider type, since provider
      // type cannot change through update.
      Credentials.EndpointAuthentication credentials = request.hasCredentials()
          ? request.getCredentials()
          : existingLlm.getCredentials();
      ServiceError credentialError = EndpointAuthenticationUtil.validateForProvider(
          credentials, ProviderType2.fromWireName(existingLlm.getProviderType().name()));
      if (!credentialError.isOk()) {
        responseObserver.onError(credentialError.toGrpcStatus().asRuntimeException());
        return;
      }

      // Only a newly supplied endpoint_url is normalized; a stored value is reused as it is.
      if (request.hasEndpointUrl()) {
        Result2<EndpointResolver.EndpointResult> resolved =
            EndpointResolver.parseEndpointUrl(endpointUrl);
        if (resolved.isError()) {
          Logger.info("Invalid LLM endpoint_url: {}", resolved.getError().getMessage());
          responseObserver.onError(resolved.getError().toGrpcStatus().asRuntimeException());
          return;
        }
        endpointUrl = resolved.getValue().value();
      }
      // Only a newly supplied api_path is resolved, using the stored provider type.
      if (request.hasApiPath()) {
        Result2<EndpointResolver.EndpointResult> resolved =
            EndpointResolver.llmApiPath(existingLlm.getProviderType(), apiPath);
        if (resolved.isError()) {
          Logger.info("Invalid LLM api_path: {}", resolved.getError().getMessage());
          responseObserver.onError(resolved.getError().toGrpcStatus().asRuntimeException());
          return;
        }
        apiPath = resolved.getValue().value();
      }
      String version = request.hasVersion() ?
          (request.getVersion().isEmpty() ? null : request.getVersion()) : existingLlm.getVersion();
      String monitoringEndpoint = request.hasMonitoringEndpoint() ?
          (request.getMonitoringEndpoint().isEmpty() ? null : request.getMonitoringEndpoint())
          : existingLlm.getMonitoringEndpoint();
      Llm.LLMCapabilities capabilities = request.hasCapabilities() ? request.getCapabilities() : existingLlm.getCapabilities();
      Llm.LLMSamplingParams defaultSamplingParams = request.hasDefaultSamplingParams()
          ? request.getDefaultSamplingParams()
          : existingLlm.getDefaultSamplingParams();
      Integer maxContextLength = request.hasMaxContextLength() ? Integer.valueOf(request.getMaxContextLength()) : existingLlm.getMaxContextLength();
      Struct clientConfig = request.hasClientConfig() ? request.getClientConfig() : existingLlm.getClientConfig();

      // Handle label updates
      Map<String, String> labels = null;
      // Replace and merge are cases of one oneof, so at most one is set. Replace with an empty map
      // clears all labels. Merge lets request keys win: stored {a=1, b=2} merged with {b=3, c=4}
      // gives {a=1, b=3, c=4}.
      boolean hasReplaceLabels = request.getLabelUpdateStrategyCase() == Llm.UpdateLLMRequest.LabelUpdateStrategyCase.REPLACE_LABELS;
      boolean hasMergeLabels = request.getLabelUpdateStrategyCase() == Llm.UpdateLLMRequest.LabelUpdateStrategyCase.MERGE_LABELS;
      if (hasReplaceLabels) {
        // Replace all labels
        labels = new java.util.HashMap<>(request.getReplaceLabels().getLabelsMap());
      } else if (hasMergeLabels) {
        // Merge with existing labels
        labels = new java.util.HashMap<>(
            existingLlm.getLabels() != null ? existingLlm.getLabels() : new java.util.HashMap<>()
        );
        labels.putAll(request.getMergeLabels().getLabelsMap());
      } else {
        // Keep existing labels
        labels = existingLlm.getLabels();
      }

      // Create updated audit info
      Instant now = Instant.now();
      // Creation time and creator are carried over; only the update time and updater change.
      AuditInfo updatedAudit = new AuditInfo(
          existingLlm.getAudit().getCreatedAt(),
          now,
          existingLlm.getAudit().getCreatedById(),
          authenticatedUser.getId()
      );

      // Create a new domain object with updated values
      LlmConfig updatedLlm = new LlmConfig(
          existingLlm.getId(),  // ID is immutable
          displayName,
          description,
          existingLlm.getProviderType(),  // Provider type is immutable
          endpointUrl,
          apiPath,
          modelIdentifier,
          supportedModalities,
          credentials,
          capabilities,
          defaultSamplingParams,
          maxContextLength,
          clientConfig,
          labels,
          version,
          monitoringEndpoint,
          existingLlm.getOwnerId(),  // Owner ID is immutable
          updatedAudit
      );

      // Update in repository
      Result2<Integer> updateResult = LlmRepository.upsert(conn, updatedLlm);
      if (updateResult.isError()) {
        ServiceError error = updateResult.getError();
        // ALREADY_EXISTS is logged at info, other failures at error. Both are forwarded with their
        // own status rather than INTERNAL.
        if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
          Logger.info("Failed to update LLM {}: {}", llmId,
              error.getMessage() == null ? error.getCode() : error.getMessage());
        } else {
          Logger.error("Failed to update LLM {}: {}", llmId,
              error.getMessage() == null ? error.getCode() : error.getMessage());
        }
        responseObserver.onError(error.toGrpcStatus().asRuntimeException());
        return;
      }

      // The cache entry for this LLM is dropped only after the store accepted the change; a failed
      // update leaves it in place.
      llmCache.forget(llmId);
      Logger.info("Successfully updated LLM: {}", llmId);

      // Return updated LLM
      responseObserver.onNext(updatedLlm.toProto());
      responseObserver.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error updating LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating LLM.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating LLM.")
          .asRuntimeException());
    }
  }

  /**
   * Deletes an LLM configuration.
   *
   * <p>Removes the LLM configuration from storage.
   *
   * <p>Required capabilities:
   * <ul>
   *   <li>Users with {@code Permission.DELETE_LLM_ANY} can delete any LLM</li>
   *   <li>Users with {@code Permission.DELETE_LLM_OWN} can delete owned LLMs</li>
   * </ul>
   *
   * <p>Status codes:
   * <ul>
   *   <li>INVALID_ARGUMENT: Invalid LLM ID format</li>
   *   <li>PERMISSION_DENIED: Lacks required permissions</li>
   *   <li>UNAUTHENTICATED: No valid authentication context</li>
   *   <li>NOT_FOUND: LLM doesn't exist</li>
   *   <li>INTERNAL: Unexpected server error</li>
   * </ul>
   *
   * @param request The delete request
   * @param responseObserver The response observer
   */
  @Override
  public void deleteLLM(Llm.DeleteLLMRequest request,
      StreamObserver<Empty> responseObserver) {
    Logger.info("Deleting LLM with ID: {}", IdGenerator.describe(request.getLlmId()));

    // Get authenticated user
    com.lanvivio.auth.User authenticatedUser = AuthContextHolder.current.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Validate LLM ID format
    Result2<UUID> parsedLlmId = IdGenerator.parseId(request.getLlmId());
    if (parsedLlmId.isError()) {
      Logger.info("Invalid LLM ID format: {}", parsedLlmId.getError().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid LLM ID format")
          .asRuntimeException());
      return;
    }
    UUID llmId = parsedLlmId.getValue();

    try (Connection conn = services.getDataSource().getConnection()) {
      // Load existing LLM
      Result2<Optional<LlmConfig>> result = LlmRepository.findById(conn, llmId);
      if (result.isError()) {
        Logger.error("Error loading LLM: {}", result.getError().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      // Check if LLM exists
      if (result.getValue().isEmpty()) {
        Logger.info("LLM not found: {}", llmId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("LLM not found")
            .asRuntimeException());
        return;
      }
      LlmConfig existingLlm = result.getValue().get();

      // Check authorization
      boolean isOwner = existingLlm.getOwnerId().equals(authenticatedUser.getId());
      boolean canDeleteAny = authenticatedUser.hasPermission(Permission.DELETE_LLM_ANY);
      boolean canDeleteOwn = authenticatedUser.hasPermission(Permission.DELETE_LLM_OWN);

      // Without DELETE_LLM_ANY, users can only delete their own LLMs
      if (!isOwner && !canDeleteAny) {
        Logger.info("User lacks permission to delete LLMs owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // If user owns the LLM, they need at least DELETE_LLM_OWN permission
      if (isOwner && !canDeleteAny && !canDeleteOwn) {
        Logger.info("User lacks necessary permissions for their own LLMs");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // Delete from repository
      Result2<Integer> deleteResult = LlmRepository.deleteById(conn, llmId);
      if (deleteResult.isError()) {
        Logger.error("Failed to delete LLM: {}", deleteResult.getError().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while deleting LLM.")
            .asRuntimeException());
        return;
      }
      // A row can vanish between the lookup and the delete, so zero rows deleted is reported as
      // NOT_FOUND.
      if (deleteResult.getValue() == 0) {
        Logger.info("LLM not found during deletion: {}", llmId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("LLM not found")
            .asRuntimeException());
        return;
      }

      // The cache entry is dropped only after a row was actually deleted.
      llmCache.forget(llmId);
      Logger.info("Successfully deleted LLM: {}", llmId);
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error deleting LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting LLM.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting LLM: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting LLM.")
          .asRuntimeException());
    }
  }
  /**
   * Builds a duplicate-resource error for a failed LLM create. The ID of a conflicting LLM is
   * included only when it is found and the user may read it.
   */
  private RuntimeException buildConflictError(
      Connection conn,
      User user,
      @Nullable String message,
      UUID requestedId,
      boolean idProvidedByUser,
      UUID ownerId,
      LlmProviderType providerType,
      String endpointUrl,
      String apiPath,
      String modelIdentifier,
      Credentials.@Nullable EndpointAuthentication credentials) {
    // When idProvidedByUser is set and a row with requestedId already exists, the clash is on the
    // ID itself, so the error carries no conflicting ID. A failed lookup by ID is reported the
    // same way.
    if (idProvidedByUser) {
      Result2<Optional<LlmConfig>> byId = LlmRepository.findById(conn, requestedId);
      if (byId.isError()) {
        Logger.error("Failed to verify ID-collision path for LLM duplicate create: {}",
            byId.getError().getMessage());
        return DuplicateResourceErrors.duplicateResourceError(message, "lanvivio.llm", null);
      }
      if (byId.getValue().isPresent()) {
        return DuplicateResourceErrors.duplicateResourceError(message, "lanvivio.llm", null);
      }
    }
    @Nullable String conflictingIdStr = null;
    // Otherwise look for an existing LLM with the same owner, provider type, endpoint URL, API
    // path, model identifier and credentials. createLLM passes the same resolved and trimmed
    // values it tried to save.
    Result2<Optional<LlmRepository.LlmIdentity>> identity = LlmRepository.findIdentity(conn, ownerId,
        providerType, endpointUrl, apiPath, modelIdentifier, credentials);
    // A failed identity lookup still yields the duplicate error, only without an ID.
    if (identity.isError()) {
      // A failed lookup still reports the conflict, just without an ID.
      Logger.error("Failed to look up conflicting LLM for duplicate create: {}",
          identity.getError().getMessage());
    } else if (identity.getValue().isPresent()) {
      LlmRepository.LlmIdentity row = identity.getValue().get();
      // The conflicting ID is revealed only to a user who could read that LLM through getLLM.
      // Otherwise the error still reports the duplicate but leaves the ID out.
      if (canReadLlm(user, row.ownerId())) {
        conflictingIdStr = row.llmId().toString();
      }
    }
    return DuplicateResourceErrors.duplicateResourceError(message, "lanvivio.llm", conflictingIdStr);
  }

  /**
   * Returns whether the user could read an LLM owned by the given owner, mirroring the read check in
   * {@link #getLLM}.
   */
  private static boolean canReadLlm(User user, UUID ownerId) {
    if (user.hasPermission(Permission.READ_LLM_ANY)) {
      return true;
    }
    // Without READ_LLM_ANY, READ_LLM_OWN counts only for LLMs the user owns.
    return user.hasPermission(Permission.READ_LLM_OWN) && ownerId.equals(user.getId());
  }

  /**
   * Holder for service dependencies.
   */
  public record ServiceHolder(
      com.zaxxer.hikari.HikariDataSource dataSource,
      UnsupportedDimensionCache cache) {
    /**
     * Returns the same data source as the record's dataSource() accessor. Each service method
     * takes its own connection from it per call.
     */
    public com.zaxxer.hikari.HikariDataSource getDataSource() {
      return dataSource;
    }
  }
}
