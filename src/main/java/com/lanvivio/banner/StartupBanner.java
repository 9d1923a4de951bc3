/*
 * Builds a multi-line startup report covering host resources, the JVM process, security providers,
 * network addresses and ports, both database pools, the license, background workers and metrics
 * exposure. The constructor captures configuration once, and statusLines assembles labelled lines
 * in a fixed order from per-section helpers, some of which add a continuation line with an empty
 * label. render puts a box-drawing header in front and aligns each line through formatLine.
 * Memory, disk, uptime and interface readings are taken on every call, so two renders can differ.
 * Failures to read the host name, disk store or interface list become placeholder text instead of
 * propagating.
 */
package com.lanvivio.banner;

import com.lanvivio.HikariHolder;
import com.lanvivio.IntPair;
import com.lanvivio.error.LicenseLoader;
import com.google.common.base.Strings;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public final class StartupBanner {

  /**
   * Labels are left-padded to this width. Longer labels are not cut, so they push their value
   * further right.
   */
  private static final int LABEL_WIDTH = 10;
  private static final DateTimeFormatter instantFormatter = DateTimeFormatter.ISO_INSTANT;

  private final IntPair runtimePool;
  private final HikariHolder runtimeDb;
  private final IntPair backgroundPool;
  private final HikariHolder backgroundDb;
  private final LicenseLoader license;
  /**
   * Status and message always come from this result, while the detailed fields come from license's
   * summary when one exists.
   */
  private final LicenseLoader.LoadResult licenseStatus;
  private final int workerCount;
  private final String executorName;
  private final String dashboard;
  private final String storageKind;
  private final Path dataDir;
  private final int restPort;
  private final int grpcPort;
  private final String restBind;
  private final String grpcBind;
  private final boolean prometheusEnabled;
  private final String prometheusPath;
  private final String prometheusAuthHeader;

  public StartupBanner(
      IntPair runtimePool,
      HikariHolder runtimeDb,
      IntPair backgroundPool,
      HikariHolder backgroundDb,
      LicenseLoader license,
      LicenseLoader.LoadResult licenseStatus,
      int workerCount,
      String executorName,
      String dashboard,
      String storageKind,
      Path dataDir,
      int restPort,
      int grpcPort,
      String restBind,
      String grpcBind,
      boolean prometheusEnabled,
      String prometheusPath,
      String prometheusAuthHeader) {
    // Every reference except prometheusPath and prometheusAuthHeader must be non-null; a null or
    // blank auth header is reported as auth=none.
    this.runtimePool = Objects.requireNonNull(runtimePool);
    this.runtimeDb = Objects.requireNonNull(runtimeDb);
    this.backgroundPool = Objects.requireNonNull(backgroundPool);
    this.backgroundDb = Objects.requireNonNull(backgroundDb);
    this.license = Objects.requireNonNull(license);
    this.licenseStatus = Objects.requireNonNull(licenseStatus);
    this.workerCount = workerCount;
    this.executorName = Objects.requireNonNull(executorName);
    this.dashboard = Objects.requireNonNull(dashboard);
    this.storageKind = Objects.requireNonNull(storageKind);
    this.dataDir = Objects.requireNonNull(dataDir);
    this.restPort = restPort;
    this.grpcPort = grpcPort;
    this.restBind = Objects.requireNonNull(restBind);
    this.grpcBind = Objects.requireNonNull(grpcBind);
    this.prometheusEnabled = prometheusEnabled;
    this.prometheusPath = prometheusPath;
    this.prometheusAuthHeader = prometheusAuthHeader;
  }

  /**
   * The leading newline starts the banner on its own line when the string is appended to a log
   * prefix; every status line ends with a newline.
   */
  public String render() {
    StringBuilder builder = new StringBuilder();
    builder.append('\n');
    builder.append("┏━╸┏━┓┏━┓╺┳┓┏┳┓┏━╸┏┳┓\n");
    builder.append("┃╺┓┃ ┃┃ ┃ ┃┃┃┃┃┣╸ ┃┃┃\n");
    builder.append("┗━┛┗━┛┗━┛╺┻┛╹ ╹┗━╸╹ ╹\n");
    for (BannerLine line : statusLines()) {
      builder.append(formatLine(line.label(), line.value())).append('\n');
    }
    return builder.toString();
  }

  /**
   * List order is the printed order, and each empty-label continuation line depends on directly
   * following the labelled line it belongs to.
   */
  public List<BannerLine> statusLines() {
    List<BannerLine> entries = new ArrayList<>();
    entries.add(new BannerLine("System", systemInfo()));
    entries.add(new BannerLine("Process", processInfo()));
    entries.add(new BannerLine("Crypto", cryptoInfo()));
    entries.addAll(networkInfo());
    entries.addAll(databaseInfo());
    entries.addAll(licenseInfo());
    entries.add(new BannerLine("Background", workersInfo()));
    entries.add(new BannerLine("Monitoring", prometheusInfo()));
    return entries;
  }

  /**
   * Physical memory is read only when the platform bean is the com.sun.management subtype;
   * otherwise totals stay -1 and the text becomes mem=unavailable.
   */
  private String systemInfo() {
    int availableProcessors = Runtime.getRuntime().availableProcessors();
    long freeMem = -1;
    long totalMem = -1;
    if (ManagementFactory.getOperatingSystemMXBean()
        instanceof OperatingSystemMXBean operatingSystemMXBean) {
      freeMem = operatingSystemMXBean.getFreePhysicalMemorySize();
      totalMem = operatingSystemMXBean.getTotalPhysicalMemorySize();
    }
    String mem =
        totalMem > 0
            ? String.format(
                Locale.US, "mem=%s free/%s total", formatBytes(freeMem), formatBytes(totalMem))
            : "mem=unavailable";
    // Disk figures describe the file store that holds the normalized absolute working directory,
    // which is also printed so the reader knows which volume was measured.
    Path cwd = Paths.get(".").toAbsolutePath().normalize();
    String disk;
    try {
      FileStore fileStore = Files.getFileStore(cwd);
      disk =
          String.format(
              Locale.US,
              "disk=%s free/%s total (%s)",
              formatBytes(fileStore.getUsableSpace()),
              formatBytes(fileStore.getTotalSpace()),
              cwd);
    } catch (IOException ioe) {
      disk = String.format("disk=unavailable (%s)", cwd);
    }
    return String.format(Locale.US, "cpu=%d cores  %s  %s", availableProcessors, mem, disk);
  }

  private String processInfo() {
    Runtime runtime = Runtime.getRuntime();
    long maxHeap = runtime.maxMemory();
    // Used heap is committed memory minus its free part, so it excludes heap that is reserved but
    // not yet committed.
    long usedHeap = runtime.totalMemory() - runtime.freeMemory();
    Duration uptime = Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime());
    long pid = ProcessHandle.current().pid();
    String uptimeText = formatUptime(uptime);
    return String.format(
        Locale.US,
        "pid=%d uptime=%s heap used=%s max=%s",
        pid,
        uptimeText,
        formatBytes(usedHeap),
        formatBytes(maxHeap));
  }

  private String cryptoInfo() {
    // Providers are looked up by their registered names; an unregistered provider yields null and
    // is printed as unavailable.
    Provider bcfips = Security.getProvider("BCFIPS");
    Provider bcjsse = Security.getProvider("BCJSSE");
    // The approved_only suffix appears only when the system property is set to non-blank text, and
    // only on the jce part.
    String approvedOnly = System.getProperty("org.bouncycastle.fips.approved_only");
    String approvedSuffix =
        (approvedOnly == null || approvedOnly.isBlank())
            ? ""
            : " (approved_only=" + approvedOnly + ")";
    String jce =
        bcfips != null
            ? String.format("jce=%s %s%s", bcfips.getName(), providerVersion(bcfips), approvedSuffix)
            : "jce=unavailable";
    String tls =
        bcjsse != null
            ? String.format("tls=%s %s", bcjsse.getName(), providerVersion(bcjsse))
            : "tls=unavailable";
    return jce + "  " + tls;
  }

  /**
   * Prefers the provider's version string and falls back to its numeric version, so a blank string
   * such as "" gives, for example, "2.0".
   */
  private static String providerVersion(Provider provider) {
    String versionStr = provider.getVersionStr();
    if (versionStr != null && !versionStr.isBlank()) {
      return versionStr;
    }
    return Double.toString(provider.getVersion());
  }

  /**
   * When metrics are enabled, the path and the configured auth header text are printed verbatim.
   */
  private String prometheusInfo() {
    if (!prometheusEnabled) {
      return "prometheus=disabled";
    }
    String authText =
        (prometheusAuthHeader == null || prometheusAuthHeader.isBlank())
            ? "auth=none"
            : "header=" + prometheusAuthHeader;
    return String.format(Locale.US, "prometheus=%s  %s", prometheusPath, authText);
  }

  /**
   * Returns a labelled Network line with host and addresses, then an unlabelled line with the REST
   * and gRPC ports and bind addresses.
   */
  private List<BannerLine> networkInfo() {
    List<BannerLine> lines = new ArrayList<>();
    String hostName;
    try {
      // The broad catch covers resolution failures of any kind, so the banner still renders with
      // host=unknown.
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      hostName = "unknown";
      Logger.debug(e, "Unable to resolve local host name; defaulting to 'unknown'");
    }
    // Insertion-ordered sets drop addresses seen on several interfaces and keep enumeration order,
    // which decides which two joinAddresses shows.
    Set<String> ipv4 = new LinkedHashSet<>();
    Set<String> ipv6 = new LinkedHashSet<>();
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces can return null when the machine reports no interfaces.
      if (interfaces != null) {
        while (interfaces.hasMoreElements()) {
          NetworkInterface nif = interfaces.nextElement();
          // Down, loopback and virtual subinterfaces are skipped, so only active physical-style
          // interfaces contribute addresses.
          if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) {
            continue;
          }
          Enumeration<InetAddress> addresses = nif.getInetAddresses();
          while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            // Loopback addresses are also skipped when they are bound to an otherwise non-loopback
            // interface.
            if (address.isLoopbackAddress()) {
              continue;
            }
            // The zone suffix is removed before insertion, so fe80::1%eth0 and fe80::1%eth1
            // collapse into one entry.
            String text = stripPercentSuffix(address.getHostAddress());
            if (address instanceof Inet4Address) {
              ipv4.add(text);
            } else if (address instanceof Inet6Address) {
              ipv6.add(text);
            }
          }
        }
      }
    } catch (SocketException e) {
      // Addresses collected before the exception are kept and still printed.
      Logger.debug(e, "Unable to enumerate network interfaces for startup banner");
    }
    lines.add(
        new BannerLine(
            "Network",
            String.format(
                Locale.US,
                "host=%s ipv4=%s ipv6=%s",
                hostName,
                joinAddresses(ipv4),
                joinAddresses(ipv6))));
    lines.add(
        new BannerLine(
            "",
            String.format(
                Locale.US,
                "ports: REST :%d (%s)  gRPC :%d (%s)",
                restPort,
                restBind,
                grpcPort,
                grpcBind)));
    return lines;
  }

  /**
   * IntPair first and second are reported as the pool minimum and maximum; the background pool
   * goes on an unlabelled continuation line.
   */
  private List<BannerLine> databaseInfo() {
    List<BannerLine> lines = new ArrayList<>();
    String runtimeLine =
        String.format(
            Locale.US,
            "runtime pool min=%d max=%d url=%s user=%s",
            runtimePool.first(),
            runtimePool.second(),
            describeJdbcUrl(runtimeDb.config().getJdbcUrl()),
            orDefault(runtimeDb.config().getUsername(), "n/a"));
    String backgroundLine =
        String.format(
            Locale.US,
            "background pool min=%d max=%d url=%s user=%s",
            backgroundPool.first(),
            backgroundPool.second(),
            describeJdbcUrl(backgroundDb.config().getJdbcUrl()),
            orDefault(backgroundDb.config().getUsername(), "n/a"));
    lines.add(new BannerLine("Database", runtimeLine));
    lines.add(new BannerLine("", backgroundLine));
    return lines;
  }

  /**
   * With a summary present this yields two lines, identity plus file details; otherwise one line
   * with status and a message cut to 80 characters.
   */
  private List<BannerLine> licenseInfo() {
    ArrayList<BannerLine> lines = new ArrayList<>();
    license.getSummary().ifPresentOrElse(
        summary -> {
          // Expiry is printed in ISO-8601 UTC form, or n/a when the summary has no end date.
          String expires = summary.getNotAfter().map(StartupBanner::formatInstant).orElse("n/a");
          lines.add(
              new BannerLine(
                  "License",
                  String.format(
                      Locale.US,
                      "status=%s id=%s issuer=%s product=%s expires=%s",
                      licenseStatus.getStatus(),
                      orDefault(summary.getLicenseId(), "n/a"),
                      orDefault(summary.getIssuer(), "n/a"),
                      orDefault(summary.getProductCode(), "n/a"),
                      expires)));
          // The hash is shortened to 12 characters, and holderInfo adds its own leading space or
          // nothing at all.
          lines.add(
              new BannerLine(
                  "",
                  String.format(
                      Locale.US,
                      "file=%s sha=%s size=%s dir=%s%s",
                      summary.getFingerprint().getName(),
                      shortHash(summary.getFingerprint().getSha256()),
                      formatBytes(summary.getFingerprint().getSize()),
                      dataDir,
                      holderInfo(summary))));
        },
        () ->
            lines.add(
                new BannerLine(
                    "License",
                    String.format(
                        Locale.US,
                        "status=%s message=%s",
                        licenseStatus.getStatus(),
                        truncate(licenseStatus.getMessage(), 80)))));
    return lines;
  }

  private String workersInfo() {
    return String.format(
        Locale.US,
        "workers=%d executor=%s storage=%s dashboard=%s",
        workerCount,
        executorName,
        storageKind,
        dashboard);
  }

  /**
   * Either name alone is shown by itself; both give partner/customer, e.g. partner "A" and
   * customer "B" give " holder=A/B", while two blank names add nothing.
   */
  private static String holderInfo(LicenseLoader.LicenseSummary summary) {
    String partner = orDefault(summary.getPartnerName(), "");
    String customer = orDefault(summary.getEndCustomerName(), "");
    if (partner.isEmpty() && customer.isEmpty()) {
      return "";
    }
    if (!partner.isEmpty() && !customer.isEmpty()) {
      return " holder=" + partner + "/" + customer;
    }
    return " holder=" + (!partner.isEmpty() ? partner : customer);
  }

  /**
   * A null or blank label becomes ten spaces, so continuation values line up under the previous
   * value; "Network" becomes "Network   | " before the value.
   */
  private static String formatLine(String label, String value) {
    String safeLabel = Strings.nullToEmpty(label).trim();
    String padded;
    if (safeLabel.isEmpty()) {
      padded = " ".repeat(LABEL_WIDTH);
    } else {
      padded = String.format("%-" + LABEL_WIDTH + "s", safeLabel);
    }
    return padded + "| " + value;
  }

  /**
   * Negative durations clamp to zero, and hours appear only from one hour on: 3725 s gives
   * 01:02:05, 125 s gives 02:05. Hours do not wrap at 24.
   */
  private static String formatUptime(Duration uptime) {
    long totalSeconds = Math.max(0, uptime.toSeconds());
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds % 3600) / 60;
    long seconds = totalSeconds % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%02d:%02d", minutes, seconds);
  }

  // Human-readable binary size (1024 base), unit prefix capped at P.
  private static String formatBytes(long bytes) {
    if (bytes < 0) {
      return "n/a";
    }
    if (bytes < 1024) {
      return bytes + " B";
    }
    // exp is the whole number of 1024 steps: 1536 gives exp 1 and "1.5 KB", and 150 MiB gives exp
    // 2 and value 150, shown as "150 MB" because values of 100 or more drop the decimal.
    int exp = (int) (Math.log(bytes) / Math.log(1024));
    char pre = "KMGTPE".charAt(Math.min(exp, 5) - 1);
    double value = bytes / Math.pow(1024, exp);
    String pattern = value >= 100 ? "%.0f %sB" : "%.1f %sB";
    return String.format(Locale.US, pattern, value, pre);
  }

  /**
   * ISO_INSTANT prints UTC with a trailing Z, e.g. 2030-01-01T00:00:00Z style output.
   */
  private static String formatInstant(Instant instant) {
    return instantFormatter.format(instant);
  }

  // Shows at most two addresses, followed by a count of the rest.
  private static String joinAddresses(Set<String> addresses) {
    if (addresses.isEmpty()) {
      return "none";
    }
    List<String> ordered = new ArrayList<>(addresses);
    int max = 2;
    if (ordered.size() <= max) {
      return String.join(", ", ordered);
    }
    // With five addresses, the first two are joined and " (+3)" is appended.
    return String.join(", ", ordered.subList(0, max))
        + String.format(Locale.US, " (+%d)", ordered.size() - max);
  }

  // Drops an IPv6 zone/scope id such as "%eth0".
  private static String stripPercentSuffix(String address) {
    int idx = address.indexOf('%');
    return idx >= 0 ? address.substring(0, idx) : address;
  }

  /**
   * Blank text is treated like null, so whitespace-only usernames or license fields show the
   * fallback.
   */
  private static String orDefault(@Nullable String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  // Reduces a JDBC URL to host[:port][/path]; falls back to the raw URL when it cannot be parsed.
  private static String describeJdbcUrl(@Nullable String url) {
    if (url == null || url.isBlank()) {
      return "unknown";
    }
    String normalized = url.startsWith("jdbc:") ? url.substring("jdbc:".length()) : url;
    try {
      URI uri = URI.create(normalized);
      String host = uri.getHost();
      String path = uri.getPath();
      int port = uri.getPort();
      if (host == null) {
        return url;
      }
      StringBuilder sb = new StringBuilder(host);
      if (port != -1) {
        sb.append(':').append(port);
      }
      if (path != null && !path.isBlank()) {
        sb.append('/');
        sb.append(path.startsWith("/") ? path.substring(1) : path);
      }
      return sb.toString();
    } catch (IllegalArgumentException ignore) {
      return url;
    }
  }

  /**
   * The result never exceeds maxLen characters including the ellipsis: 100 characters with maxLen
   * 80 become 79 characters plus "…". A null message becomes empty.
   */
  private static String truncate(@Nullable String text, int maxLen) {
    if (text == null) {
      return "";
    }
    if (text.length() <= maxLen) {
      return text;
    }
    return text.substring(0, Math.max(0, maxLen - 1)) + "…";
  }

  /**
   * A blank hash yields empty text, so the line shows "sha=" with nothing after it.
   */
  private static String shortHash(@Nullable String hash) {
    if (hash == null || hash.isBlank()) {
      return "";
    }
    return hash.length() <= 12 ? hash : hash.substring(0, 12) + "…";
  }

  /**
   * An empty label marks a continuation of the previous labelled line; statusLines exposes these
   * records so callers can lay out lines themselves.
   */
  public record BannerLine(String label, String value) {}
}
