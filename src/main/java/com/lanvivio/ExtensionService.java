/*
 * Serves the gRPC calls that create, fetch, list, download and delete stored processor extensions.
 * Each handler first reads the caller from AuthContextHolder and answers UNAUTHENTICATED when no
 * caller is set. It then parses ids through IdGenerator or UuidParser and checks a pair of ANY/OWN
 * permissions against the caller and the extension's owner. Next it borrows a pooled connection
 * from the shared data source, makes one or two ExtensionRepository calls, and maps error results
 * and thrown exceptions to gRPC statuses. A rejection calls onError and returns at once, while a
 * success sends one message and then calls onCompleted.
 */
package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.convert.PageTokens;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.grpc.UuidParser;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.ExtensionRecord;
import com.lanvivio.store.ExtensionRepository;
import com.lanvivio.store.ExtensionStatus;
import com.lanvivio.store.ProcessorKind;
import com.lanvivio.store.ConflictMode;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.ExtensionOuterClass;
import lanvivio.v1.ExtensionServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.UUID;

import org.tinylog.Logger;

/**
 * gRPC service implementation for processor extensions.
 * 
 * <p>
 * This service handles the management of processor extensions, including
 * creation, retrieval, listing, download, and deletion operations.
 */
public class ExtensionService extends ExtensionServiceGrpc.ExtensionServiceImplBase {

    /**
     * Wraps the Hikari pool that every handler draws from; each handler opens its connection
     * inside try-with-resources, so the connection goes back to the pool when the handler leaves
     * its try block.
     */
    public record DataSourceHolder(HikariDataSource dataSource) {}

    /**
     * Only read after construction, so concurrent gRPC calls share this one pool.
     */
    private final DataSourceHolder holder;

    /**
     * Constructs a new ExtensionService with the given dependencies.
     *
     * @param holder holder of the data source used for database access
     */
    public ExtensionService(DataSourceHolder holder) {
        // No null check is made here: a null holder only shows up when a handler reaches its
        // database step, where the resulting NullPointerException falls into the generic catch and
        // is reported as INTERNAL.
        this.holder = holder;
    }
    
    /**
     * Checks run in a fixed order: the caller must be present, the owner is resolved and
     * authorised, the caller needs a create permission, display name and filename must not be
     * blank, content must not be empty, the type must be known, and the id is resolved; only then
     * is a connection opened. Because of this order, a malformed owner id yields INVALID_ARGUMENT
     * even for a caller with no create permission.
     */
    @Override
    public void createExtension(ExtensionOuterClass.CreateExtensionRequest request,
            StreamObserver<ExtensionOuterClass.Extension> responseObserver) {
        Logger.info("Creating extension: {}", request.getDisplayName());
        
        // Get authenticated user from context
        User authenticatedUser = AuthContextHolder.current.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }

        // Determine owner ID (use authenticated user's ID if not specified in request)
        java.util.UUID ownerId;
        // This is proto field presence, so an owner_id that is set counts as given even if its
        // contents then fail to parse.
        boolean hasOwnerId = request.hasOwnerId();

