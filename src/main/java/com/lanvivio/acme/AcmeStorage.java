package com.lanvivio.acme;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.CharMatcher;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Direct file storage utility for ACME client state management.
 *
 * <p>This class provides stateless methods for persisting cryptographic materials
 * (private keys, certificates, account data) to the filesystem with appropriate
 * security controls. All operations use POSIX file permissions and atomic writes
 * for security and consistency.
 *
 * <h2>Directory Structure</h2>
 *
 * <p>Storage is organized hierarchically by CA, preventing identifier collisions between
 * different Certificate Authorities:
 *
 * <pre>
 *   {@code
 * ${storage}/
 *   ${ca_id}/                     # SHA256(lowercase(directory_url)).hex
 *   	       account/
 *   	           account.key.pem
 *   	           account.url
 *   	           account.meta.json
 *   	       live/
 *   	           example.com/
 *   	               privkey.pem
 *   	               fullchain.pem
 *   	               meta.json
 *   	       challenges/
 *   	       http-01/
 *   	           {token}
 *   	       locks/
 *   	           acme.lock
 *  }
 * </pre>
 *
 * <h2>Multi-CA Support</h2>
 *
 * <p>The CA identifier is computed as:
 * <ol>
 *   <li>Normalize directory URL: {@code lowercase(stripTrailing(url, "/"))}</li>
 *   <li>Compute SHA-256 hash: {@code SHA256(normalized_url)}</li>
 *   <li>Encode as lowercase hex: {@code {64 hex chars}}</li>
 * </ol>
 *
 * <p>This ensures each CA's accounts and certificates are isolated, preventing
 * collisions when the same identifier exists across multiple CAs.
 *
 * <h2>Security Model</h2>
 *
 * <p><b>Filesystem Security:</b>
 * <ul>
 *   <li>Directories: 0700 (owner: rwx, group/other: none)</li>
 *   <li>Private Keys: 0600 (owner: rw, group/other: none)</li>
 *   <li>Certificates: 0644 (owner: rw, others: r)</li>
 * </ul>
 *
 * <p><b>Atomic Write Pattern:</b>
 * <ol>
 *   <li>Create temp file in same directory</li>
 *   <li>Write content to temp file</li>
 *   <li>Set POSIX permissions on temp file</li>
 *   <li>Atomic rename/move to target path</li>
 * </ol>
 *
 * <p>This prevents partial writes and ensures the final file appears atomically
 * with correct permissions.
 *
 * @see Result2
 * @see CertificateData
 * @see AccountData
 */
 @SuppressWarnings({"ImmutableEnumChecker", "StreamResourceLeak"})
 public final class AcmeStorage {

	// One mapper is shared by every call. ObjectMapper is safe to use from several threads as long
	// as it is not reconfigured, and nothing here reconfigures it.
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	
	/** File permissions for private keys: 0600 (owner: rw, others: none). */
  public static final Set<PosixFilePermission> privateFilePerms = PosixFilePermissions.fromString("rw-------");

    /** File permissions for certificates: 0644 (owner: rw, group: r, others: r). */
  public static final Set<PosixFilePermission> publicFilePerms = PosixFilePermissions.fromString("rw-r--r--");

    /** Directory permissions: 0700 (owner: rwx, group: none, others: none). */
  public static final Set<PosixFilePermission> privateDirPerms = PosixFilePermissions.fromString("rwx------");

    /** Directory permissions for public HTTP-01 challenges: 0755 (owner: rwx, group: rx, others: rx). */
  public static final Set<PosixFilePermission> publicDirPerms = PosixFilePermissions.fromString("rwxr-xr-x");

    // Storage structure constants

  private static final String caDirPrefix = "ca-";

  // saveAccount and loadAccount both resolve these file names, so renaming one moves where
  // existing account files are looked up.
  private static final String accountDirName = "account";

  private static final String accountKeyFileName = "account.key.pem";

  private static final String accountUrlFileName = "account.url";

  private static final String accountMetaFileName = "account.meta.json";

  private static final String liveDirName = "live";

  static final String privateKeyFileName = "privkey.pem";

  static final String fullChainFileName = "fullchain.pem";

  private static final String metaFileName = "meta.json";

  private static final String challengesDirName = "challenges";

  private static final String http01DirName = "http-01";

  private static final String locksDirName = "locks";

  private static final String lockFileName = "acme.lock";
	
	/** Private constructor to prevent instantiation. */
	private AcmeStorage() {}

	/**
   * Generates a stable, filesystem-safe identifier for a CA directory URL.
   *
   * <p>The identifier is computed using:</p>
   * <pre>
   * {@code
   *   SHA256(lowercase(strip_trailing_slash(directoryUrl)))
   * }
   * </pre>
   *
   * @param directoryUrl the ACME CA directory URL
   * @return {@link Result2} containing a URL-safe hex string
   * @see #caDirectory(Path, String)
   */
  private static Result2<String> caDirectoryId(final String directoryUrl) {
  	
  	// Rejects null and blank input. trim() only drops characters up to U+0020, so a string of
  	// other Unicode whitespace passes here and is caught by the empty check after strip() below.
  	if (directoryUrl == null || directoryUrl.trim().isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("Directory URL cannot be empty or null"));
    }
    
  	final String normalized = directoryUrl.strip().toLowerCase(Locale.ROOT);
    final String trimmed = CharMatcher.is('/').trimTrailingFrom(normalized);
    if (trimmed.isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("Directory URL cannot be empty after normalization"));
    }

    try {
       // The BCFIPS provider is named explicitly. If it is not registered, getInstance throws
       // NoSuchProviderException rather than falling back to another provider.
       final MessageDigest digest = MessageDigest.getInstance("SHA-256", "BCFIPS");
       final byte[] hashedUrl = digest.digest(trimmed.getBytes(StandardCharsets.UTF_8));
       // A SHA-256 digest is 32 bytes, so this is always 64 lowercase hex characters.
       final String urlDomainHash = HexFormat.of().formatHex(hashedUrl);
       return Result2.success(urlDomainHash);
     } catch (final NoSuchProviderException e) {
       // A missing provider is thrown as an unchecked exception instead of being returned as a
       // failure result. It reaches the callers of every public method that resolves a CA
       // directory.
       throw new RuntimeException("Provider \"BCFIPS\" not available", e);
     } catch (final NoSuchAlgorithmException e) {
       return Result2.failure(new RuntimeException("SHA-256 algorithm not available", e));
     }
  }
  
  /**
   * Returns the CA-specific storage root directory.
   *
   * <p>All CA-specific materials (accounts, certificates, challenges) are
   * stored beneath this directory.</p>
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL (fingerprint or actual URL)
   * @return {@link Result2} containing the CA-specific root directory
   */
  private static Result2<Path> caDirectory(final Path storageDir, final String directoryUrl) {
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    
    final Result2<String> resultId = caDirectoryId(directoryUrl);
    if (resultId.isFailure()) {
      Logger.error("Unable to resolve CA identifier from URL: {}\n{}", directoryUrl, resultId.error().getMessage());
      return Result2.failure(resultId.error());
    } else {
      // The directory name is "ca-" plus 64 hex digits, 67 characters in all. Equivalent URLs
      // always give the same name, so one CA's accounts, certificates, challenges and locks share
      // a single root.
      return Result2.success(storageDir.resolve(caDirPrefix + resultId.value()));
    }
  }
  
  /**
   * Returns the CA-specific account directory.
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @return {@link Result2} containing the CA-specific account directory
   */
  private static Result2<Path> accountDirectory(final Path storageDir, final String directoryUrl) {
    
  	Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    
    final Result2<Path> caDirResult = caDirectory(storageDir, directoryUrl);
    if (caDirResult.isFailure()) {
      Logger.error("Unable to resolve CA directory:\ndirectoryUrl={}\nstorageDir={}\n{}", directoryUrl, storageDir, caDirResult.error().getMessage());
      return caDirResult;
    }
    // Only builds the path. Nothing is created on disk until writeFileAtomically runs.
    return Result2.success(caDirResult.value().resolve(accountDirName));
  }
  
  /**
   * Returns the CA-specific domain certificate directory.
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param domain the certificate domain
   * @return {@link Result2} containing the CA-specific domain directory
   */
  static Result2<Path> domainDirectory(
      final Path storageDir,
      final String directoryUrl,
      final String domain) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(domain, "domain");
    
    final Result2<Path> caDirResult = caDirectory(storageDir, directoryUrl);
    if (caDirResult.isFailure()) {
      Logger.error("Unable to resolve CA directory:\ndirectoryUrl={}\nstorageDir={}\n{}", directoryUrl, storageDir, caDirResult.error().getMessage());
      return caDirResult;
    }
    // domain is not checked here. Every public caller runs validateDomain first, so the domain
    // stays a single segment under live/.
    return Result2.success(caDirResult.value().resolve(liveDirName).resolve(domain));
  }
  
  /**
   * Returns the CA-specific challenges directory.
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @return {@link Result2} containing the CA-specific challenges directory
   */
  private static Result2<Path> challengeDirectory(
      final Path storageDir,
      final String directoryUrl) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    
    final Result2<Path> caDirResult = caDirectory(storageDir, directoryUrl);
    if (caDirResult.isFailure()) {
      Logger.error("Unable to resolve CA directory:\ndirectoryUrl={}\nstorageDir={}\n{}", directoryUrl, storageDir, caDirResult.error().getMessage());
      return caDirResult;
    }
    // Every challenge stored through this class goes under challenges/http-01.
    return Result2.success(caDirResult.value()
        .resolve(challengesDirName)
        .resolve(http01DirName));
  }
  
  /**
   * Returns the CA-specific lock directory.
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @return {@link Result2} containing the CA-specific lock directory
   */
  private static Result2<Path> locksDirectory(
      final Path storageDir,
      final String directoryUrl) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    
    final Result2<Path> caDirResult = caDirectory(storageDir, directoryUrl);
    if (caDirResult.isFailure()) {
      Logger.error("Unable to resolve CA directory:\ndirectoryUrl={}\nstorageDir={}\n{}", directoryUrl, storageDir, caDirResult.error().getMessage());
      return caDirResult;
    }
    return Result2.success(caDirResult.value().resolve(locksDirName));
  }
  
  /**
   * Checks if the filesystem supports POSIX file permissions.
   *
   * <p>Returns {@code false} on non-POSIX systems (e.g., Windows FAT32,
   * some network filesystems). When {@code false}, permission operations
   * are skipped.
   *
   * @return {@code true} if POSIX attributes are supported
   */
  private static boolean supportsPosix() {
    // Checks the default filesystem on each call, not the filesystem of the path being written.
    return FileSystems.getDefault()
        .supportedFileAttributeViews()
        .contains("posix");
  }

  /**
   * Creates a directory with the specified permissions.
   *
   * <p>Creates all parent directories as needed. If the target directory
   * already exists, verifies it is a directory and returns success.
   *
   * <p>Permissions for newly created directories are set atomically during
   * creation on POSIX systems to prevent a time-of-check-to-time-of-use race
   * condition where concurrent readers could observe the directory with
   * default permissions.
   *
   * @param directory the directory path to create
   * @param permissions the POSIX permissions to set (ignored on non-POSIX systems)
   * @return {@link ServiceError#ok()} on success, or error details on failure
   * @see #supportsPosix()
   * @see PosixFilePermissions
   */
  private static ServiceError createDirectory(final Path directory, final Set<PosixFilePermission> permissions) {
    Objects.requireNonNull(directory, "directory");
    Objects.requireNonNull(permissions, "permissions");
    
    // An existing directory is accepted as it is and its permissions are not changed. Files.exists
    // follows symlinks, so a symlink to a directory also counts as present.
    if (Files.exists(directory)) {
      if (Files.isDirectory(directory)) return ServiceError.ok();
      else return ServiceError.failedPrecondition("Path exists but is not a directory: " + directory);
    }
    
    try {
      // The permission attribute is applied to every directory createDirectories has to create,
      // including missing ancestors such as the storage root or the CA directory.
      if (supportsPosix()) Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(permissions));
      else {
        Files.createDirectories(directory);  // Ignore permissions on non-POSIX systems
      }
      Logger.debug("Created directory: {}", directory);
      return ServiceError.ok();
    } catch (final IOException e) {
      Logger.error(e, "Failed to create directory: {}", directory);
      return ServiceError.internal("Failed to create directory: " + e.getMessage(), e);
    }
  }

   /**
    * Writes a file using the atomic write pattern.
    *
    * <p>This method ensures atomicity through the following steps:
    * <ol>
    *   <li>Creates parent directories if needed</li>
    *   <li>Writes content to a temporary file in the same directory</li>
    *   <li>Sets POSIX permissions on the temporary file</li>
    *   <li>Atomically moves the temporary file to the target path</li>
    * </ol>
    *
    * <p>If any step fails, the temporary file is cleaned up and an error
    * result is returned.
    *
    * @param targetPath the final file path
    * @param content the file content to write
    * @param filePermissions POSIX permissions for the file (ignored on non-POSIX systems)
    * @param directoryPermissions POSIX permissions for parent directories (ignored on non-POSIX systems)
    * @return {@link ServiceError#ok()} on success, or error details on failure
    * @see #createDirectory(Path, Set)
    * @see Files#move(Path, Path, java.nio.file.CopyOption...)
    */
   private static ServiceError writeFileAtomically(
   		final Path targetPath,
     	final byte[] content,
     	final Set<PosixFilePermission> filePermissions,
     	final Set<PosixFilePermission> directoryPermissions) {
   	
     Objects.requireNonNull(targetPath, "targetPath");
     Objects.requireNonNull(content, "content");
     Objects.requireNonNull(filePermissions, "filePermissions");
     Objects.requireNonNull(directoryPermissions, "directoryPermissions");
     
    	final Path parent = targetPath.getParent();
      // Paths built by this class always have a parent. Only a relative path of a single name
      // reaches this branch.
      if (parent == null) {
        final String message = String.format("Target path `%s` has no valid root", targetPath.toString());
       	Logger.debug(message);
        return ServiceError.invalidArgument(message);
      }
      
      // Create parent directories
      final ServiceError createResult = createDirectory(parent, directoryPermissions);
      // The createDirectory error is passed back unchanged, for example failedPrecondition when
      // the parent is a regular file.
      if (!createResult.isOk()) {
      	Logger.debug("Problem reading given path: {}\n{}", parent, createResult.getMessage());
      	return createResult;
      }
      
      // Create temp file in same directory (ensures same filesystem)
      final Path tempPath;
      try {
        // The random part of the name means concurrent writes to the same target never share a
        // temp file.
        tempPath = Files.createTempFile(parent, ".acme-tmp-", ".tmp");
      } catch (final IOException e) {
        Logger.error(e, "Failed to create temp file: {}", parent);
        return ServiceError.internal("Failed to create temp file: " + e.getMessage(), e);
      }
      
      try {
        Files.write(tempPath, content);
        // Permissions are set before the move, so the target never appears with the temp file's
        // default mode. With ATOMIC_MOVE, readers see either the old file or the complete new one.
        // Where an atomic rename is impossible, the move throws an IOException and the catch below
        // removes the temp file.
        if (supportsPosix()) Files.setPosixFilePermissions(tempPath, filePermissions);
        // Atomic move with REPLACE_EXISTING
        Files.move(tempPath, targetPath,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
        Logger.debug("Wrote file: {} ({} bytes)", targetPath, content.length);
        
        return ServiceError.ok();
        
      } catch (final IOException e) {
        // Cleanup temp file on failure
        try { Files.deleteIfExists(tempPath); }
        catch (final IOException cleanupError) {
            // A failed cleanup is only logged. The original write error is still the one returned.
            Logger.warn(cleanupError, "Failed to cleanup temp file: {}", tempPath);
         }
        Logger.error(e, "Failed to write file: {}", targetPath);
        
        return ServiceError.internal("Failed to write file: " + e.getMessage(), e);
      }
    }

  /**
   * Reads a file from the filesystem.
   *
   * <p>Returns {@link Optional#empty()} if the file does not exist (not an
   * error condition). Returns a failure result only for actual I/O errors.</p>
   *
   * @param filePath the file path to read
   * @return {@link Result2} containing the file content if it exists, or empty Optional if
   *         it does not exist, or failure result on I/O error
   */
  private static Result2<Optional<byte[]>> readFile(final Path filePath) {
  	Objects.requireNonNull(filePath, "filePath");
    
  	try {
      // Files.exists also returns false when existence cannot be determined, for example when the
      // parent is unreadable, so that case reads as "missing". A file deleted between this check
      // and the read becomes an I/O failure, not an empty result.
      if (!Files.exists(filePath)) {
        Logger.debug("No such file: {}", filePath);
        return Result2.success(Optional.empty());
      }
      // A zero-length file gives a present, empty array, not Optional.empty().
      final byte[] data = Files.readAllBytes(filePath);
      Logger.debug("Read file: {} ({} bytes)", filePath, data.length);
      
      return Result2.success(Optional.of(data));
      
    } catch (final IOException e) {
      Logger.error(e, "Failed to read file: {}", filePath);
      return Result2.failure(ServiceError.internal("Failed to read file: " + e.getMessage(), e));
    }
  }

  /**
   * Deletes a file from the filesystem.
   *
   * <p>Succeeds if the file does not exist (idempotent delete).
   *
   * @param filePath the file path to delete
   * @return {@link ServiceError#ok()} on success, or error details on failure
   */
  private static ServiceError deleteFile(final Path filePath) {
    Objects.requireNonNull(filePath, "filePath");
    
  	try {
      // deleteIfExists returns false for a missing file, and that still counts as success. A
      // non-empty directory at this path makes the delete fail.
      if (Files.deleteIfExists(filePath)) Logger.debug("Deleted file: {}", filePath);
      return ServiceError.ok();
    } catch (final IOException e) {
      Logger.error(e, "Failed to delete file: {}", filePath);
      return ServiceError.internal("Failed to delete file: " + e.getMessage(), e);
    }
  }

  /**
   * Writes metadata to a JSON file if provided.
   *
   * @param metadata the metadata map (may be null or empty)
   * @param metaPath the metadata file path
   * @param subject description of what the metadata is for (for logging)
   */
  private static void writeMetadata(
      final @Nullable Map<String, String> metadata,
      final Path metaPath,
      final String subject) {
    
  	// A null or empty map writes nothing and leaves any earlier metadata file in place.
  	if (metadata == null || metadata.isEmpty()) return;
    
  	try {
      final String json = jsonMapper.writeValueAsString(metadata);
      // The metadata file gets 0644, but any parent directory created on the way gets 0700.
      final ServiceError writeResult = writeFileAtomically(
          metaPath,
          json.getBytes(StandardCharsets.UTF_8),
          publicFilePerms,
          privateDirPerms
      );
      // A failed write is only logged. The caller is not told, so saveAccount and saveCertificate
      // still return ok.
      if (!writeResult.isOk()) Logger.error("[StatusCode {}] Failed to write metadata for {}: {}", writeResult.getCode(), subject, metaPath);
    } catch (final JsonProcessingException e) {
      Logger.error(e, "Failed to serialize metadata for {}", subject);
    }
  }

  /**
   * Reads metadata from a JSON file if it exists.
   *
   * @param metaPath the metadata file path
   * @param subject description of what the metadata is for (for logging)
   * @return the metadata map, or null if file doesn't exist or can't be parsed
   */
  @SuppressWarnings("unchecked")
  private static @Nullable Map<String, String> readMetadata(
  		final Path metaPath,
  		final String subject) {
  	
    final Result2<Optional<byte[]>> metaResult = readFile(metaPath);
    // A read failure, a missing file and, below, a parse error all give null, so callers cannot
    // tell them apart.
    if (metaResult.isSuccess() && !metaResult.value().isEmpty()) {
      try {
        final String json = new String(metaResult.value().get(), StandardCharsets.UTF_8);
        // JSON that is not an object of string keys to string-compatible values raises a
        // JsonProcessingException subtype and is treated as absent.
        return jsonMapper.readValue(json, jsonMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
      } catch (final JsonProcessingException e) {
        Logger.warn(e, "Failed to deserialize metadata for {}", subject);
        return null;
      }
    }
    return null;
  }

  // Account Storage Operations

  /**
   * Saves ACME account data to the filesystem.
   *
   * <p>Account data includes:
   * <ul>
   *   <li>Private key (RSA/ECDSA) in PEM format - Permissions: 0600</li>
   *   <li>Account URL - Permissions: 0644</li>
   *   <li>Optional metadata (contact info, tags) - Permissions: 0644</li>
   * </ul>
   *
   * <p>The operation is atomic per-file: each file is written to a temporary
   * location and then atomically moved to its final path. However, the overall
   * save is NOT transactional - partial writes may occur if the process crashes
   * between file operations.</p>
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param accountData the account data to persist
   * @return {@link ServiceError#ok()} on success, or error details on failure
   * @see AccountData
   */
  public static ServiceError saveAccount(
      final Path storageDir,
      final String directoryUrl,
      final AccountData accountData) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(accountData, "accountData");
    
    final Result2<Path> accountDirResult = accountDirectory(storageDir, directoryUrl);
    if (!accountDirResult.isSuccess()) {
      Logger.error("Failed to resolve account directory: storageDir={}, directoryUrl={}", storageDir, directoryUrl);
      return accountDirResult.error();
    }
    
    final Path accountDir = accountDirResult.value();
    
    // Write private key
    final Path keyPath = accountDir.resolve(accountKeyFileName);
    // The key is written before the URL because loadAccount treats the key file as the marker that
    // an account exists. A crash between the two writes leaves a key without a URL, which loads as
    // "no account" rather than as half an account.
    final ServiceError keyWriteResult = writeFileAtomically(
        keyPath,
        accountData.privateKeyPem().getBytes(StandardCharsets.UTF_8),
        privateFilePerms,
        privateDirPerms
    );
    // Returns before the URL is touched, so a URL file from an earlier save stays as it was.
    if (!keyWriteResult.isOk()) return keyWriteResult;

    // Write account URL
    final Path urlPath = accountDir.resolve(accountUrlFileName);
    final ServiceError urlWriteResult = writeFileAtomically(
        urlPath,
        accountData.accountUrl().getBytes(StandardCharsets.UTF_8),
        publicFilePerms,
        privateDirPerms
    );
    if (!urlWriteResult.isOk()) return urlWriteResult;

    // Write metadata if present
    final Path metaPath = accountDir.resolve(accountMetaFileName);
    // The metadata result is not checked. See writeMetadata.
    writeMetadata(accountData.metadata(), metaPath, "account for CA: " + directoryUrl);

    Logger.info("Saved ACME account for CA: {}", directoryUrl);
    
    return ServiceError.ok();
  }

  /**
   * Loads ACME account data from the filesystem.
   *
   * <p>Returns {@link Optional#empty()} if the account does not exist or is
   * incomplete (e.g., key exists but URL is missing). Returns a failure result
   * only for actual I/O errors.
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @return {@link Result2} containing the account data if it exists, or empty Optional if
   *         it does not exist, or failure result on error
   * @see AccountData
   */
  public static Result2<Optional<AccountData>> loadAccount(final Path storageDir, final String directoryUrl) {
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    
    final Result2<Path> accountDirResult = accountDirectory(storageDir, directoryUrl);
    if (!accountDirResult.isSuccess()) {
      Logger.error("Failed to resolve account directory: storageDir={}, directoryUrl={}", storageDir, directoryUrl);
      return Result2.failure(accountDirResult.error());
    }
    
    final Path accountDir = accountDirResult.value();
    final Path keyPath = accountDir.resolve(accountKeyFileName);
    final Path urlPath = accountDir.resolve(accountUrlFileName);
    
    // Read private key (primary check for account existence)
    final Result2<Optional<byte[]>> keyResult = readFile(keyPath);
    if (!keyResult.isSuccess()) return Result2.failure(keyResult.error());
    // No key file means no account. This is a success with an empty value, not a failure.
    if (keyResult.value().isEmpty()) return Result2.success(Optional.empty());

    // Read account URL
    final Result2<Optional<byte[]>> urlResult = readFile(urlPath);
    if (!urlResult.isSuccess()) return Result2.failure(urlResult.error());
    // A key without a URL is reported as no account, matching the write order in saveAccount.
    if (urlResult.value().isEmpty()) {
      Logger.warn("Account key exists but URL missing for CA: {}", directoryUrl);
      return Result2.success(Optional.empty());
    }

    final Path metaPath = accountDir.resolve(accountMetaFileName);
    // May be null when the metadata file is missing, unreadable or not parseable.
    final Map<String, String> metadata = readMetadata(metaPath, "account for CA: " + directoryUrl);

    final String privateKeyPem = new String(keyResult.value().get(), StandardCharsets.UTF_8);
    // Only the URL is trimmed, so a trailing newline in the file is dropped. The key PEM is kept
    // byte for byte.
    final String accountUrl = new String(urlResult.value().get(), StandardCharsets.UTF_8).trim();
    
    Logger.info("Loaded ACME account for CA: {}", directoryUrl);
    
    return Result2.success(Optional.of(new AccountData(privateKeyPem, accountUrl, metadata)));
  }

  // Certificate Storage Operations

  /**
   * Saves a certificate to the filesystem.
   *
   * <p>Certificate data includes:
   * <ul>
   *   <li>Private key (RSA/ECDSA) in PEM format - Permissions: 0600</li>
   *   <li>Certificate chain in PEM format - Permissions: 0644</li>
   *   <li>Optional metadata (expiration, issuer, etc.) - Permissions: 0644</li>
   * </ul>
   *
   * <p>The operation is atomic per-file: each file is written to a temporary
   * location and then atomically moved to its final path. However, the overall
   * save is NOT transactional - partial writes may occur if the process crashes
   * between file operations.</p>
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param domain the certificate domain name
   * @param certData the certificate data to persist
   * @return {@link ServiceError#ok()} on success, or error details on failure
   * @see CertificateData
   */
  public static ServiceError saveCertificate(
      final Path storageDir,
      final String directoryUrl,
      final String domain,
      final CertificateData certData) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(domain, "domain");
    Objects.requireNonNull(certData, "certData");
    
    // Validate domain name (prevent directory traversal)
    final ServiceError validateResult = validateDomain(domain);
    // A rejected domain returns invalidArgument before any path is built or file touched.
    // "example.com" and "*.example.com" pass; "../x" and "a/b" do not.
    if (!validateResult.isOk()) return validateResult;
    
    final Result2<Path> domainDirResult = domainDirectory(storageDir, directoryUrl, domain);
    if (!domainDirResult.isSuccess()) {
      Logger.error("Failed to resolve domain directory: storageDir={}, directoryUrl={}, domain={}", storageDir, directoryUrl, domain);
      return domainDirResult.error();
    }
    
    final Path domainDir = domainDirResult.value();
    
    // Write private key
    final Path keyPath = domainDir.resolve(privateKeyFileName);
    // Same order as accounts: key first, chain second. loadCertificate uses the key file as the
    // existence marker.
    final ServiceError keyWriteResult = writeFileAtomically(
        keyPath,
        certData.privateKeyPem().getBytes(StandardCharsets.UTF_8),
        privateFilePerms,
        privateDirPerms
    );
    if (!keyWriteResult.isOk()) return keyWriteResult;

    // Write certificate chain
    final Path chainPath = domainDir.resolve(fullChainFileName);
    final ServiceError chainWriteResult = writeFileAtomically(
        chainPath,
        certData.certificateChainPem().getBytes(StandardCharsets.UTF_8),
        publicFilePerms,
        privateDirPerms
    );
    if (!chainWriteResult.isOk()) return chainWriteResult;

    // Write metadata
    final Path metaPath = domainDir.resolve(metaFileName);
    // The metadata result is not checked. See writeMetadata.
    writeMetadata(certData.metadata(), metaPath, "certificate for domain: " + domain);

    Logger.info("Saved certificate for domain: {}", domain);
    
    return ServiceError.ok();
  }

  /**
   * Loads a certificate from the filesystem.
   *
   * <p>Returns {@link Optional#empty()} if the certificate does not exist (not
   * an error condition). Returns a failure result only for actual I/O errors.</p>
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param domain the certificate domain name
   * @return {@link Result2} containing the certificate data if it exists, or empty Optional if
   *         it does not exist, or failure result on error
   * @see CertificateData
   */
  public static Result2<Optional<CertificateData>> loadCertificate(
      final Path storageDir,
      final String directoryUrl,
      final String domain) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(domain, "domain");
    
    // Validate domain name
    final ServiceError validateResult = validateDomain(domain);
    if (!validateResult.isOk()) return Result2.failure(validateResult);
    
    final Result2<Path> domainDirResult = domainDirectory(storageDir, directoryUrl, domain);
    if (!domainDirResult.isSuccess()) {
      Logger.error("Failed to resolve domain directory: storageDir={}, directoryUrl={}, domain={}", storageDir, directoryUrl, domain);
      return Result2.failure(domainDirResult.error());
    }
    
    final Path domainDir = domainDirResult.value();
    final Path keyPath = domainDir.resolve(privateKeyFileName);
    final Path chainPath = domainDir.resolve(fullChainFileName);
    
    // Read private key (primary check for certificate existence)
    final Result2<Optional<byte[]>> keyResult = readFile(keyPath);
    if (!keyResult.isSuccess()) return Result2.failure(keyResult.error());
    // No key file means no certificate, returned as an empty success.
    if (keyResult.value().isEmpty()) return Result2.success(Optional.empty());

    // Read certificate chain
    final Result2<Optional<byte[]>> chainResult = readFile(chainPath);
    if (!chainResult.isSuccess()) return Result2.failure(chainResult.error());
    // A key without a chain is reported as no certificate, matching the write order in
    // saveCertificate.
    if (chainResult.value().isEmpty()) {
      Logger.warn("Private key exists but certificate chain missing for domain: {}", domain);
      return Result2.success(Optional.empty());
    }

    final Path metaPath = domainDir.resolve(metaFileName);
    final Map<String, String> metadata = readMetadata(metaPath, "certificate for domain: " + domain);

    final String privateKeyPem = new String(keyResult.value().get(), StandardCharsets.UTF_8);
    final String certificateChainPem = new String(chainResult.value().get(), StandardCharsets.UTF_8);
    
    Logger.info("Loaded certificate for domain: {}", domain);
    
    // A key or chain file that exists but is blank makes the CertificateData constructor throw
    // IllegalArgumentException. It is not turned into a failure result.
    return Result2.success(Optional.of(new CertificateData(privateKeyPem, certificateChainPem, metadata)));
  }

  /**
   * Deletes a certificate from the filesystem.
   *
   * <p>Removes all certificate files (private key, certificate chain, metadata).
   * The domain directory itself is retained.
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param domain the certificate domain name
   * @return {@link ServiceError#ok()} on success, or error details on failure
   */
  public static ServiceError deleteCertificate(
      final Path storageDir,
      final String directoryUrl,
      final String domain) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(domain, "domain");
    
    // Validate domain name
    final ServiceError validateResult = validateDomain(domain);
    if (!validateResult.isOk()) return validateResult;
    
    final Result2<Path> domainDirResult = domainDirectory(storageDir, directoryUrl, domain);
    if (!domainDirResult.isSuccess()) {
      Logger.error("Failed to resolve domain directory: storageDir={}, directoryUrl={}, domain={}", storageDir, directoryUrl, domain);
      return domainDirResult.error();
    }
    
    final Path domainDir = domainDirResult.value();
    final Path keyPath = domainDir.resolve(privateKeyFileName);
    final Path chainPath = domainDir.resolve(fullChainFileName);
    
    // Delete key and chain
    final ServiceError keyDeleteResult = deleteFile(keyPath);
    // The key is deleted first. Once it is gone, loadCertificate reports no certificate, even if
    // the chain delete below fails.
    if (!keyDeleteResult.isOk()) return keyDeleteResult;

    final ServiceError chainDeleteResult = deleteFile(chainPath);
    if (!chainDeleteResult.isOk()) return chainDeleteResult;

    // Delete metadata (best effort)
    final Path metaPath = domainDir.resolve(metaFileName);
    // The result is ignored, so a failure here never changes the ok returned below.
    deleteFile(metaPath);
    
    Logger.info("Deleted certificate for domain: {}", domain);
    
    return ServiceError.ok();
  }

  /**
   * Validates a certificate domain name to prevent directory traversal attacks.
   *
   * @param domain the domain name to validate
   * @return {@link ServiceError#ok()} if valid, or error if invalid
   */
  private static ServiceError validateDomain(final String domain) {
    // Any "..", either slash and any whitespace is rejected, so "a..b" fails even though it is a
    // single segment. Single dots, wildcards and colons pass. In Java regex, \s covers only ASCII
    // whitespace unless the Unicode flag is set.
    if (domain.contains("..")
        || domain.contains("/")
        || domain.contains("\\")
        || domain.matches(".*\\s+.*")) {  // Contains whitespace
    	Logger.info("Invalid domain name: {}", domain);
      return ServiceError.invalidArgument("Invalid domain name: " + domain);
    } else return ServiceError.ok();
  }

  // Challenge Storage Operations

  /**
   * Saves an ACME challenge token to the filesystem.
   *
   * <p>Challenge tokens are stored in a directory structure for HTTP-01
   * challenge serving.
   *
   * <p>Structure: {@code challenges/http-01/{token}}
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param token the ACME challenge token
   * @param content the challenge response content (key authorization)
   * @return {@link ServiceError#ok()} on success, or error details on failure
   */
  public static ServiceError saveChallengeToken(
      final Path storageDir,
      final String directoryUrl,
      final String token,
      final String content) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(token, "token");
    Objects.requireNonNull(content, "content");
    
    // Token validation (prevent directory traversal)
    final ServiceError validateResult = validateToken(token);
    if (!validateResult.isOk()) return validateResult;
    
    final Result2<Path> challengeDirResult = challengeDirectory(storageDir, directoryUrl);
    if (!challengeDirResult.isSuccess()) {
      Logger.error("Failed to resolve challenges directory: storageDir={}, directoryUrl={}", storageDir, directoryUrl);
      return challengeDirResult.error();
    }
    
    // Tokens are resolved as one file name directly under http-01. validateToken above is what
    // keeps them from naming anything else.
    final Path tokenPath = challengeDirResult.value().resolve(token);
    // Unlike account and certificate files, challenge files are 0644 and any directories created
    // for them are 0755.
    final ServiceError writeResult = writeFileAtomically(
        tokenPath,
        content.getBytes(StandardCharsets.UTF_8),
        publicFilePerms,
        publicDirPerms
    );
    
    if (writeResult.isOk()) Logger.info("Saved challenge token: {}", token);
    
    return writeResult;
  }

  /**
   * Loads an ACME challenge token from the filesystem.
   *
   * <p>Returns {@link Optional#empty()} if the token does not exist (not an
   * error condition). Returns a failure result only for actual I/O errors.</p>
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param token the ACME challenge token
   * @return {@link Result2} containing the challenge content if it exists, or empty Optional if
   *         it does not exist, or failure result on error
   */
  public static Result2<Optional<String>> loadChallengeToken(
      final Path storageDir,
      final String directoryUrl,
      final String token) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(token, "token");
    
    // Token validation
    final ServiceError validateResult = validateToken(token);
    if (!validateResult.isOk()) return Result2.failure(validateResult);
    
    final Result2<Path> challengeDirResult = challengeDirectory(storageDir, directoryUrl);
    if (!challengeDirResult.isSuccess()) {
      Logger.error("Failed to resolve challenges directory: storageDir={}, directoryUrl={}", storageDir, directoryUrl);
      return Result2.failure(challengeDirResult.error());
    }
    
    final Path tokenPath = challengeDirResult.value().resolve(token);
    final Result2<Optional<byte[]>> readResult = readFile(tokenPath);
    if (!readResult.isSuccess()) return Result2.failure(readResult.error());
    // A missing token file is an empty success.
    if (readResult.value().isEmpty()) return Result2.success(Optional.empty());
    
    final String content = new String(readResult.value().get(), StandardCharsets.UTF_8);
    
    Logger.debug("Loaded challenge token: {} ({} bytes)", token, content.length());
    
    return Result2.success(Optional.of(content));
  }

  /**
   * Deletes an ACME challenge token from the filesystem.
   *
   * @param storageDir the base storage directory
   * @param directoryUrl the ACME directory URL
   * @param token the ACME challenge token
   * @return {@link ServiceError#ok()} on success, or error details on failure
   */
  public static ServiceError deleteChallengeToken(
      final Path storageDir,
      final String directoryUrl,
      final String token) {
  	
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(token, "token");
    
    final ServiceError validateResult = validateToken(token);
    if (!validateResult.isOk()) return validateResult;
    
    final Result2<Path> challengeDirResult = challengeDirectory(storageDir, directoryUrl);
    if (!challengeDirResult.isSuccess()) {
      Logger.error("Failed to resolve challenges directory: storageDir={}, directoryUrl={}", storageDir, directoryUrl);
      return challengeDirResult.error();
    }
    
    final Path tokenPath = challengeDirResult.value().resolve(token);
    
    // deleteFile succeeds when the file is already gone, so deleting a token twice is not an
    // error.
    final ServiceError deleteResult = deleteFile(tokenPath);
    if (deleteResult.isOk()) Logger.info("Deleted challenge token: {}", token);
    
    return deleteResult;
  }

  /**
   * Validates an ACME challenge token to prevent directory traversal attacks.
   *
   * <p>Tokens must not contain path separators, {@code ".."} or whitespace.
   *
   * @param token the token to validate
   * @return {@link ServiceError#ok()} if valid, or error if invalid
   */
  private static ServiceError validateToken(final String token) {
    // Same rules as validateDomain: any "..", either slash and any ASCII whitespace is rejected.
    if (token.contains("..")
        || token.contains("/")
        || token.contains("\\")
        || token.matches(".*\\s+.*")) {  // Contains whitespace
    	Logger.info("Invalid challenge token: {}", token);
      return ServiceError.invalidArgument("Invalid token: " + token);
    } else return ServiceError.ok();
  }
}
