/*
 * Reads a license file with a fixed name from a directory and fingerprints it by SHA-256, size and
 * modification time. It decodes the file with LicenseDecoder and turns the license into a
 * rate-limit bucket provider with LicenseBuckets. Each load() runs under one lock and skips work
 * when the fingerprint matches the last good load. Otherwise it swaps in the new snapshot,
 * publishes the provider to the caller's shared reference and notifies listeners. The getters read
 * the volatile snapshot without locking. A failed or missing load leaves the last good license and
 * provider active.
 */
package com.lanvivio.error;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import com.lanvivio.license.codec.LicenseDecoder;
import com.lanvivio.ratelimit.LicenseBuckets;
import com.lanvivio.ratelimit.RateLimiter;

import io.github.bucket4j.Bucket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Filesystem-backed license loader that reads a license blob via {@link LicenseDecoder},
 * decodes the license, and publishes buckets through {@link LicenseBuckets#toBucketProvider(License)}. Use
 * {@link #load()} for an initial load, then call {@link #load()} again when the file changes to reload manually
 * (there is no automatic watch).
 */
public final class LicenseLoader {

  /**
   * The only file name load() looks for inside the license directory.
   */
  private static final String LICENSE_FILE_NAME = "license.lic";

  private final Path licenseDirectory;
  private final Path licenseFile;

  /**
   * Shared with the rate-limiting side; load() replaces its value, so readers pick up the new
   * provider on their next get.
   */
  private final AtomicReference<Function<RateLimiter.CallInfo, @Nullable Bucket>> bucketProviderRef;
  /**
   * Serializes load(), so two reloads cannot interleave the unchanged check, the snapshot swap and
   * the provider publish.
   */
  private final Object lock = new Object();
  /**
   * Copy-on-write lets notifyListeners iterate while addListener or a close handle changes the
   * list from another thread.
   */
  private final CopyOnWriteArrayList<LicenseListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Null until the first successful load and written only inside load() under the lock. Readers
   * copy it to a local once, so they always see a matching license and fingerprint pair.
   */
  private volatile @Nullable LoadedLicense current;

  /**
   * Creates a new loader and publishes buckets into the provided reference. Call {@link #load()} to
   * load immediately.
   *
   * @param directory license directory
   * @param bucketProviderRef target reference where the generated provider should be published
   */
  public LicenseLoader(
      Path directory,
      AtomicReference<Function<RateLimiter.CallInfo, @Nullable Bucket>> bucketProviderRef) {

    // Stored absolute so log messages and licenseFile show the full path.
    this.licenseDirectory = Objects.requireNonNull(directory, "licenseDirectory").toAbsolutePath();
    this.licenseFile = this.licenseDirectory.resolve(LICENSE_FILE_NAME);
    this.bucketProviderRef = Objects.requireNonNull(bucketProviderRef, "bucketProviderRef");
  }

  /**
   * Loads the license from disk synchronously. If the file is unchanged (by fingerprint), does
   * nothing.
   *
   * @return the resulting load status with an explanatory message
   */
  public LoadResult load() {
    synchronized (lock) {
      // A missing directory or missing file gives NOT_FOUND, while an existing path that is not a
      // directory gives FAILED.
      if (!Files.exists(licenseDirectory)) {
        String msg = "License directory '" + licenseDirectory + "' does not exist";
        Logger.warn(msg);
        return new LoadResult(LoadStatus.NOT_FOUND, msg, getFingerprintOrEmpty());
      }
      if (!Files.isDirectory(licenseDirectory)) {
        String msg = "License path '" + licenseDirectory + "' is not a directory";
        Logger.error(msg);
        return new LoadResult(LoadStatus.FAILED, msg, getFingerprintOrEmpty());
      }
      if (!Files.exists(licenseFile)) {
        String msg = "No license file found at " + licenseFile;
        Logger.warn(msg);
        return new LoadResult(LoadStatus.NOT_FOUND, msg, getFingerprintOrEmpty());
      }
      try {
        // The whole file is read and hashed before the unchanged check, so every call pays for
        // reading even when nothing is decoded.
        LicenseFile file = readLicenseFile(licenseFile);
        // Example: a file rewritten with identical bytes but a newer modification time differs in
        // the modified field. It is therefore decoded again, republished and reported to
        // listeners.
        if (isUnchanged(file)) {
          String msg = "License unchanged (" + file.getFingerprint().getSha256() + ")";
          return new LoadResult(LoadStatus.UNCHANGED, msg, Optional.of(file.getFingerprint()));
        }
        // Decoding and provider creation both happen before any state changes. An exception here
        // reaches the catch with the previous license and provider still in place.
        License license = LicenseDecoder.decodeBytes(file.getBytes());
        Function<RateLimiter.CallInfo, @Nullable Bucket> provider =
            LicenseBuckets.toBucketProvider(license);
        // The snapshot is written before the provider is published. A thread that sees the new
        // provider and then calls the getters sees the matching license.
        current = new LoadedLicense(license, file.getFingerprint());
        bucketProviderRef.set(provider);
        Logger.info(
            "Loaded license from {} (sha256={}, size={} bytes)",
            licenseFile,
            file.getFingerprint().getSha256(),
            file.getFingerprint().getSize());
        LoadResult result =
            new LoadResult(
                LoadStatus.LOADED, "License loaded successfully", Optional.of(file.getFingerprint()));
        // Listeners run synchronously on the loading thread while the lock is held, so a slow
        // listener delays other loads. A listener calling load() on the same thread re-enters the
        // lock and gets UNCHANGED, since current is already updated.
        notifyListeners(Optional.of(license));
        return result;
      } catch (Exception ex) {
        String msg = "Failed to load license: " + ex.getMessage();
        Logger.error(ex, msg);
        // The fingerprint returned belongs to the last good license, not to the file that just
        // failed.
        return new LoadResult(LoadStatus.FAILED, msg, getFingerprintOrEmpty());
      }
    }
  }

  /** Returns the fingerprint of the last successfully loaded license, if any. */
  public Optional<FileFingerprint> getFingerprint() {
    // Reads the volatile field once so the null check and the getter use the same snapshot.
    LoadedLicense snapshot = current;
    return (snapshot == null) ? Optional.empty() : Optional.of(snapshot.getFingerprint());
  }

  /** Returns the currently loaded license, if any. */
  public Optional<License> getLicense() {
    LoadedLicense snapshot = current;
    return (snapshot == null) ? Optional.empty() : Optional.of(snapshot.getLicense());
  }

  /**
   * Adds a listener to be notified when a new license is loaded successfully.
   *
   * @return an autocloseable that unregisters the listener
   */
  public AutoCloseable addListener(LicenseListener listener) {
    Objects.requireNonNull(listener, "listener");
    listeners.add(listener);
    // Closing the handle removes the listener; closing it again does nothing, since removing an
    // absent element leaves the list unchanged.
    return () -> listeners.remove(listener);
  }

  /**
   * Returns a human-readable summary of the current license, including id, issuer, partner info,
   * validity window, and the fingerprint of the source file.
   */
  public Optional<LicenseSummary> getSummary() {
    LoadedLicense snapshot = current;
    if (snapshot == null) {
      return Optional.empty();
    }
    License license = snapshot.getLicense();
    // A license without a payload still yields a summary so callers can see the fingerprint. Its
    // text fields are empty and it has no validity window.
    if (!license.hasPayload()) {
      return Optional.of(
          new LicenseSummary(
              "",
              "",
              "",
              "",
              "",
              "",
              Optional.empty(),
              Optional.empty(),
              snapshot.getFingerprint()));
    }
    LicensePayload payload = license.getPayload();
    // Timestamps of zero or below count as unset, so a notBeforeEpochMs of 0 gives
    // Optional.empty() rather than the epoch instant.
    Optional<Instant> notBefore =
        payload.getNotBeforeEpochMs() > 0
            ? Optional.of(Instant.ofEpochMilli(payload.getNotBeforeEpochMs()))
            : Optional.empty();
    Optional<Instant> notAfter =
        payload.getNotAfterEpochMs() > 0
            ? Optional.of(Instant.ofEpochMilli(payload.getNotAfterEpochMs()))
            : Optional.empty();
    return Optional.of(
        new LicenseSummary(
            payload.getLicenseId(),
            payload.getIssuer(),
            payload.getProductCode(),
            payload.getPartnerName(),
            payload.getEndCustomerName(),
            payload.getPartnerOrderRef(),
            notBefore,
            notAfter,
            snapshot.getFingerprint()));
  }

  /**
   * True only when a license is already loaded and the hash, size and modification time all match;
   * before the first load it is always false.
   */
  private boolean isUnchanged(LicenseFile file) {
    LoadedLicense snapshot = current;
    if (snapshot == null) {
      return false;
    }
    // This local holds the snapshot's fingerprint, not the field of the same name.
    FileFingerprint current = snapshot.getFingerprint();
    FileFingerprint candidate = file.getFingerprint();
    return current.getSha256().equals(candidate.getSha256())
        && current.getSize() == candidate.getSize()
        && current.getModified().equals(candidate.getModified());
  }

  private Optional<FileFingerprint> getFingerprintOrEmpty() {
    LoadedLicense snapshot = current;
    return snapshot == null ? Optional.empty() : Optional.of(snapshot.getFingerprint());
  }

  private void notifyListeners(Optional<License> license) {
    // A RuntimeException from one listener is logged and the remaining listeners still run.
    for (LicenseListener listener : listeners) {
      try {
        listener.onLicenseChanged(license);
      } catch (RuntimeException e) {
        Logger.warn(e, "License listener threw during notification");
      }
    }
  }

  private static LicenseFile readLicenseFile(Path path)
      throws IOException, NoSuchAlgorithmException {
    byte[] content = Files.readAllBytes(path);
    BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);

    MessageDigest md;
    try {
      // Requires the BCFIPS provider to be registered; without it the IllegalStateException makes
      // load() report FAILED.
      md = MessageDigest.getInstance("SHA-256", "BCFIPS");
    } catch (NoSuchProviderException e) {
      throw new IllegalStateException("BCFIPS provider not available for SHA-256", e);
    }
    // A 32-byte digest becomes 64 lowercase hex characters, and this string is what isUnchanged
    // compares.
    String sha256 = HexFormat.of().formatHex(md.digest(content));

    // Only the file name, not the full path, goes into the fingerprint.
    FileFingerprint fingerprint =
        new FileFingerprint(
            path.getFileName().toString(),
            sha256,
            attrs.size(),
            attrs.lastModifiedTime().toInstant());
    return new LicenseFile(fingerprint, content);
  }

  /** Summary of filesystem metadata for a license file. */
  public record FileFingerprint(String name, String sha256, long size, Instant modified) {
    public String getName() {
      return name;
    }

    public String getSha256() {
      return sha256;
    }

    public long getSize() {
      return size;
    }

    public Instant getModified() {
      return modified;
    }
  }

  /** Human-readable summary of a loaded license. */
  public record LicenseSummary(
      String licenseId,
      String issuer,
      String productCode,
      String partnerName,
      String endCustomerName,
      String partnerOrderRef,
      Optional<Instant> notBefore,
      Optional<Instant> notAfter,
      FileFingerprint fingerprint) {
    public String getLicenseId() {
      return licenseId;
    }

    public String getIssuer() {
      return issuer;
    }

    public String getProductCode() {
      return productCode;
    }

    public String getPartnerName() {
      return partnerName;
    }

    public String getEndCustomerName() {
      return endCustomerName;
    }

    public String getPartnerOrderRef() {
      return partnerOrderRef;
    }

    public Optional<Instant> getNotBefore() {
      return notBefore;
    }

    public Optional<Instant> getNotAfter() {
      return notAfter;
    }

    public FileFingerprint getFingerprint() {
      return fingerprint;
    }
  }

  /**
   * Keeps the raw bytes next to their fingerprint, so the bytes that were hashed are the same
   * bytes that get decoded.
   */
  private record LicenseFile(FileFingerprint fingerprint, byte[] bytes) {
    public FileFingerprint getFingerprint() {
      return fingerprint;
    }

    public byte[] getBytes() {
      return bytes;
    }
  }

  private record LoadedLicense(License license, FileFingerprint fingerprint) {
    public License getLicense() {
      return license;
    }

    public FileFingerprint getFingerprint() {
      return fingerprint;
    }
  }

  /** Listener for license updates. Notified after a new license has been loaded successfully. */
  public interface LicenseListener {
    /**
     * load() calls this only after a successful load and always passes a present Optional.
     */
    void onLicenseChanged(Optional<License> license);
  }

  /** Result of a load attempt. */
  public record LoadResult(
      LoadStatus status, String message, Optional<FileFingerprint> fingerprint) {
    public LoadStatus getStatus() {
      return status;
    }

    public String getMessage() {
      return message;
    }

    public Optional<FileFingerprint> getFingerprint() {
      return fingerprint;
    }
  }

  /** Possible outcomes of a load attempt. */
  public enum LoadStatus {
    LOADED,
    /**
     * Fingerprint matched the last good load; nothing was decoded or published.
     */
    UNCHANGED,
    FAILED,
    /**
     * Directory or file missing; FAILED covers a non-directory path and any read, hash or decode
     * error.
     */
    NOT_FOUND
  }
}