        // Check if user has permission to create extensions for other users
        boolean hasCreateExtensionAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_EXTENSION_ANY);
        boolean hasCreateExtensionOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_EXTENSION_OWN);

        if (hasOwnerId) {
            // If another user's ID is specified as owner, user needs CREATE_EXTENSION_ANY permission
            var ownerIdResult = IdGenerator.parseId(request.getOwnerId());
            if (ownerIdResult.isError()) {
                Logger.info("Invalid owner ID format: {}", ownerIdResult.getError().getMessage());
                responseObserver.onError(Status.INVALID_ARGUMENT
                        .withDescription("Invalid owner ID format")
                        .asRuntimeException());
                return;
            }
            ownerId = ownerIdResult.getValue();

            // Example: caller A names owner B and holds only CREATE_EXTENSION_OWN, so this check
            // denies the call. If A names itself, the call passes here and still needs OWN or ANY
            // in the check that follows.
            if (!ownerId.equals(authenticatedUser.getId()) && !hasCreateExtensionAnyPermission) {
                Logger.info("User lacks permission to create extensions for other users");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }
        } else {
            // With no owner given, the caller owns the new extension, so OWN permission is enough.
            ownerId = authenticatedUser.getId();
        }

        // Check create permissions
        if (!hasCreateExtensionAnyPermission && !hasCreateExtensionOwnPermission) {
            Logger.info("User lacks necessary permissions to create extensions");
            responseObserver.onError(Status.PERMISSION_DENIED
                    .withDescription("Permission denied")
                    .asRuntimeException());
            return;
        }
        
        // Validate required fields
        if (Strings.isNullOrEmpty(request.getDisplayName().trim())) {
            Logger.info("Display name is required");
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Display name is required")
                    .asRuntimeException());
            return;
        }
        
        // Same rule as the display name: a filename made only of spaces is rejected, and the
        // trimmed form is what gets stored and later returned on download.
        if (Strings.isNullOrEmpty(request.getFilename().trim())) {
            Logger.info("Filename is required");
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Filename is required")
                    .asRuntimeException());
            return;
        }
        
        // A zero-byte upload is refused, so a stored record's content length and hash always come
        // from at least one byte.
        if (request.getPluginContent().isEmpty()) {
            Logger.info("Plugin content is required");
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Plugin content is required")
                    .asRuntimeException());
            return;
        }
        
        // Convert extension type from wire name to enum
        ProcessorKind processorKind;
        try {
            // Only IllegalArgumentException from the conversion is mapped to INVALID_ARGUMENT; the
            // wire name is passed exactly as received, without trimming.
            processorKind = ProcessorKind.fromWireName(request.getExtensionType());
        } catch (IllegalArgumentException e) {
            Logger.info("Invalid extension type: {}", request.getExtensionType());
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Invalid extension type")
                    .asRuntimeException());
            return;
        }
        
        // Set default media type if not provided
        String mediaType = Strings.isNullOrEmpty(request.getMediaType()) ? 
                "application/java-archive" : request.getMediaType();

        // Resolve an extension id (supports an optional client-provided one)
        var idResolution = UuidParser.parseUuidOrFail(request.hasExtensionId() ? request.getExtensionId() : null, responseObserver, "extension_id");
        // The parser is given responseObserver, so this branch only returns and sends no second
        // error. When the request has no extension_id, null is passed in and parsed.generated()
        // comes back true.
        if (idResolution.isError()) {
            return;
        }
        var parsed = idResolution.getValue();
        // parsed.generated() tells a server-made id from a client one and picks the conflict mode
        // below: client ids save with FAIL_ON_CONFLICT, generated ids save with UPSERT.
        UUID extensionId = parsed.uuid();
        // A client-specified ID must not overwrite an existing extension
        ConflictMode saveMode = !parsed.generated() ? ConflictMode.FAIL_ON_CONFLICT : ConflictMode.UPSERT;

        // Get database connection
        try (Connection conn = holder.dataSource().getConnection()) {
            // Calculate murmur3 hash of plugin content
            byte[] pluginContentBytes = request.getPluginContent().toByteArray();
            // Guava's HashCode.toString gives the lowercase hex of the 4 hash bytes, so fileHash
            // is 8 hex characters. It is computed over the same array that is stored and whose
            // length becomes fileSize, so download returns matching values.
            String fileHash = Hashing.murmur3_32().hashBytes(pluginContentBytes).toString();
            
            // Create audit info for the new extension
            Instant now = Instant.now();
            // One Instant fills both time slots, so they start equal. The audit user is the
            // authenticated caller, not ownerId, so the two differ when an ANY-permission caller
            // creates for someone else.
            AuditInfo auditInfo = new AuditInfo(now, now, authenticatedUser.getId(), authenticatedUser.getId());
            
            // Create extension record
            var extensionRecord = new ExtensionRecord(
                    extensionId,
                    request.getDisplayName().trim(),
                    request.getDescription().isEmpty() ? null : request.getDescription(),
                    processorKind,
                    request.getFilename().trim(),
                    mediaType,
                    pluginContentBytes.length,
                    fileHash,
                    pluginContentBytes,
                    ExtensionStatus.ACTIVE,
                    ownerId,
                    auditInfo
            );
            
            // The repository reports failures as a result rather than by throwing, and on success
            // returns a count of affected rows.
            var saveResult = ExtensionRepository.save(conn, extensionRecord, saveMode);
            if (saveResult.isError()) {
                var error = saveResult.getError();
                // Only the ALREADY_EXISTS code passes the repository's own message to the client;
                // any other error code becomes INTERNAL with fixed text, and the detail goes only
                // to the log.
                if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
                    Logger.info("Extension with same owner, type, and name already exists: {}", error.getMessage());
                    responseObserver.onError(Status.ALREADY_EXISTS
                            .withDescription(error.getMessage())
                            .asRuntimeException());
                } else {
                    Logger.error("Failed to save extension: {}", error.getMessage());
                    responseObserver.onError(Status.INTERNAL
                            .withDescription("Unexpected error while creating extension.")
                            .asRuntimeException());
                }
                return;
            }
            var affectedRows = saveResult.getValue();
            
            // Under FAIL_ON_CONFLICT, zero rows means the client-chosen id is taken. Under UPSERT,
            // zero rows is not checked and the call still reports success.
            if (affectedRows == 0 && saveMode == ConflictMode.FAIL_ON_CONFLICT) {
                Logger.info("Extension ID already exists: {}", extensionId);
                responseObserver.onError(Status.ALREADY_EXISTS
                        .withDescription("Extension with the specified ID already exists")
                        .asRuntimeException());
                return;
            }
            
            Logger.info("Successfully created extension with ID: {}", extensionId);
            // The reply is built from the in-memory record rather than reread from the database.
            responseObserver.onNext(extensionRecord.toProto());
            responseObserver.onCompleted();
            
        } catch (SQLException e) {
            // Reached when the connection cannot be opened or closed, or when a repository call
            // throws SQLException; the client sees only generic text.
            Logger.error(e, "Database error creating extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while creating extension.")
                    .asRuntimeException());
        } catch (Exception e) {
            // Catches any other failure inside the try, such as one from hashing or proto
            // conversion, with the same client-facing text.
            Logger.error(e, "Unexpected error creating extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while creating extension.")
                    .asRuntimeException());
        }
    }
    
    /**
     * The extension is loaded before permissions are checked, so an unknown id yields NOT_FOUND
     * whatever read permissions the caller holds.
     */
    @Override
    public void getExtension(ExtensionOuterClass.GetExtensionRequest request,
            StreamObserver<ExtensionOuterClass.Extension> responseObserver) {
        // The raw proto id is formatted for the log before authentication and before it is parsed.
        Logger.info("Getting extension with ID: {}", IdGenerator.format(request.getExtensionId()));
        
        // Get authenticated user from context
        User authenticatedUser = AuthContextHolder.current.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }
        
        // Parse extension ID from proto ID
        var extensionIdResult = IdGenerator.parseId(request.getExtensionId());
        if (extensionIdResult.isError()) {
            Logger.info("Invalid extension ID format: {}", extensionIdResult.getError().getMessage());
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Invalid extension ID format")
                    .asRuntimeException());
            return;
        }
        java.util.UUID extensionId = extensionIdResult.getValue();
        
        // Get database connection and find extension
        try (Connection conn = holder.dataSource().getConnection()) {
            var extensionResult = ExtensionRepository.findById(conn, extensionId);
            // A repository error is distinct from "not found": the former becomes INTERNAL, and an
            // empty Optional becomes NOT_FOUND below.
            if (extensionResult.isError()) {
                Logger.error("Error loading extension: {}", extensionResult.getError().getMessage());
                responseObserver.onError(Status.INTERNAL
                        .withDescription("Unexpected error while processing request.")
                        .asRuntimeException());
                return;
            }
            var extensionOpt = extensionResult.getValue();
            
            // Check if extension exists
            if (extensionOpt.isEmpty()) {
                Logger.info("Extension not found: {}", extensionId);
                responseObserver.onError(Status.NOT_FOUND
                        .withDescription("Extension not found")
                        .asRuntimeException());
                return;
            }
            
            ExtensionRecord extension = extensionOpt.get();

            // Check permissions
            boolean isOwner = extension.getOwnerId().equals(authenticatedUser.getId());
            boolean hasReadAnyPermission = authenticatedUser.hasPermission(Permission.READ_EXTENSION_ANY);
            boolean hasReadOwnPermission = authenticatedUser.hasPermission(Permission.READ_EXTENSION_OWN);

            // A non-owner needs READ_EXTENSION_ANY; holding only READ_EXTENSION_OWN is not enough
            // for another user's extension.
            if (!isOwner && !hasReadAnyPermission) {
                Logger.info("User lacks permission to view extensions owned by others");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }

            // Only owners get here without ANY, and they need at least OWN. Example: the owner
            // holding only READ_EXTENSION_OWN passes, while the owner holding neither permission
            // is denied.
            if (isOwner && !hasReadAnyPermission && !hasReadOwnPermission) {
                Logger.info("User lacks necessary permissions for their own extensions");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }
            
            Logger.info("Successfully retrieved extension: {}", extensionId);
            responseObserver.onNext(extension.toProto());
            responseObserver.onCompleted();
            
        } catch (SQLException e) {
            Logger.error(e, "Database error retrieving extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while processing request.")
                    .asRuntimeException());
        } catch (Exception e) {
            Logger.error(e, "Unexpected error retrieving extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while processing request.")
                    .asRuntimeException());
        }
    }
    
    /**
     * Lists extensions based on the provided parameters.
     * 
     * @param request the request containing filters for listing extensions
     * @param responseObserver the response observer to send the response to
     */
    @Override
    public void listExtensions(ExtensionOuterClass.ListExtensionsRequest request,
            StreamObserver<ExtensionOuterClass.ListExtensionsResponse> responseObserver) {
        // Get authenticated user from context
        User authenticatedUser = AuthContextHolder.current.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }

        // Logged only after authentication, so anonymous calls leave no filter in the log.
        Logger.info("Listing extensions with name filter: {}", request.getNameFilter());

        // Check permissions
        boolean hasListExtensionAnyPermission = authenticatedUser.hasPermission(Permission.LIST_EXTENSION_ANY);
        boolean hasListExtensionOwnPermission = authenticatedUser.hasPermission(Permission.LIST_EXTENSION_OWN);

        // The caller needs at least one list permission; the branch below relies on this, so
        // targetOwnerId is always chosen by one of its two arms.
        if (!hasListExtensionAnyPermission && !hasListExtensionOwnPermission) {
            Logger.info("User lacks necessary permissions to list extensions");
            responseObserver.onError(Status.PERMISSION_DENIED
                    .withDescription("Permission denied")
                    .asRuntimeException());
            return;
        }

        // Determine owner filtering based on permissions
        java.util.UUID owner;
        // A malformed owner filter is rejected even for callers whose filter would be replaced by
        // their own id.
        if (request.hasOwnerId()) {
            var ownerIdResult = IdGenerator.parseId(request.getOwnerId());
            if (ownerIdResult.isError()) {
                Logger.info("Invalid owner ID format: {}", ownerIdResult.getError().getMessage());
                responseObserver.onError(Status.INVALID_ARGUMENT
                        .withDescription("Invalid owner ID format")
                        .asRuntimeException());
                return;
            }
            owner = ownerIdResult.getValue();
        } else {
            owner = null;
        }

        // A null targetOwnerId means no owner filter. With ANY, the requested owner passes
        // through, so an absent owner lists everyone's extensions. With only OWN, the result is
        // always the caller's id.
        java.util.UUID targetOwnerId = null;
        if (hasListExtensionAnyPermission) {
            // User can list extensions for any owner
            // If owner filter is specified, use it; otherwise show all
            targetOwnerId = owner;
        } else if (hasListExtensionOwnPermission) {
            // User can only list their own extensions
            if (owner != null && !owner.equals(authenticatedUser.getId())) {
                // With only OWN permission, naming another owner is denied rather than silently
                // narrowed to the caller's own extensions.
                Logger.info("User lacks permission to list extensions owned by others");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }
            targetOwnerId = authenticatedUser.getId();
        }

        // Get database connection and query extensions
        try (Connection conn = holder.dataSource().getConnection()) {
            // Decode pagination token
            int offset = 0;
            if (request.hasNextToken()) {
                // A token that cannot be decoded restarts from offset 0 instead of failing the
                // request.
                offset = parsePageToken(request.getNextToken());
            }

            // Set limit
            int limit = request.getMaxResults() > 0 ? request.getMaxResults() : 50;

            // Normalize name filter
            String normalizedFilter = null;
            if (!Strings.isNullOrEmpty(request.getNameFilter())) {
                // The filter is normalised only when non-empty; otherwise null is passed, meaning
                // no name filter.
                normalizedFilter = NameFilters.normalize(request.getNameFilter());
            }

            // The sort column is fixed to created_at and the boolean argument is always false, so
            // every page uses the same order and an offset points to the same position between
            // calls.
            var pageResult = ExtensionRepository.searchPage(
                    conn,
                    targetOwnerId,
                    normalizedFilter,
                    "created_at",
                    false,
                    offset,
                    limit
            );
            if (pageResult.isError()) {
                Logger.error("Error querying extensions: {}", pageResult.getError().getMessage());
                responseObserver.onError(Status.INTERNAL
                        .withDescription("Unexpected error while processing request.")
                        .asRuntimeException());
                return;
            }

            var page = pageResult.getValue();
            
            // The total count comes from the repository page and can exceed the number of items in
            // this reply.
            Logger.info("Successfully listed {} extensions (total: {})", page.getExtensions().size(), page.getTotalCount());
            
            // Build response
            ExtensionOuterClass.ListExtensionsResponse.Builder responseBuilder = ExtensionOuterClass.ListExtensionsResponse.newBuilder();
            // Records are converted in the order the repository returned them.
            for (var extension : page.getExtensions()) {
                responseBuilder.addExtensions(extension.toProto());
            }

            // The token is set only when the page reports more rows, so a missing next_token tells
            // the client it has the last page.
            if (page.hasMore(offset, limit)) {
                responseBuilder.setNextToken(PageTokens.encodeOffset(page.nextOffset(offset, limit)));
            }

            responseObserver.onNext(responseBuilder.build());
            responseObserver.onCompleted();
            
        } catch (SQLException e) {
            Logger.error(e, "Database error listing extensions: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while processing request.")
                    .asRuntimeException());
        } catch (Exception e) {
            Logger.error(e, "Unexpected error listing extensions: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while processing request.")
                    .asRuntimeException());
        }
    }
    
    /**
     * Uses the same load-then-authorise pattern as getExtension, with the download permission
     * pair; the owner needs ANY or OWN, and anyone else needs ANY.
     */
    @Override
    public void downloadExtension(ExtensionOuterClass.DownloadExtensionRequest request,
            StreamObserver<ExtensionOuterClass.DownloadExtensionResponse> responseObserver) {
        // The id is logged in formatted form before it is checked, so invalid ids also appear in
        // the log.
        Logger.info("Downloading extension with ID: {}", IdGenerator.format(request.getExtensionId()));
        
        // Get authenticated user from context
        User authenticatedUser = AuthContextHolder.current.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }
        
        // Parse extension ID from proto ID
        var extensionIdResult = IdGenerator.parseId(request.getExtensionId());
        if (extensionIdResult.isError()) {
            Logger.info("Invalid extension ID format: {}", extensionIdResult.getError().getMessage());
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Invalid extension ID format")
                    .asRuntimeException());
            return;
        }
        java.util.UUID extensionId = extensionIdResult.getValue();
        
        // Get database connection and find extension
        try (Connection conn = holder.dataSource().getConnection()) {
            var extensionResult = ExtensionRepository.findById(conn, extensionId);
            if (extensionResult.isError()) {
                Logger.error("Error loading extension: {}", extensionResult.getError().getMessage());
                responseObserver.onError(Status.INTERNAL
                        .withDescription("Unexpected error while processing request.")
                        .asRuntimeException());
                return;
            }
            var extensionOpt = extensionResult.getValue();
            
            // Check if extension exists
            if (extensionOpt.isEmpty()) {
                Logger.info("Extension not found: {}", extensionId);
                responseObserver.onError(Status.NOT_FOUND
                        .withDescription("Extension not found")
                        .asRuntimeException());
                return;
            }
            
            ExtensionRecord extension = extensionOpt.get();

            // Check permissions
            boolean isOwner = extension.getOwnerId().equals(authenticatedUser.getId());
            boolean hasDownloadAnyPermission = authenticatedUser.hasPermission(Permission.DOWNLOAD_EXTENSION_ANY);
            boolean hasDownloadOwnPermission = authenticatedUser.hasPermission(Permission.DOWNLOAD_EXTENSION_OWN);

            // Non-owners are stopped here unless they hold DOWNLOAD_EXTENSION_ANY.
            if (!isOwner && !hasDownloadAnyPermission) {
                Logger.info("User lacks permission to download extensions owned by others");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }

            // Owners without either download permission are denied even though they could pass a
            // read check.
            if (isOwner && !hasDownloadAnyPermission && !hasDownloadOwnPermission) {
                Logger.info("User lacks necessary permissions to download their own extensions");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }
            
            // The filename in the log is the trimmed name stored at creation.
            Logger.info("Successfully downloading extension: {} ({})", extensionId, extension.getFilename());
            
            // Build response with plugin content
            ExtensionOuterClass.DownloadExtensionResponse response = ExtensionOuterClass.DownloadExtensionResponse.newBuilder()
                    .setFilename(extension.getFilename())
                    .setMediaType(extension.getMediaType())
                    .setFileSize(extension.getFileSize())
                    .setFileHash(extension.getFileHash())
                    .setPluginContent(ByteString.copyFrom(extension.getContent()))
                    .build();
            
            // Size and hash are sent as stored at creation and not recomputed; ByteString.copyFrom
            // copies the content bytes into the message.
            responseObserver.onNext(response);
            responseObserver.onCompleted();
            
        } catch (SQLException e) {
            Logger.error(e, "Database error downloading extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while processing request.")
                    .asRuntimeException());
        } catch (Exception e) {
            Logger.error(e, "Unexpected error downloading extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while processing request.")
                    .asRuntimeException());
        }
    }
    
    /**
     * Deletion runs in two repository steps on one connection: findById loads the row for the
     * ownership check, then deleteById removes it.
     */
    @Override
    public void deleteExtension(ExtensionOuterClass.DeleteExtensionRequest request, StreamObserver<Empty> responseObserver) {
        // The raw proto id is formatted for the log before authentication and parsing.
        Logger.info("Deleting extension with ID: {}", IdGenerator.format(request.getExtensionId()));
        
        // Get authenticated user from context
        User authenticatedUser = AuthContextHolder.current.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }
        
        // Parse extension ID from proto ID
        var extensionIdResult = IdGenerator.parseId(request.getExtensionId());
        if (extensionIdResult.isError()) {
            Logger.info("Invalid extension ID format: {}", extensionIdResult.getError().getMessage());
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Invalid extension ID format")
                    .asRuntimeException());
            return;
        }
        java.util.UUID extensionId = extensionIdResult.getValue();
        
        // Get database connection
        try (Connection conn = holder.dataSource().getConnection()) {
            // First, load the extension to check ownership
            var extensionResult = ExtensionRepository.findById(conn, extensionId);
            if (extensionResult.isError()) {
                Logger.error("Error loading extension: {}", extensionResult.getError().getMessage());
                responseObserver.onError(Status.INTERNAL
                        .withDescription("Unexpected error while processing request.")
                        .asRuntimeException());
                return;
            }
            var extensionOpt = extensionResult.getValue();
            
            // Check if extension exists
            if (extensionOpt.isEmpty()) {
                Logger.info("Extension not found: {}", extensionId);
                responseObserver.onError(Status.NOT_FOUND
                        .withDescription("Extension not found")
                        .asRuntimeException());
                return;
            }
            
            ExtensionRecord extension = extensionOpt.get();

            // Check permissions
            boolean isOwner = extension.getOwnerId().equals(authenticatedUser.getId());
            boolean hasDeleteAnyPermission = authenticatedUser.hasPermission(Permission.DELETE_EXTENSION_ANY);
            boolean hasDeleteOwnPermission = authenticatedUser.hasPermission(Permission.DELETE_EXTENSION_OWN);

            // A non-owner needs DELETE_EXTENSION_ANY, whatever other permissions they hold.
            if (!isOwner && !hasDeleteAnyPermission) {
                Logger.info("User lacks permission to delete extensions owned by others");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }

            // An owner needs ANY or OWN; holding neither is a denial even for their own extension.
            if (isOwner && !hasDeleteAnyPermission && !hasDeleteOwnPermission) {
                Logger.info("User lacks necessary permissions to delete their own extensions");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription("Permission denied")
                        .asRuntimeException());
                return;
            }
            
            // Delete the extension
            var deleteResult = ExtensionRepository.deleteById(conn, extensionId);
            // A failed delete is reported with fixed text; the repository message stays in the
            // log.
            if (deleteResult.isError()) {
                Logger.error("Failed to delete extension: {}", deleteResult.getError().getMessage());
                responseObserver.onError(Status.INTERNAL
                        .withDescription("Unexpected error while deleting extension.")
                        .asRuntimeException());
                return;
            }
            var affectedRows = deleteResult.getValue();
            
            // Zero rows after a successful load means the row was gone by the time the delete ran;
            // this is reported as NOT_FOUND, not as an error.
            if (affectedRows == 0) {
                Logger.info("Extension not found for deletion: {}", extensionId);
                responseObserver.onError(Status.NOT_FOUND
                        .withDescription("Extension not found")
                        .asRuntimeException());
                return;
            }
            
            Logger.info("Successfully deleted extension: {}", extensionId);
            // Empty carries no fields; success is signalled by the message followed by
            // onCompleted.
            responseObserver.onNext(Empty.getDefaultInstance());
            responseObserver.onCompleted();
            
        } catch (SQLException e) {
            Logger.error(e, "Database error deleting extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while deleting extension.")
                    .asRuntimeException());
        } catch (Exception e) {
            Logger.error(e, "Unexpected error deleting extension: {}", e.getMessage());
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Unexpected error while deleting extension.")
                    .asRuntimeException());
        }
    }
    
    /**
     * Parses a page token to extract the offset.
     * 
     * @param pageToken the page token to parse
     * @return the offset value
     */
    private int parsePageToken(String pageToken) {
        // Any token that PageTokens cannot decode, including an empty string, gives an error
        // result here rather than an exception.
        var offsetResult = PageTokens.decodeOffset(pageToken);
        if (offsetResult.isError()) {
            Logger.warn("Invalid pagination token: {}", pageToken);
            // Because of this fallback, a corrupt token makes listExtensions serve the first page
            // instead of returning INVALID_ARGUMENT.
            return 0; // Default to start from beginning
        }
        return offsetResult.getValue();
    }
    
}
