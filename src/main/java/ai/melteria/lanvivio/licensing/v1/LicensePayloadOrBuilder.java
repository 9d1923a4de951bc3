package ai.melteria.lanvivio.licensing.v1;

/**
 * Read-only view shared by LicensePayload and its builder, so code that only reads license fields
 * can accept either one.
 */
public interface LicensePayloadOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The licenseId.
   */
  String getLicenseId();
  /**
   * @return The bytes for licenseId.
   */
  com.google.protobuf.ByteString
      getLicenseIdBytes();

  /**
   * @return The productCode.
   */
  String getProductCode();
  /**
   * @return The bytes for productCode.
   */
  com.google.protobuf.ByteString
      getProductCodeBytes();

  /**
   * @return The issuer.
   */
  String getIssuer();
  /**
   * @return The bytes for issuer.
   */
  com.google.protobuf.ByteString
      getIssuerBytes();

  /**
   * @return The partnerName.
   */
  String getPartnerName();
  /**
   * @return The bytes for partnerName.
   */
  com.google.protobuf.ByteString
      getPartnerNameBytes();

  /**
   * @return The endCustomerName.
   */
  String getEndCustomerName();
  /**
   * @return The bytes for endCustomerName.
   */
  com.google.protobuf.ByteString
      getEndCustomerNameBytes();

  /**
   * @return The partnerOrderRef.
   */
  String getPartnerOrderRef();
  /**
   * @return The bytes for partnerOrderRef.
   */
  com.google.protobuf.ByteString
      getPartnerOrderRefBytes();

  /**
   * @return The notBeforeEpochMs.
   */
  long getNotBeforeEpochMs();

  /**
   * @return The notAfterEpochMs.
   */
  long getNotAfterEpochMs();

  /**
   * @return The offlineGraceDays.
   */
  int getOfflineGraceDays();

  /**
   * @return The revocationApi.
   */
  String getRevocationApi();
  /**
   * @return The bytes for revocationApi.
   */
  com.google.protobuf.ByteString
      getRevocationApiBytes();

  /**
   * @return The telemetryRequired.
   */
  boolean getTelemetryRequired();

  /**
   * @return The reportIntervalDays.
   */
  int getReportIntervalDays();

  /**
   * @return The issuedByEmail.
   */
  String getIssuedByEmail();
  /**
   * @return The bytes for issuedByEmail.
   */
  com.google.protobuf.ByteString
      getIssuedByEmailBytes();

  /**
   * @return Whether the caps field is set.
   */
  boolean hasCaps();
  /**
   * @return The caps.
   */
  LicensePayload.EnforcementCaps getCaps();
  /**
   * Like getCaps, this never yields null when caps is unset, so hasCaps is the only way to tell an
   * absent caps field from an empty one.
   */
  LicensePayload.EnforcementCapsOrBuilder getCapsOrBuilder();

  /**
   * @return Whether the telemetryConfig field is set.
   */
  boolean hasTelemetryConfig();
  /**
   * @return The telemetryConfig.
   */
  LicensePayload.TelemetryConfig getTelemetryConfig();
  /**
   * The same rule applies here: call hasTelemetryConfig to tell an unset telemetryConfig from a
   * default one.
   */
  LicensePayload.TelemetryConfigOrBuilder getTelemetryConfigOrBuilder();

  /**
   * @return Whether the partnerPayload field is set.
   */
  boolean hasPartnerPayload();
  /**
   * @return The partnerPayload.
   */
  com.google.protobuf.Any getPartnerPayload();
  /**
   * partnerPayload is a protobuf Any, so the reader must check its type URL or unpack it to the
   * expected message type before reading fields.
   */
  com.google.protobuf.AnyOrBuilder getPartnerPayloadOrBuilder();
}
