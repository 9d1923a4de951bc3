/*
 * Builds and holds the protobuf schema for license messages: a top-level License plus a
 * LicensePayload whose nested types cover enforcement caps, telemetry settings, rate-limit buckets
 * with refill policies, endpoint matchers and storage limits. A static initializer runs once when
 * the class loads. It parses the serialized schema into a FileDescriptor, then looks up each
 * message descriptor by position and pairs it with a FieldAccessorTable that names its fields. The
 * package-private static fields are what the message classes in this package read for reflection,
 * so all of them are assigned before the static block finishes. getDescriptor hands the parsed
 * file to callers.
 */
package ai.melteria.lanvivio.licensing.v1;

import com.google.protobuf.GeneratedFile;
import com.google.protobuf.RuntimeVersion;

/**
 * Holds only static schema state and is tied to the protobuf runtime through the GeneratedFile
 * base class. Being final with a private constructor, it can be neither subclassed nor
 * instantiated.
 */
public final class LicenseOuterClass extends GeneratedFile {
  /**
   * Nothing calls this; the class is used only through its static members.
   */
  private LicenseOuterClass() {}
  /**
   * The body is empty, so this adds nothing to whatever registry is passed and returns at once.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Lets callers holding a full ExtensionRegistry call the same entry point and get the same no-op
   * behavior as the Lite form.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the ExtensionRegistryLite overload at compile time. Without it, this call
    // would resolve to this same method and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of the payload message, set from top-level message index 0 in the static block. It
   * is read by the message classes in this package.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_descriptor;
  /**
   * Names the payload's sixteen fields in camel case, from LicenseId through PartnerPayload. The
   * static block builds it right after its descriptor is assigned.
   */
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_fieldAccessorTable;
  /**
   * Each later descriptor and accessor-table pair follows the same pattern for one type nested in
   * the payload. This pair is nested type 0, whose table names Buckets and StorageLimits.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_fieldAccessorTable;
  /**
   * Nested type 1, whose table names TelemetrySecret and HmacKeyId.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_fieldAccessorTable;
  /**
   * Nested type 2, whose table names Id, Capacity, Refill, InitialTokens and Endpoints.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_fieldAccessorTable;
  /**
   * Nested type 3, whose table lists four refill variants followed by the oneof name Policy.
   * Within one policy, at most one of those variants is set.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_fieldAccessorTable;
  /**
   * Nested types 4 through 7 are the refill variants. Every one of their tables starts with Tokens
   * and Period.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_fieldAccessorTable;
  /**
   * Nested type 8, whose table names Value and Unit.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_Duration_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_Duration_fieldAccessorTable;
  /**
   * Nested type 9, pairing a Service entry with a Method entry.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_fieldAccessorTable;
  /**
   * Nested types 10 and 11 have the same shape: Wildcard or Name, grouped under the oneof Matcher
   * so only one can be set at a time.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_fieldAccessorTable;
  /**
   * Nested type 12 has no fields or oneofs, so its accessor table is built from an empty name
   * array.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_fieldAccessorTable;
  /**
   * Nested type 13 picks one of Database, Table or RowCount through the oneof Measurement. Nested
   * types 14 to 16 hold the limit values for each choice.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_fieldAccessorTable;
  /**
   * Descriptor of the second top-level message, fetched with getMessageType(1) once the payload
   * types are all set up.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_License_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable
    internal_static_lanvivio_licensing_v1_License_fieldAccessorTable;

  /**
   * Returns the FileDescriptor built in the static block. A caller outside class initialization
   * triggers that block before this method runs, so it receives the parsed file.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Written once by the static block and afterwards read only through getDescriptor.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Checks at class load that the protobuf runtime on the classpath accepts the version listed
    // here. If it does not, the check throws, and class initialization fails before any descriptor
    // is built.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4, 33, 5, "", "LicenseOuterClass");
    // The serialized schema, split into concatenated string pieces that the runtime treats as raw
    // bytes. Any change to an escape sequence changes those bytes and can make the parse below
    // fail.
    java.lang.String[] descriptorData = {
      "\n#lanvivio/licensing/v1/license.proto\022\025l" +
      "anvivio.licensing.v1\032\031google/protobuf/an" +
      "y.proto\"\361\027\n\016LicensePayload\022\022\n\nlicense_id" +
      "\030\001 \001(\t\022\024\n\014product_code\030\002 \001(\t\022\016\n\006issuer\030\003" +
      " \001(\t\022\024\n\014partner_name\030\004 \001(\t\022\031\n\021end_custom" +
      "er_name\030\005 \001(\t\022\031\n\021partner_order_ref\030\006 \001(\t" +
      "\022\033\n\023not_before_epoch_ms\030\n \001(\003\022\032\n\022not_aft" +
      "er_epoch_ms\030\013 \001(\003\022\032\n\022offline_grace_days\030" +
      "\014 \001(\r\022\026\n\016revocation_api\030\r \001(\t\022\032\n\022telemet" +
      "ry_required\030\016 \001(\010\022\034\n\024report_interval_day" +
      "s\030\017 \001(\r\022\027\n\017issued_by_email\030\020 \001(\t\022C\n\004caps" +
      "\030\024 \001(\01325.lanvivio.licensing.v1.LicensePa" +
      "yload.EnforcementCaps\022O\n\020telemetry_confi" +
      "g\030\025 \001(\01325.lanvivio.licensing.v1.LicenseP" +
      "ayload.TelemetryConfig\022-\n\017partner_payloa" +
      "d\030d \001(\0132\024.google.protobuf.Any\032\245\001\n\017Enforc" +
      "ementCaps\022F\n\007buckets\030\001 \003(\01325.lanvivio.li" +
      "censing.v1.LicensePayload.RateLimitBucke" +
      "t\022J\n\016storage_limits\030\002 \003(\01322.lanvivio.lic" +
      "ensing.v1.LicensePayload.StorageLimit\032@\n" +
      "\017TelemetryConfig\022\030\n\020telemetry_secret\030\001 \001" +
      "(\014\022\023\n\013hmac_key_id\030\002 \001(\r\032\355\001\n\017RateLimitBuc" +
      "ket\022\n\n\002id\030\001 \001(\t\022\020\n\010capacity\030\002 \001(\r\022B\n\006ref" +
      "ill\030\003 \001(\01322.lanvivio.licensing.v1.Licens" +
      "ePayload.RefillPolicy\022\033\n\016initial_tokens\030" +
      "\004 \001(\rH\000\210\001\001\022H\n\tendpoints\030\005 \003(\01325.lanvivio" +
      ".licensing.v1.LicensePayload.EndpointPat" +
      "ternB\021\n\017_initial_tokens\032\353\002\n\014RefillPolicy" +
      "\022D\n\006greedy\030\001 \001(\01322.lanvivio.licensing.v1" +
      ".LicensePayload.GreedyRefillH\000\022H\n\010interv" +
      "al\030\002 \001(\01324.lanvivio.licensing.v1.License" +
      "Payload.IntervalRefillH\000\022W\n\020interval_ali" +
      "gned\030\003 \001(\0132;.lanvivio.licensing.v1.Licen" +
      "sePayload.IntervalAlignedRefillH\000\022h\n\031int" +
      "erval_aligned_adaptive\030\004 \001(\0132C.lanvivio." +
      "licensing.v1.LicensePayload.IntervalAlig" +
      "nedAdaptiveRefillH\000B\010\n\006policy\032^\n\014GreedyR" +
      "efill\022\016\n\006tokens\030\001 \001(\r\022>\n\006period\030\002 \001(\0132.." +
      "lanvivio.licensing.v1.LicensePayload.Dur" +
      "ation\032`\n\016IntervalRefill\022\016\n\006tokens\030\001 \001(\r\022" +
      ">\n\006period\030\002 \001(\0132..lanvivio.licensing.v1." +
      "LicensePayload.Duration\032\213\001\n\025IntervalAlig" +
      "nedRefill\022\016\n\006tokens\030\001 \001(\r\022>\n\006period\030\002 \001(" +
      "\0132..lanvivio.licensing.v1.LicensePayload" +
      ".Duration\022\"\n\032first_refill_time_epoch_ms\030" +
      "\003 \001(\003\032\223\001\n\035IntervalAlignedAdaptiveRefill\022" +
      "\016\n\006tokens\030\001 \001(\r\022>\n\006period\030\002 \001(\0132..lanviv" +
      "io.licensing.v1.LicensePayload.Duration\022" +
      "\"\n\032first_refill_time_epoch_ms\030\003 \001(\003\032[\n\010D" +
      "uration\022\r\n\005value\030\001 \001(\004\022@\n\004unit\030\002 \001(\01622.l" +
      "anvivio.licensing.v1.LicensePayload.Dura" +
      "tionUnit\032\235\001\n\017EndpointPattern\022E\n\007service\030" +
      "\001 \001(\01324.lanvivio.licensing.v1.LicensePay" +
      "load.ServiceMatcher\022C\n\006method\030\002 \001(\01323.la" +
      "nvivio.licensing.v1.LicensePayload.Metho" +
      "dMatcher\032v\n\016ServiceMatcher\022I\n\010wildcard\030\001" +
      " \001(\01325.lanvivio.licensing.v1.LicensePayl" +
      "oad.WildcardMatcherH\000\022\016\n\004name\030\002 \001(\tH\000B\t\n" +
      "\007matcher\032u\n\rMethodMatcher\022I\n\010wildcard\030\001 " +
      "\001(\01325.lanvivio.licensing.v1.LicensePaylo" +
      "ad.WildcardMatcherH\000\022\016\n\004name\030\002 \001(\tH\000B\t\n\007" +
      "matcher\032\021\n\017WildcardMatcher\032\354\001\n\014StorageLi" +
      "mit\022F\n\010database\030\001 \001(\01322.lanvivio.licensi" +
      "ng.v1.LicensePayload.DatabaseSizeH\000\022@\n\005t" +
      "able\030\002 \001(\0132/.lanvivio.licensing.v1.Licen" +
      "sePayload.TableSizeH\000\022C\n\trow_count\030\003 \001(\013" +
      "2..lanvivio.licensing.v1.LicensePayload." +
      "RowCountH\000B\r\n\013measurement\032!\n\014DatabaseSiz" +
      "e\022\021\n\tmax_bytes\030\001 \001(\004\032v\n\tTableSize\022\023\n\013tab" +
      "le_names\030\001 \003(\t\022\021\n\tmax_bytes\030\002 \001(\004\022A\n\004mod" +
      "e\030\003 \001(\01623.lanvivio.licensing.v1.LicenseP" +
      "ayload.TableSizeMode\0320\n\010RowCount\022\022\n\ntabl" +
      "e_name\030\001 \001(\t\022\020\n\010max_rows\030\002 \001(\004\"\221\001\n\014Durat" +
      "ionUnit\022\035\n\031DURATION_UNIT_UNSPECIFIED\020\000\022\017" +
      "\n\013NANOSECONDS\020\001\022\020\n\014MICROSECONDS\020\002\022\020\n\014MIL" +
      "LISECONDS\020\003\022\013\n\007SECONDS\020\004\022\013\n\007MINUTES\020\005\022\t\n" +
      "\005HOURS\020\006\022\010\n\004DAYS\020\007\"W\n\rTableSizeMode\022\037\n\033T" +
      "ABLE_SIZE_MODE_UNSPECIFIED\020\000\022\021\n\rRELATION" +
      "_ONLY\020\001\022\022\n\016TOTAL_RELATION\020\002\"\366\001\n\007License\022" +
      "6\n\007payload\030\001 \001(\0132%.lanvivio.licensing.v1" +
      ".LicensePayload\0226\n\007sig_alg\030\002 \001(\0162%.lanvi" +
      "vio.licensing.v1.License.SigAlg\022\016\n\006key_i" +
      "d\030\003 \001(\t\022\021\n\tsignature\030\004 \001(\014\"X\n\006SigAlg\022\026\n\022" +
      "SIGALG_UNSPECIFIED\020\000\022\013\n\007ED25519\020\001\022\022\n\016RSA" +
      "_PSS_SHA256\020\002\022\025\n\021ECDSA_P256_SHA256\020\003B%\n!" +
      "ai.melteria.lanvivio.licensing.v1P\001b\006pro" +
      "to3"
    };
    // Joins and parses the schema bytes into a FileDescriptor, linked against the Any descriptor
    // given as its single dependency. The dependency array must list the schema's imports in
    // order, or building the file fails.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
        });
    // Top-level messages are fetched by declaration position. Index 0 here and index 1 further
    // down must follow the schema's order; swapped, each accessor table would be bound to the
    // wrong message.
    internal_static_lanvivio_licensing_v1_LicensePayload_descriptor =
      getDescriptor().getMessageType(0);
    // The runtime derives getter and setter names from these strings. Their order must match the
    // fields' declaration order, and a misspelled or missing entry makes accessor setup fail the
    // first time the table is used.
    internal_static_lanvivio_licensing_v1_LicensePayload_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_descriptor,
        new java.lang.String[] { "LicenseId", "ProductCode", "Issuer", "PartnerName", "EndCustomerName", "PartnerOrderRef", "NotBeforeEpochMs", "NotAfterEpochMs", "OfflineGraceDays", "RevocationApi", "TelemetryRequired", "ReportIntervalDays", "IssuedByEmail", "Caps", "TelemetryConfig", "PartnerPayload", });
    // Nested types are looked up by position through the payload descriptor, from 0 up to 16. For
    // example, getNestedType(3) returns the fourth nested type, the refill policy.
    internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(0);
    internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_descriptor,
        new java.lang.String[] { "Buckets", "StorageLimits", });
    // Position 1 must stay in step with the declaration order in the schema, like every other
    // index in this block.
    internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(1);
    internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_descriptor,
        new java.lang.String[] { "TelemetrySecret", "HmacKeyId", });
    // The five names must follow the bucket's field order, so adding a field to the schema means
    // adding its name here at the matching position.
    internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(2);
    internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_descriptor,
        new java.lang.String[] { "Id", "Capacity", "Refill", "InitialTokens", "Endpoints", });
    // Four variant fields come first, then Policy. Oneof names always follow every field name in
    // these arrays.
    internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(3);
    internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_descriptor,
        new java.lang.String[] { "Greedy", "Interval", "IntervalAligned", "IntervalAlignedAdaptive", "Policy", });
    // Positions 4 and 5 use identical name lists. Each table is still bound to its own descriptor,
    // so the two types stay separate.
    internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(4);
    internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", });
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(5);
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", });
    // The aligned variants at positions 6 and 7 add FirstRefillTimeEpochMs as a third name after
    // Tokens and Period.
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(6);
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", "FirstRefillTimeEpochMs", });
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(7);
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", "FirstRefillTimeEpochMs", });
    // Position 8 has only two names, so adding a field to that type would mean extending this
    // array too.
    internal_static_lanvivio_licensing_v1_LicensePayload_Duration_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(8);
    internal_static_lanvivio_licensing_v1_LicensePayload_Duration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_Duration_descriptor,
        new java.lang.String[] { "Value", "Unit", });
    // Position 9 names Service and Method, each of which refers to one of the matcher types
    // fetched next.
    internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(9);
    internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_descriptor,
        new java.lang.String[] { "Service", "Method", });
    // Two field names plus the oneof Matcher make three entries. Dropping Matcher would misalign
    // the table with the descriptor's oneof list.
    internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(10);
    internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_descriptor,
        new java.lang.String[] { "Wildcard", "Name", "Matcher", });
    internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(11);
    internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_descriptor,
        new java.lang.String[] { "Wildcard", "Name", "Matcher", });
    // Even with no fields, an empty array still yields a usable table. Adding a field to this type
    // would require a matching name here.
    internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(12);
    internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_descriptor,
        new java.lang.String[] { });
    // Three field names plus the oneof Measurement. This makes the database, table and row-count
    // limits mutually exclusive within one entry.
    internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(13);
    internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_descriptor,
        new java.lang.String[] { "Database", "Table", "RowCount", "Measurement", });
    // DatabaseSize and TableSize both name MaxBytes. RowCount, at position 16, instead uses
    // MaxRows together with a TableName.
    internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(14);
    internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_descriptor,
        new java.lang.String[] { "MaxBytes", });
    // TableSize adds TableNames and Mode around its MaxBytes, and the three must stay in
    // declaration order.
    internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(15);
    internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_descriptor,
        new java.lang.String[] { "TableNames", "MaxBytes", "Mode", });
    internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedType(16);
    internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_descriptor,
        new java.lang.String[] { "TableName", "MaxRows", });
    // Reads through getDescriptor() rather than the field directly; both refer to the same object
    // once the parse above has run.
    internal_static_lanvivio_licensing_v1_License_descriptor =
      getDescriptor().getMessageType(1);
    // Payload, SigAlg, KeyId and Signature, in that order, must track the License fields as
    // declared in the schema bytes.
    internal_static_lanvivio_licensing_v1_License_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_License_descriptor,
        new java.lang.String[] { "Payload", "SigAlg", "KeyId", "Signature", });
    // Runs only after every descriptor and accessor table is assigned. It resolves language
    // features across the file and freezes them, so later reads see fixed values.
    descriptor.resolveAllFeaturesImmutable();
    // Touches the Any descriptor once more, so that dependency's class is fully initialized by the
    // time this class finishes loading.
    com.google.protobuf.AnyProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
