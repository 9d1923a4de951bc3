package lanvivio.v1;

public final class BackgroundJob extends com.google.protobuf.GeneratedFile {
  private BackgroundJob() {}
  static {
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 5,
      /* suffix= */ "",
      "BackgroundJob");
  }
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code lanvivio.v1.BackgroundJobStatus}
   */
  public enum BackgroundJobStatus
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <pre>
     * Unspecified status - default/invalid
     * </pre>
     *
     * <code>BACKGROUND_JOB_STATUS_UNSPECIFIED = 0;</code>
     */
    BACKGROUND_JOB_STATUS_UNSPECIFIED(0),
    /**
     * <pre>
     * Job is queued and waiting to run
     * </pre>
     *
     * <code>BACKGROUND_JOB_PENDING = 1;</code>
     */
    BACKGROUND_JOB_PENDING(1),
    /**
     * <pre>
     * Job is currently executing
     * </pre>
     *
     * <code>BACKGROUND_JOB_RUNNING = 2;</code>
     */
    BACKGROUND_JOB_RUNNING(2),
    /**
     * <pre>
     * Job completed successfully
     * </pre>
     *
     * <code>BACKGROUND_JOB_SUCCEEDED = 3;</code>
     */
    BACKGROUND_JOB_SUCCEEDED(3),
    /**
     * <pre>
     * Job failed
     * </pre>
     *
     * <code>BACKGROUND_JOB_FAILED = 4;</code>
     */
    BACKGROUND_JOB_FAILED(4),
    /**
     * <pre>
     * Job was cancelled
     * </pre>
     *
     * <code>BACKGROUND_JOB_CANCELED = 5;</code>
     */
    BACKGROUND_JOB_CANCELED(5),
    UNRECOGNIZED(-1),
    ;

    static {
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 5,
        /* suffix= */ "",
        "BackgroundJobStatus");
    }
    /**
     * <pre>
     * Unspecified status - default/invalid
     * </pre>
     *
     * <code>BACKGROUND_JOB_STATUS_UNSPECIFIED = 0;</code>
     */
    public static final int BACKGROUND_JOB_STATUS_UNSPECIFIED_VALUE = 0;
    /**
     * <pre>
     * Job is queued and waiting to run
     * </pre>
     *
     * <code>BACKGROUND_JOB_PENDING = 1;</code>
     */
    public static final int BACKGROUND_JOB_PENDING_VALUE = 1;
    /**
     * <pre>
     * Job is currently executing
     * </pre>
     *
     * <code>BACKGROUND_JOB_RUNNING = 2;</code>
     */
    public static final int BACKGROUND_JOB_RUNNING_VALUE = 2;
    /**
     * <pre>
     * Job completed successfully
     * </pre>
     *
     * <code>BACKGROUND_JOB_SUCCEEDED = 3;</code>
     */
    public static final int BACKGROUND_JOB_SUCCEEDED_VALUE = 3;
    /**
     * <pre>
     * Job failed
     * </pre>
     *
     * <code>BACKGROUND_JOB_FAILED = 4;</code>
     */
    public static final int BACKGROUND_JOB_FAILED_VALUE = 4;
    /**
     * <pre>
     * Job was cancelled
     * </pre>
     *
     * <code>BACKGROUND_JOB_CANCELED = 5;</code>
     */
    public static final int BACKGROUND_JOB_CANCELED_VALUE = 5;


    @java.lang.Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static BackgroundJobStatus valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static BackgroundJobStatus forNumber(int value) {
      switch (value) {
        case 0: return BACKGROUND_JOB_STATUS_UNSPECIFIED;
        case 1: return BACKGROUND_JOB_PENDING;
        case 2: return BACKGROUND_JOB_RUNNING;
        case 3: return BACKGROUND_JOB_SUCCEEDED;
        case 4: return BACKGROUND_JOB_FAILED;
        case 5: return BACKGROUND_JOB_CANCELED;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<BackgroundJobStatus>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        BackgroundJobStatus> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<BackgroundJobStatus>() {
            public BackgroundJobStatus findValueByNumber(int number) {
              return BackgroundJobStatus.forNumber(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return lanvivio.v1.BackgroundJob.getDescriptor().getEnumTypes().get(0);
    }

    private static final BackgroundJobStatus[] VALUES = values();

    public static BackgroundJobStatus valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private BackgroundJobStatus(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:lanvivio.v1.BackgroundJobStatus)
  }

  public interface ProcessingHistoryOrBuilder extends
      // @@protoc_insertion_point(interface_extends:lanvivio.v1.ProcessingHistory)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * Most recent job
     * </pre>
     *
     * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
     * @return Whether the latestJob field is set.
     */
    boolean hasLatestJob();
    /**
     * <pre>
     * Most recent job
     * </pre>
     *
     * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
     * @return The latestJob.
     */
    lanvivio.v1.BackgroundJob.BackgroundJobSummary getLatestJob();
    /**
     * <pre>
     * Most recent job
     * </pre>
     *
     * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
     */
    lanvivio.v1.BackgroundJob.BackgroundJobSummaryOrBuilder getLatestJobOrBuilder();

    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    java.util.List<lanvivio.v1.BackgroundJob.BackgroundJobAttempt> 
        getAttemptsList();
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    lanvivio.v1.BackgroundJob.BackgroundJobAttempt getAttempts(int index);
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    int getAttemptsCount();
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    java.util.List<? extends lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder> 
        getAttemptsOrBuilderList();
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder getAttemptsOrBuilder(
        int index);
  }
  /**
   * <pre>
   * Processing history grouping the latest job summary with its attempt records
   * </pre>
   *
   * Protobuf type {@code lanvivio.v1.ProcessingHistory}
   */
  public static final class ProcessingHistory extends
      com.google.protobuf.GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:lanvivio.v1.ProcessingHistory)
      ProcessingHistoryOrBuilder {
  private static final long serialVersionUID = 0L;
    static {
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 5,
        /* suffix= */ "",
        "ProcessingHistory");
    }
    // Use ProcessingHistory.newBuilder() to construct.
    private ProcessingHistory(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    private ProcessingHistory() {
      attempts_ = java.util.Collections.emptyList();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_ProcessingHistory_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_ProcessingHistory_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              lanvivio.v1.BackgroundJob.ProcessingHistory.class, lanvivio.v1.BackgroundJob.ProcessingHistory.Builder.class);
    }

    private int bitField0_;
    public static final int LATEST_JOB_FIELD_NUMBER = 10;
    private lanvivio.v1.BackgroundJob.BackgroundJobSummary latestJob_;
    /**
     * <pre>
     * Most recent job
     * </pre>
     *
     * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
     * @return Whether the latestJob field is set.
     */
    @java.lang.Override
    public boolean hasLatestJob() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * Most recent job
     * </pre>
     *
     * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
     * @return The latestJob.
     */
    @java.lang.Override
    public lanvivio.v1.BackgroundJob.BackgroundJobSummary getLatestJob() {
      return latestJob_ == null ? lanvivio.v1.BackgroundJob.BackgroundJobSummary.getDefaultInstance() : latestJob_;
    }
    /**
     * <pre>
     * Most recent job
     * </pre>
     *
     * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
     */
    @java.lang.Override
    public lanvivio.v1.BackgroundJob.BackgroundJobSummaryOrBuilder getLatestJobOrBuilder() {
      return latestJob_ == null ? lanvivio.v1.BackgroundJob.BackgroundJobSummary.getDefaultInstance() : latestJob_;
    }

    public static final int ATTEMPTS_FIELD_NUMBER = 20;
    @SuppressWarnings("serial")
    private java.util.List<lanvivio.v1.BackgroundJob.BackgroundJobAttempt> attempts_;
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    @java.lang.Override
    public java.util.List<lanvivio.v1.BackgroundJob.BackgroundJobAttempt> getAttemptsList() {
      return attempts_;
    }
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    @java.lang.Override
    public java.util.List<? extends lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder> 
        getAttemptsOrBuilderList() {
      return attempts_;
    }
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    @java.lang.Override
    public int getAttemptsCount() {
      return attempts_.size();
    }
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    @java.lang.Override
    public lanvivio.v1.BackgroundJob.BackgroundJobAttempt getAttempts(int index) {
      return attempts_.get(index);
    }
    /**
     * <pre>
     * Historical attempts for the latest job
     * </pre>
     *
     * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
     */
    @java.lang.Override
    public lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder getAttemptsOrBuilder(
        int index) {
      return attempts_.get(index);
    }

    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(10, getLatestJob());
      }
      for (int i = 0; i < attempts_.size(); i++) {
        output.writeMessage(20, attempts_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(10, getLatestJob());
      }
      for (int i = 0; i < attempts_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(20, attempts_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof lanvivio.v1.BackgroundJob.ProcessingHistory)) {
        return super.equals(obj);
      }
      lanvivio.v1.BackgroundJob.ProcessingHistory other = (lanvivio.v1.BackgroundJob.ProcessingHistory) obj;

      if (hasLatestJob() != other.hasLatestJob()) return false;
      if (hasLatestJob()) {
        if (!getLatestJob()
            .equals(other.getLatestJob())) return false;
      }
      if (!getAttemptsList()
          .equals(other.getAttemptsList())) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasLatestJob()) {
        hash = (37 * hash) + LATEST_JOB_FIELD_NUMBER;
        hash = (53 * hash) + getLatestJob().hashCode();
      }
      if (getAttemptsCount() > 0) {
        hash = (37 * hash) + ATTEMPTS_FIELD_NUMBER;
        hash = (53 * hash) + getAttemptsList().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static lanvivio.v1.BackgroundJob.ProcessingHistory parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(lanvivio.v1.BackgroundJob.ProcessingHistory prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * Processing history grouping the latest job summary with its attempt records
     * </pre>
     *
     * Protobuf type {@code lanvivio.v1.ProcessingHistory}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:lanvivio.v1.ProcessingHistory)
        lanvivio.v1.BackgroundJob.ProcessingHistoryOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_ProcessingHistory_descriptor;
      }

      @java.lang.Override
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_ProcessingHistory_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                lanvivio.v1.BackgroundJob.ProcessingHistory.class, lanvivio.v1.BackgroundJob.ProcessingHistory.Builder.class);
      }

      // Construct using lanvivio.v1.BackgroundJob.ProcessingHistory.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          internalGetLatestJobFieldBuilder();
          internalGetAttemptsFieldBuilder();
        }
      }
      @java.lang.Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        latestJob_ = null;
        if (latestJobBuilder_ != null) {
          latestJobBuilder_.dispose();
          latestJobBuilder_ = null;
        }
        if (attemptsBuilder_ == null) {
          attempts_ = java.util.Collections.emptyList();
        } else {
          attempts_ = null;
          attemptsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_ProcessingHistory_descriptor;
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.ProcessingHistory getDefaultInstanceForType() {
        return lanvivio.v1.BackgroundJob.ProcessingHistory.getDefaultInstance();
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.ProcessingHistory build() {
        lanvivio.v1.BackgroundJob.ProcessingHistory result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.ProcessingHistory buildPartial() {
        lanvivio.v1.BackgroundJob.ProcessingHistory result = new lanvivio.v1.BackgroundJob.ProcessingHistory(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartialRepeatedFields(lanvivio.v1.BackgroundJob.ProcessingHistory result) {
        if (attemptsBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0)) {
            attempts_ = java.util.Collections.unmodifiableList(attempts_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.attempts_ = attempts_;
        } else {
          result.attempts_ = attemptsBuilder_.build();
        }
      }

      private void buildPartial0(lanvivio.v1.BackgroundJob.ProcessingHistory result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.latestJob_ = latestJobBuilder_ == null
              ? latestJob_
              : latestJobBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof lanvivio.v1.BackgroundJob.ProcessingHistory) {
          return mergeFrom((lanvivio.v1.BackgroundJob.ProcessingHistory)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(lanvivio.v1.BackgroundJob.ProcessingHistory other) {
        if (other == lanvivio.v1.BackgroundJob.ProcessingHistory.getDefaultInstance()) return this;
        if (other.hasLatestJob()) {
          mergeLatestJob(other.getLatestJob());
        }
        if (attemptsBuilder_ == null) {
          if (!other.attempts_.isEmpty()) {
            if (attempts_.isEmpty()) {
              attempts_ = other.attempts_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureAttemptsIsMutable();
              attempts_.addAll(other.attempts_);
            }
            onChanged();
          }
        } else {
          if (!other.attempts_.isEmpty()) {
            if (attemptsBuilder_.isEmpty()) {
              attemptsBuilder_.dispose();
              attemptsBuilder_ = null;
              attempts_ = other.attempts_;
              bitField0_ = (bitField0_ & ~0x00000002);
              attemptsBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   internalGetAttemptsFieldBuilder() : null;
            } else {
              attemptsBuilder_.addAllMessages(other.attempts_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 82: {
                input.readMessage(
                    internalGetLatestJobFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 82
              case 162: {
                lanvivio.v1.BackgroundJob.BackgroundJobAttempt m =
                    input.readMessage(
                        lanvivio.v1.BackgroundJob.BackgroundJobAttempt.parser(),
                        extensionRegistry);
                if (attemptsBuilder_ == null) {
                  ensureAttemptsIsMutable();
                  attempts_.add(m);
                } else {
                  attemptsBuilder_.addMessage(m);
                }
                break;
              } // case 162
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private lanvivio.v1.BackgroundJob.BackgroundJobSummary latestJob_;
      private com.google.protobuf.SingleFieldBuilder<
          lanvivio.v1.BackgroundJob.BackgroundJobSummary, lanvivio.v1.BackgroundJob.BackgroundJobSummary.Builder, lanvivio.v1.BackgroundJob.BackgroundJobSummaryOrBuilder> latestJobBuilder_;
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       * @return Whether the latestJob field is set.
       */
      public boolean hasLatestJob() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       * @return The latestJob.
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobSummary getLatestJob() {
        if (latestJobBuilder_ == null) {
          return latestJob_ == null ? lanvivio.v1.BackgroundJob.BackgroundJobSummary.getDefaultInstance() : latestJob_;
        } else {
          return latestJobBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       */
      public Builder setLatestJob(lanvivio.v1.BackgroundJob.BackgroundJobSummary value) {
        if (latestJobBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          latestJob_ = value;
        } else {
          latestJobBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       */
      public Builder setLatestJob(
          lanvivio.v1.BackgroundJob.BackgroundJobSummary.Builder builderForValue) {
        if (latestJobBuilder_ == null) {
          latestJob_ = builderForValue.build();
        } else {
          latestJobBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       */
      public Builder mergeLatestJob(lanvivio.v1.BackgroundJob.BackgroundJobSummary value) {
        if (latestJobBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0) &&
            latestJob_ != null &&
            latestJob_ != lanvivio.v1.BackgroundJob.BackgroundJobSummary.getDefaultInstance()) {
            getLatestJobBuilder().mergeFrom(value);
          } else {
            latestJob_ = value;
          }
        } else {
          latestJobBuilder_.mergeFrom(value);
        }
        if (latestJob_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       */
      public Builder clearLatestJob() {
        bitField0_ = (bitField0_ & ~0x00000001);
        latestJob_ = null;
        if (latestJobBuilder_ != null) {
          latestJobBuilder_.dispose();
          latestJobBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobSummary.Builder getLatestJobBuilder() {
        bitField0_ |= 0x00000001;
        onChanged();
        return internalGetLatestJobFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobSummaryOrBuilder getLatestJobOrBuilder() {
        if (latestJobBuilder_ != null) {
          return latestJobBuilder_.getMessageOrBuilder();
        } else {
          return latestJob_ == null ?
              lanvivio.v1.BackgroundJob.BackgroundJobSummary.getDefaultInstance() : latestJob_;
        }
      }
      /**
       * <pre>
       * Most recent job
       * </pre>
       *
       * <code>optional .lanvivio.v1.BackgroundJobSummary latest_job = 10;</code>
       */
      private com.google.protobuf.SingleFieldBuilder<
          lanvivio.v1.BackgroundJob.BackgroundJobSummary, lanvivio.v1.BackgroundJob.BackgroundJobSummary.Builder, lanvivio.v1.BackgroundJob.BackgroundJobSummaryOrBuilder> 
          internalGetLatestJobFieldBuilder() {
        if (latestJobBuilder_ == null) {
          latestJobBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              lanvivio.v1.BackgroundJob.BackgroundJobSummary, lanvivio.v1.BackgroundJob.BackgroundJobSummary.Builder, lanvivio.v1.BackgroundJob.BackgroundJobSummaryOrBuilder>(
                  getLatestJob(),
                  getParentForChildren(),
                  isClean());
          latestJob_ = null;
        }
        return latestJobBuilder_;
      }

      private java.util.List<lanvivio.v1.BackgroundJob.BackgroundJobAttempt> attempts_ =
        java.util.Collections.emptyList();
      private void ensureAttemptsIsMutable() {
        if (!((bitField0_ & 0x00000002) != 0)) {
          attempts_ = new java.util.ArrayList<lanvivio.v1.BackgroundJob.BackgroundJobAttempt>(attempts_);
          bitField0_ |= 0x00000002;
         }
      }

      private com.google.protobuf.RepeatedFieldBuilder<
          lanvivio.v1.BackgroundJob.BackgroundJobAttempt, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder, lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder> attemptsBuilder_;

      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public java.util.List<lanvivio.v1.BackgroundJob.BackgroundJobAttempt> getAttemptsList() {
        if (attemptsBuilder_ == null) {
          return java.util.Collections.unmodifiableList(attempts_);
        } else {
          return attemptsBuilder_.getMessageList();
        }
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public int getAttemptsCount() {
        if (attemptsBuilder_ == null) {
          return attempts_.size();
        } else {
          return attemptsBuilder_.getCount();
        }
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobAttempt getAttempts(int index) {
        if (attemptsBuilder_ == null) {
          return attempts_.get(index);
        } else {
          return attemptsBuilder_.getMessage(index);
        }
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder setAttempts(
          int index, lanvivio.v1.BackgroundJob.BackgroundJobAttempt value) {
        if (attemptsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAttemptsIsMutable();
          attempts_.set(index, value);
          onChanged();
        } else {
          attemptsBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder setAttempts(
          int index, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder builderForValue) {
        if (attemptsBuilder_ == null) {
          ensureAttemptsIsMutable();
          attempts_.set(index, builderForValue.build());
          onChanged();
        } else {
          attemptsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder addAttempts(lanvivio.v1.BackgroundJob.BackgroundJobAttempt value) {
        if (attemptsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAttemptsIsMutable();
          attempts_.add(value);
          onChanged();
        } else {
          attemptsBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder addAttempts(
          int index, lanvivio.v1.BackgroundJob.BackgroundJobAttempt value) {
        if (attemptsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAttemptsIsMutable();
          attempts_.add(index, value);
          onChanged();
        } else {
          attemptsBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder addAttempts(
          lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder builderForValue) {
        if (attemptsBuilder_ == null) {
          ensureAttemptsIsMutable();
          attempts_.add(builderForValue.build());
          onChanged();
        } else {
          attemptsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder addAttempts(
          int index, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder builderForValue) {
        if (attemptsBuilder_ == null) {
          ensureAttemptsIsMutable();
          attempts_.add(index, builderForValue.build());
          onChanged();
        } else {
          attemptsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder addAllAttempts(
          java.lang.Iterable<? extends lanvivio.v1.BackgroundJob.BackgroundJobAttempt> values) {
        if (attemptsBuilder_ == null) {
          ensureAttemptsIsMutable();
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, attempts_);
          onChanged();
        } else {
          attemptsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder clearAttempts() {
        if (attemptsBuilder_ == null) {
          attempts_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          attemptsBuilder_.clear();
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public Builder removeAttempts(int index) {
        if (attemptsBuilder_ == null) {
          ensureAttemptsIsMutable();
          attempts_.remove(index);
          onChanged();
        } else {
          attemptsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder getAttemptsBuilder(
          int index) {
        return internalGetAttemptsFieldBuilder().getBuilder(index);
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder getAttemptsOrBuilder(
          int index) {
        if (attemptsBuilder_ == null) {
          return attempts_.get(index);
        } else {
          return attemptsBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public java.util.List<? extends lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder> 
           getAttemptsOrBuilderList() {
        if (attemptsBuilder_ != null) {
          return attemptsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(attempts_);
        }
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder addAttemptsBuilder() {
        return internalGetAttemptsFieldBuilder().addBuilder(
            lanvivio.v1.BackgroundJob.BackgroundJobAttempt.getDefaultInstance());
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder addAttemptsBuilder(
          int index) {
        return internalGetAttemptsFieldBuilder().addBuilder(
            index, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.getDefaultInstance());
      }
      /**
       * <pre>
       * Historical attempts for the latest job
       * </pre>
       *
       * <code>repeated .lanvivio.v1.BackgroundJobAttempt attempts = 20;</code>
       */
      public java.util.List<lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder> 
           getAttemptsBuilderList() {
        return internalGetAttemptsFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilder<
          lanvivio.v1.BackgroundJob.BackgroundJobAttempt, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder, lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder> 
          internalGetAttemptsFieldBuilder() {
        if (attemptsBuilder_ == null) {
          attemptsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              lanvivio.v1.BackgroundJob.BackgroundJobAttempt, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder, lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder>(
                  attempts_,
                  ((bitField0_ & 0x00000002) != 0),
                  getParentForChildren(),
                  isClean());
          attempts_ = null;
        }
        return attemptsBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:lanvivio.v1.ProcessingHistory)
    }

    // @@protoc_insertion_point(class_scope:lanvivio.v1.ProcessingHistory)
    private static final lanvivio.v1.BackgroundJob.ProcessingHistory DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new lanvivio.v1.BackgroundJob.ProcessingHistory();
    }

    public static lanvivio.v1.BackgroundJob.ProcessingHistory getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<ProcessingHistory>
        PARSER = new com.google.protobuf.AbstractParser<ProcessingHistory>() {
      @java.lang.Override
      public ProcessingHistory parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<ProcessingHistory> parser() {
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<ProcessingHistory> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public lanvivio.v1.BackgroundJob.ProcessingHistory getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  public interface BackgroundJobSummaryOrBuilder extends
      // @@protoc_insertion_point(interface_extends:lanvivio.v1.BackgroundJobSummary)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * Unique identifier for the background job
     * </pre>
     *
     * <code>int64 job_id = 10;</code>
     * @return The jobId.
     */
    long getJobId();

    /**
     * <pre>
     * Job type
     * </pre>
     *
     * <code>string job_type = 20;</code>
     * @return The jobType.
     */
    java.lang.String getJobType();
    /**
     * <pre>
     * Job type
     * </pre>
     *
     * <code>string job_type = 20;</code>
     * @return The bytes for jobType.
     */
    com.google.protobuf.ByteString
        getJobTypeBytes();

    /**
     * <pre>
     * Current status
     * </pre>
     *
     * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
     * @return The enum numeric value on the wire for status.
     */
    int getStatusValue();
    /**
     * <pre>
     * Current status
     * </pre>
     *
     * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
     * @return The status.
     */
    lanvivio.v1.BackgroundJob.BackgroundJobStatus getStatus();

    /**
     * <pre>
     * Number of attempts made so far
     * </pre>
     *
     * <code>int32 attempts = 40;</code>
     * @return The attempts.
     */
    int getAttempts();

    /**
     * <pre>
     * Maximum number of attempts allowed
     * </pre>
     *
     * <code>int32 max_attempts = 50;</code>
     * @return The maxAttempts.
     */
    int getMaxAttempts();

    /**
     * <pre>
     * Timestamp when job is scheduled to run
     * </pre>
     *
     * <code>.google.protobuf.Timestamp run_at = 60;</code>
     * @return Whether the runAt field is set.
     */
    boolean hasRunAt();
    /**
     * <pre>
     * Timestamp when job is scheduled to run
     * </pre>
     *
     * <code>.google.protobuf.Timestamp run_at = 60;</code>
     * @return The runAt.
     */
    com.google.protobuf.Timestamp getRunAt();
    /**
     * <pre>
     * Timestamp when job is scheduled to run
     * </pre>
     *
     * <code>.google.protobuf.Timestamp run_at = 60;</code>
     */
    com.google.protobuf.TimestampOrBuilder getRunAtOrBuilder();

    /**
     * <pre>
     * Lease expiration timestamp
     * </pre>
     *
     * <code>.google.protobuf.Timestamp lease_until = 70;</code>
     * @return Whether the leaseUntil field is set.
     */
    boolean hasLeaseUntil();
    /**
     * <pre>
     * Lease expiration timestamp
     * </pre>
     *
     * <code>.google.protobuf.Timestamp lease_until = 70;</code>
     * @return The leaseUntil.
     */
    com.google.protobuf.Timestamp getLeaseUntil();
    /**
     * <pre>
     * Lease expiration timestamp
     * </pre>
     *
     * <code>.google.protobuf.Timestamp lease_until = 70;</code>
     */
    com.google.protobuf.TimestampOrBuilder getLeaseUntilOrBuilder();

    /**
     * <pre>
     * Worker that currently holds the lease
     * </pre>
     *
     * <code>optional string locked_by = 80;</code>
     * @return Whether the lockedBy field is set.
     */
    boolean hasLockedBy();
    /**
     * <pre>
     * Worker that currently holds the lease
     * </pre>
     *
     * <code>optional string locked_by = 80;</code>
     * @return The lockedBy.
     */
    java.lang.String getLockedBy();
    /**
     * <pre>
     * Worker that currently holds the lease
     * </pre>
     *
     * <code>optional string locked_by = 80;</code>
     * @return The bytes for lockedBy.
     */
    com.google.protobuf.ByteString
        getLockedByBytes();

    /**
     * <pre>
     * Last error message (if any)
     * </pre>
     *
     * <code>optional string last_error = 90;</code>
     * @return Whether the lastError field is set.
     */
    boolean hasLastError();
    /**
     * <pre>
     * Last error message (if any)
     * </pre>
     *
     * <code>optional string last_error = 90;</code>
     * @return The lastError.
     */
    java.lang.String getLastError();
    /**
     * <pre>
     * Last error message (if any)
     * </pre>
     *
     * <code>optional string last_error = 90;</code>
     * @return The bytes for lastError.
     */
    com.google.protobuf.ByteString
        getLastErrorBytes();

    /**
     * <pre>
     * Timestamp when job was last updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp updated_at = 100;</code>
     * @return Whether the updatedAt field is set.
     */
    boolean hasUpdatedAt();
    /**
     * <pre>
     * Timestamp when job was last updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp updated_at = 100;</code>
     * @return The updatedAt.
     */
    com.google.protobuf.Timestamp getUpdatedAt();
    /**
     * <pre>
     * Timestamp when job was last updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp updated_at = 100;</code>
     */
    com.google.protobuf.TimestampOrBuilder getUpdatedAtOrBuilder();
  }
  /**
   * <pre>
   * Summary information for a single background job
   * </pre>
   *
   * Protobuf type {@code lanvivio.v1.BackgroundJobSummary}
   */
  public static final class BackgroundJobSummary extends
      com.google.protobuf.GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:lanvivio.v1.BackgroundJobSummary)
      BackgroundJobSummaryOrBuilder {
  private static final long serialVersionUID = 0L;
    static {
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 5,
        /* suffix= */ "",
        "BackgroundJobSummary");
    }
    // Use BackgroundJobSummary.newBuilder() to construct.
    private BackgroundJobSummary(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    private BackgroundJobSummary() {
      jobType_ = "";
      status_ = 0;
      lockedBy_ = "";
      lastError_ = "";
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobSummary_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobSummary_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              lanvivio.v1.BackgroundJob.BackgroundJobSummary.class, lanvivio.v1.BackgroundJob.BackgroundJobSummary.Builder.class);
    }

    private int bitField0_;
    public static final int JOB_ID_FIELD_NUMBER = 10;
    private long jobId_ = 0L;
    /**
     * <pre>
     * Unique identifier for the background job
     * </pre>
     *
     * <code>int64 job_id = 10;</code>
     * @return The jobId.
     */
    @java.lang.Override
    public long getJobId() {
      return jobId_;
    }

    public static final int JOB_TYPE_FIELD_NUMBER = 20;
    @SuppressWarnings("serial")
    private volatile java.lang.Object jobType_ = "";
    /**
     * <pre>
     * Job type
     * </pre>
     *
     * <code>string job_type = 20;</code>
     * @return The jobType.
     */
    @java.lang.Override
    public java.lang.String getJobType() {
      java.lang.Object ref = jobType_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        jobType_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Job type
     * </pre>
     *
     * <code>string job_type = 20;</code>
     * @return The bytes for jobType.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getJobTypeBytes() {
      java.lang.Object ref = jobType_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        jobType_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int STATUS_FIELD_NUMBER = 30;
    private int status_ = 0;
    /**
     * <pre>
     * Current status
     * </pre>
     *
     * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
     * @return The enum numeric value on the wire for status.
     */
    @java.lang.Override public int getStatusValue() {
      return status_;
    }
    /**
     * <pre>
     * Current status
     * </pre>
     *
     * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
     * @return The status.
     */
    @java.lang.Override public lanvivio.v1.BackgroundJob.BackgroundJobStatus getStatus() {
      lanvivio.v1.BackgroundJob.BackgroundJobStatus result = lanvivio.v1.BackgroundJob.BackgroundJobStatus.forNumber(status_);
      return result == null ? lanvivio.v1.BackgroundJob.BackgroundJobStatus.UNRECOGNIZED : result;
    }

    public static final int ATTEMPTS_FIELD_NUMBER = 40;
    private int attempts_ = 0;
    /**
     * <pre>
     * Number of attempts made so far
     * </pre>
     *
     * <code>int32 attempts = 40;</code>
     * @return The attempts.
     */
    @java.lang.Override
    public int getAttempts() {
      return attempts_;
    }

    public static final int MAX_ATTEMPTS_FIELD_NUMBER = 50;
    private int maxAttempts_ = 0;
    /**
     * <pre>
     * Maximum number of attempts allowed
     * </pre>
     *
     * <code>int32 max_attempts = 50;</code>
     * @return The maxAttempts.
     */
    @java.lang.Override
    public int getMaxAttempts() {
      return maxAttempts_;
    }

    public static final int RUN_AT_FIELD_NUMBER = 60;
    private com.google.protobuf.Timestamp runAt_;
    /**
     * <pre>
     * Timestamp when job is scheduled to run
     * </pre>
     *
     * <code>.google.protobuf.Timestamp run_at = 60;</code>
     * @return Whether the runAt field is set.
     */
    @java.lang.Override
    public boolean hasRunAt() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * Timestamp when job is scheduled to run
     * </pre>
     *
     * <code>.google.protobuf.Timestamp run_at = 60;</code>
     * @return The runAt.
     */
    @java.lang.Override
    public com.google.protobuf.Timestamp getRunAt() {
      return runAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : runAt_;
    }
    /**
     * <pre>
     * Timestamp when job is scheduled to run
     * </pre>
     *
     * <code>.google.protobuf.Timestamp run_at = 60;</code>
     */
    @java.lang.Override
    public com.google.protobuf.TimestampOrBuilder getRunAtOrBuilder() {
      return runAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : runAt_;
    }

    public static final int LEASE_UNTIL_FIELD_NUMBER = 70;
    private com.google.protobuf.Timestamp leaseUntil_;
    /**
     * <pre>
     * Lease expiration timestamp
     * </pre>
     *
     * <code>.google.protobuf.Timestamp lease_until = 70;</code>
     * @return Whether the leaseUntil field is set.
     */
    @java.lang.Override
    public boolean hasLeaseUntil() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * Lease expiration timestamp
     * </pre>
     *
     * <code>.google.protobuf.Timestamp lease_until = 70;</code>
     * @return The leaseUntil.
     */
    @java.lang.Override
    public com.google.protobuf.Timestamp getLeaseUntil() {
      return leaseUntil_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : leaseUntil_;
    }
    /**
     * <pre>
     * Lease expiration timestamp
     * </pre>
     *
     * <code>.google.protobuf.Timestamp lease_until = 70;</code>
     */
    @java.lang.Override
    public com.google.protobuf.TimestampOrBuilder getLeaseUntilOrBuilder() {
      return leaseUntil_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : leaseUntil_;
    }

    public static final int LOCKED_BY_FIELD_NUMBER = 80;
    @SuppressWarnings("serial")
    private volatile java.lang.Object lockedBy_ = "";
    /**
     * <pre>
     * Worker that currently holds the lease
     * </pre>
     *
     * <code>optional string locked_by = 80;</code>
     * @return Whether the lockedBy field is set.
     */
    @java.lang.Override
    public boolean hasLockedBy() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * Worker that currently holds the lease
     * </pre>
     *
     * <code>optional string locked_by = 80;</code>
     * @return The lockedBy.
     */
    @java.lang.Override
    public java.lang.String getLockedBy() {
      java.lang.Object ref = lockedBy_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        lockedBy_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Worker that currently holds the lease
     * </pre>
     *
     * <code>optional string locked_by = 80;</code>
     * @return The bytes for lockedBy.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getLockedByBytes() {
      java.lang.Object ref = lockedBy_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        lockedBy_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int LAST_ERROR_FIELD_NUMBER = 90;
    @SuppressWarnings("serial")
    private volatile java.lang.Object lastError_ = "";
    /**
     * <pre>
     * Last error message (if any)
     * </pre>
     *
     * <code>optional string last_error = 90;</code>
     * @return Whether the lastError field is set.
     */
    @java.lang.Override
    public boolean hasLastError() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * Last error message (if any)
     * </pre>
     *
     * <code>optional string last_error = 90;</code>
     * @return The lastError.
     */
    @java.lang.Override
    public java.lang.String getLastError() {
      java.lang.Object ref = lastError_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        lastError_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Last error message (if any)
     * </pre>
     *
     * <code>optional string last_error = 90;</code>
     * @return The bytes for lastError.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getLastErrorBytes() {
      java.lang.Object ref = lastError_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        lastError_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int UPDATED_AT_FIELD_NUMBER = 100;
    private com.google.protobuf.Timestamp updatedAt_;
    /**
     * <pre>
     * Timestamp when job was last updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp updated_at = 100;</code>
     * @return Whether the updatedAt field is set.
     */
    @java.lang.Override
    public boolean hasUpdatedAt() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <pre>
     * Timestamp when job was last updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp updated_at = 100;</code>
     * @return The updatedAt.
     */
    @java.lang.Override
    public com.google.protobuf.Timestamp getUpdatedAt() {
      return updatedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : updatedAt_;
    }
    /**
     * <pre>
     * Timestamp when job was last updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp updated_at = 100;</code>
     */
    @java.lang.Override
    public com.google.protobuf.TimestampOrBuilder getUpdatedAtOrBuilder() {
      return updatedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : updatedAt_;
    }

    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (jobId_ != 0L) {
        output.writeInt64(10, jobId_);
      }
      if (!com.google.protobuf.GeneratedMessage.isStringEmpty(jobType_)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 20, jobType_);
      }
      if (status_ != lanvivio.v1.BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_STATUS_UNSPECIFIED.getNumber()) {
        output.writeEnum(30, status_);
      }
      if (attempts_ != 0) {
        output.writeInt32(40, attempts_);
      }
      if (maxAttempts_ != 0) {
        output.writeInt32(50, maxAttempts_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(60, getRunAt());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeMessage(70, getLeaseUntil());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 80, lockedBy_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 90, lastError_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeMessage(100, getUpdatedAt());
      }
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (jobId_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(10, jobId_);
      }
      if (!com.google.protobuf.GeneratedMessage.isStringEmpty(jobType_)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(20, jobType_);
      }
      if (status_ != lanvivio.v1.BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_STATUS_UNSPECIFIED.getNumber()) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(30, status_);
      }
      if (attempts_ != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(40, attempts_);
      }
      if (maxAttempts_ != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(50, maxAttempts_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(60, getRunAt());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(70, getLeaseUntil());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(80, lockedBy_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(90, lastError_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(100, getUpdatedAt());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof lanvivio.v1.BackgroundJob.BackgroundJobSummary)) {
        return super.equals(obj);
      }
      lanvivio.v1.BackgroundJob.BackgroundJobSummary other = (lanvivio.v1.BackgroundJob.BackgroundJobSummary) obj;

      if (getJobId()
          != other.getJobId()) return false;
      if (!getJobType()
          .equals(other.getJobType())) return false;
      if (status_ != other.status_) return false;
      if (getAttempts()
          != other.getAttempts()) return false;
      if (getMaxAttempts()
          != other.getMaxAttempts()) return false;
      if (hasRunAt() != other.hasRunAt()) return false;
      if (hasRunAt()) {
        if (!getRunAt()
            .equals(other.getRunAt())) return false;
      }
      if (hasLeaseUntil() != other.hasLeaseUntil()) return false;
      if (hasLeaseUntil()) {
        if (!getLeaseUntil()
            .equals(other.getLeaseUntil())) return false;
      }
      if (hasLockedBy() != other.hasLockedBy()) return false;
      if (hasLockedBy()) {
        if (!getLockedBy()
            .equals(other.getLockedBy())) return false;
      }
      if (hasLastError() != other.hasLastError()) return false;
      if (hasLastError()) {
        if (!getLastError()
            .equals(other.getLastError())) return false;
      }
      if (hasUpdatedAt() != other.hasUpdatedAt()) return false;
      if (hasUpdatedAt()) {
        if (!getUpdatedAt()
            .equals(other.getUpdatedAt())) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + JOB_ID_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getJobId());
      hash = (37 * hash) + JOB_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + getJobType().hashCode();
      hash = (37 * hash) + STATUS_FIELD_NUMBER;
      hash = (53 * hash) + status_;
      hash = (37 * hash) + ATTEMPTS_FIELD_NUMBER;
      hash = (53 * hash) + getAttempts();
      hash = (37 * hash) + MAX_ATTEMPTS_FIELD_NUMBER;
      hash = (53 * hash) + getMaxAttempts();
      if (hasRunAt()) {
        hash = (37 * hash) + RUN_AT_FIELD_NUMBER;
        hash = (53 * hash) + getRunAt().hashCode();
      }
      if (hasLeaseUntil()) {
        hash = (37 * hash) + LEASE_UNTIL_FIELD_NUMBER;
        hash = (53 * hash) + getLeaseUntil().hashCode();
      }
      if (hasLockedBy()) {
        hash = (37 * hash) + LOCKED_BY_FIELD_NUMBER;
        hash = (53 * hash) + getLockedBy().hashCode();
      }
      if (hasLastError()) {
        hash = (37 * hash) + LAST_ERROR_FIELD_NUMBER;
        hash = (53 * hash) + getLastError().hashCode();
      }
      if (hasUpdatedAt()) {
        hash = (37 * hash) + UPDATED_AT_FIELD_NUMBER;
        hash = (53 * hash) + getUpdatedAt().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(lanvivio.v1.BackgroundJob.BackgroundJobSummary prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * Summary information for a single background job
     * </pre>
     *
     * Protobuf type {@code lanvivio.v1.BackgroundJobSummary}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:lanvivio.v1.BackgroundJobSummary)
        lanvivio.v1.BackgroundJob.BackgroundJobSummaryOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobSummary_descriptor;
      }

      @java.lang.Override
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobSummary_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                lanvivio.v1.BackgroundJob.BackgroundJobSummary.class, lanvivio.v1.BackgroundJob.BackgroundJobSummary.Builder.class);
      }

      // Construct using lanvivio.v1.BackgroundJob.BackgroundJobSummary.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          internalGetRunAtFieldBuilder();
          internalGetLeaseUntilFieldBuilder();
          internalGetUpdatedAtFieldBuilder();
        }
      }
      @java.lang.Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        jobId_ = 0L;
        jobType_ = "";
        status_ = 0;
        attempts_ = 0;
        maxAttempts_ = 0;
        runAt_ = null;
        if (runAtBuilder_ != null) {
          runAtBuilder_.dispose();
          runAtBuilder_ = null;
        }
        leaseUntil_ = null;
        if (leaseUntilBuilder_ != null) {
          leaseUntilBuilder_.dispose();
          leaseUntilBuilder_ = null;
        }
        lockedBy_ = "";
        lastError_ = "";
        updatedAt_ = null;
        if (updatedAtBuilder_ != null) {
          updatedAtBuilder_.dispose();
          updatedAtBuilder_ = null;
        }
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobSummary_descriptor;
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.BackgroundJobSummary getDefaultInstanceForType() {
        return lanvivio.v1.BackgroundJob.BackgroundJobSummary.getDefaultInstance();
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.BackgroundJobSummary build() {
        lanvivio.v1.BackgroundJob.BackgroundJobSummary result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.BackgroundJobSummary buildPartial() {
        lanvivio.v1.BackgroundJob.BackgroundJobSummary result = new lanvivio.v1.BackgroundJob.BackgroundJobSummary(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(lanvivio.v1.BackgroundJob.BackgroundJobSummary result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.jobId_ = jobId_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.jobType_ = jobType_;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.status_ = status_;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.attempts_ = attempts_;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.maxAttempts_ = maxAttempts_;
        }
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.runAt_ = runAtBuilder_ == null
              ? runAt_
              : runAtBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.leaseUntil_ = leaseUntilBuilder_ == null
              ? leaseUntil_
              : leaseUntilBuilder_.build();
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.lockedBy_ = lockedBy_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.lastError_ = lastError_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.updatedAt_ = updatedAtBuilder_ == null
              ? updatedAt_
              : updatedAtBuilder_.build();
          to_bitField0_ |= 0x00000010;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof lanvivio.v1.BackgroundJob.BackgroundJobSummary) {
          return mergeFrom((lanvivio.v1.BackgroundJob.BackgroundJobSummary)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(lanvivio.v1.BackgroundJob.BackgroundJobSummary other) {
        if (other == lanvivio.v1.BackgroundJob.BackgroundJobSummary.getDefaultInstance()) return this;
        if (other.getJobId() != 0L) {
          setJobId(other.getJobId());
        }
        if (!other.getJobType().isEmpty()) {
          jobType_ = other.jobType_;
          bitField0_ |= 0x00000002;
          onChanged();
        }
        if (other.status_ != 0) {
          setStatusValue(other.getStatusValue());
        }
        if (other.getAttempts() != 0) {
          setAttempts(other.getAttempts());
        }
        if (other.getMaxAttempts() != 0) {
          setMaxAttempts(other.getMaxAttempts());
        }
        if (other.hasRunAt()) {
          mergeRunAt(other.getRunAt());
        }
        if (other.hasLeaseUntil()) {
          mergeLeaseUntil(other.getLeaseUntil());
        }
        if (other.hasLockedBy()) {
          lockedBy_ = other.lockedBy_;
          bitField0_ |= 0x00000080;
          onChanged();
        }
        if (other.hasLastError()) {
          lastError_ = other.lastError_;
          bitField0_ |= 0x00000100;
          onChanged();
        }
        if (other.hasUpdatedAt()) {
          mergeUpdatedAt(other.getUpdatedAt());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 80: {
                jobId_ = input.readInt64();
                bitField0_ |= 0x00000001;
                break;
              } // case 80
              case 162: {
                jobType_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000002;
                break;
              } // case 162
              case 240: {
                status_ = input.readEnum();
                bitField0_ |= 0x00000004;
                break;
              } // case 240
              case 320: {
                attempts_ = input.readInt32();
                bitField0_ |= 0x00000008;
                break;
              } // case 320
              case 400: {
                maxAttempts_ = input.readInt32();
                bitField0_ |= 0x00000010;
                break;
              } // case 400
              case 482: {
                input.readMessage(
                    internalGetRunAtFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000020;
                break;
              } // case 482
              case 562: {
                input.readMessage(
                    internalGetLeaseUntilFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000040;
                break;
              } // case 562
              case 642: {
                lockedBy_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000080;
                break;
              } // case 642
              case 722: {
                lastError_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000100;
                break;
              } // case 722
              case 802: {
                input.readMessage(
                    internalGetUpdatedAtFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000200;
                break;
              } // case 802
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private long jobId_;
      /**
       * <pre>
       * Unique identifier for the background job
       * </pre>
       *
       * <code>int64 job_id = 10;</code>
       * @return The jobId.
       */
      @java.lang.Override
      public long getJobId() {
        return jobId_;
      }
      /**
       * <pre>
       * Unique identifier for the background job
       * </pre>
       *
       * <code>int64 job_id = 10;</code>
       * @param value The jobId to set.
       * @return This builder for chaining.
       */
      public Builder setJobId(long value) {

        jobId_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Unique identifier for the background job
       * </pre>
       *
       * <code>int64 job_id = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearJobId() {
        bitField0_ = (bitField0_ & ~0x00000001);
        jobId_ = 0L;
        onChanged();
        return this;
      }

      private java.lang.Object jobType_ = "";
      /**
       * <pre>
       * Job type
       * </pre>
       *
       * <code>string job_type = 20;</code>
       * @return The jobType.
       */
      public java.lang.String getJobType() {
        java.lang.Object ref = jobType_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          jobType_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Job type
       * </pre>
       *
       * <code>string job_type = 20;</code>
       * @return The bytes for jobType.
       */
      public com.google.protobuf.ByteString
          getJobTypeBytes() {
        java.lang.Object ref = jobType_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          jobType_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Job type
       * </pre>
       *
       * <code>string job_type = 20;</code>
       * @param value The jobType to set.
       * @return This builder for chaining.
       */
      public Builder setJobType(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        jobType_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Job type
       * </pre>
       *
       * <code>string job_type = 20;</code>
       * @return This builder for chaining.
       */
      public Builder clearJobType() {
        jobType_ = getDefaultInstance().getJobType();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Job type
       * </pre>
       *
       * <code>string job_type = 20;</code>
       * @param value The bytes for jobType to set.
       * @return This builder for chaining.
       */
      public Builder setJobTypeBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        jobType_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      private int status_ = 0;
      /**
       * <pre>
       * Current status
       * </pre>
       *
       * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
       * @return The enum numeric value on the wire for status.
       */
      @java.lang.Override public int getStatusValue() {
        return status_;
      }
      /**
       * <pre>
       * Current status
       * </pre>
       *
       * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
       * @param value The enum numeric value on the wire for status to set.
       * @return This builder for chaining.
       */
      public Builder setStatusValue(int value) {
        status_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Current status
       * </pre>
       *
       * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
       * @return The status.
       */
      @java.lang.Override
      public lanvivio.v1.BackgroundJob.BackgroundJobStatus getStatus() {
        lanvivio.v1.BackgroundJob.BackgroundJobStatus result = lanvivio.v1.BackgroundJob.BackgroundJobStatus.forNumber(status_);
        return result == null ? lanvivio.v1.BackgroundJob.BackgroundJobStatus.UNRECOGNIZED : result;
      }
      /**
       * <pre>
       * Current status
       * </pre>
       *
       * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
       * @param value The status to set.
       * @return This builder for chaining.
       */
      public Builder setStatus(lanvivio.v1.BackgroundJob.BackgroundJobStatus value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        status_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Current status
       * </pre>
       *
       * <code>.lanvivio.v1.BackgroundJobStatus status = 30;</code>
       * @return This builder for chaining.
       */
      public Builder clearStatus() {
        bitField0_ = (bitField0_ & ~0x00000004);
        status_ = 0;
        onChanged();
        return this;
      }

      private int attempts_;
      /**
       * <pre>
       * Number of attempts made so far
       * </pre>
       *
       * <code>int32 attempts = 40;</code>
       * @return The attempts.
       */
      @java.lang.Override
      public int getAttempts() {
        return attempts_;
      }
      /**
       * <pre>
       * Number of attempts made so far
       * </pre>
       *
       * <code>int32 attempts = 40;</code>
       * @param value The attempts to set.
       * @return This builder for chaining.
       */
      public Builder setAttempts(int value) {

        attempts_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Number of attempts made so far
       * </pre>
       *
       * <code>int32 attempts = 40;</code>
       * @return This builder for chaining.
       */
      public Builder clearAttempts() {
        bitField0_ = (bitField0_ & ~0x00000008);
        attempts_ = 0;
        onChanged();
        return this;
      }

      private int maxAttempts_;
      /**
       * <pre>
       * Maximum number of attempts allowed
       * </pre>
       *
       * <code>int32 max_attempts = 50;</code>
       * @return The maxAttempts.
       */
      @java.lang.Override
      public int getMaxAttempts() {
        return maxAttempts_;
      }
      /**
       * <pre>
       * Maximum number of attempts allowed
       * </pre>
       *
       * <code>int32 max_attempts = 50;</code>
       * @param value The maxAttempts to set.
       * @return This builder for chaining.
       */
      public Builder setMaxAttempts(int value) {

        maxAttempts_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Maximum number of attempts allowed
       * </pre>
       *
       * <code>int32 max_attempts = 50;</code>
       * @return This builder for chaining.
       */
      public Builder clearMaxAttempts() {
        bitField0_ = (bitField0_ & ~0x00000010);
        maxAttempts_ = 0;
        onChanged();
        return this;
      }

      private com.google.protobuf.Timestamp runAt_;
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> runAtBuilder_;
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       * @return Whether the runAt field is set.
       */
      public boolean hasRunAt() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       * @return The runAt.
       */
      public com.google.protobuf.Timestamp getRunAt() {
        if (runAtBuilder_ == null) {
          return runAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : runAt_;
        } else {
          return runAtBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       */
      public Builder setRunAt(com.google.protobuf.Timestamp value) {
        if (runAtBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          runAt_ = value;
        } else {
          runAtBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       */
      public Builder setRunAt(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        if (runAtBuilder_ == null) {
          runAt_ = builderForValue.build();
        } else {
          runAtBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       */
      public Builder mergeRunAt(com.google.protobuf.Timestamp value) {
        if (runAtBuilder_ == null) {
          if (((bitField0_ & 0x00000020) != 0) &&
            runAt_ != null &&
            runAt_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
            getRunAtBuilder().mergeFrom(value);
          } else {
            runAt_ = value;
          }
        } else {
          runAtBuilder_.mergeFrom(value);
        }
        if (runAt_ != null) {
          bitField0_ |= 0x00000020;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       */
      public Builder clearRunAt() {
        bitField0_ = (bitField0_ & ~0x00000020);
        runAt_ = null;
        if (runAtBuilder_ != null) {
          runAtBuilder_.dispose();
          runAtBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       */
      public com.google.protobuf.Timestamp.Builder getRunAtBuilder() {
        bitField0_ |= 0x00000020;
        onChanged();
        return internalGetRunAtFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       */
      public com.google.protobuf.TimestampOrBuilder getRunAtOrBuilder() {
        if (runAtBuilder_ != null) {
          return runAtBuilder_.getMessageOrBuilder();
        } else {
          return runAt_ == null ?
              com.google.protobuf.Timestamp.getDefaultInstance() : runAt_;
        }
      }
      /**
       * <pre>
       * Timestamp when job is scheduled to run
       * </pre>
       *
       * <code>.google.protobuf.Timestamp run_at = 60;</code>
       */
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> 
          internalGetRunAtFieldBuilder() {
        if (runAtBuilder_ == null) {
          runAtBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder>(
                  getRunAt(),
                  getParentForChildren(),
                  isClean());
          runAt_ = null;
        }
        return runAtBuilder_;
      }

      private com.google.protobuf.Timestamp leaseUntil_;
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> leaseUntilBuilder_;
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       * @return Whether the leaseUntil field is set.
       */
      public boolean hasLeaseUntil() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       * @return The leaseUntil.
       */
      public com.google.protobuf.Timestamp getLeaseUntil() {
        if (leaseUntilBuilder_ == null) {
          return leaseUntil_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : leaseUntil_;
        } else {
          return leaseUntilBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       */
      public Builder setLeaseUntil(com.google.protobuf.Timestamp value) {
        if (leaseUntilBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          leaseUntil_ = value;
        } else {
          leaseUntilBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       */
      public Builder setLeaseUntil(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        if (leaseUntilBuilder_ == null) {
          leaseUntil_ = builderForValue.build();
        } else {
          leaseUntilBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       */
      public Builder mergeLeaseUntil(com.google.protobuf.Timestamp value) {
        if (leaseUntilBuilder_ == null) {
          if (((bitField0_ & 0x00000040) != 0) &&
            leaseUntil_ != null &&
            leaseUntil_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
            getLeaseUntilBuilder().mergeFrom(value);
          } else {
            leaseUntil_ = value;
          }
        } else {
          leaseUntilBuilder_.mergeFrom(value);
        }
        if (leaseUntil_ != null) {
          bitField0_ |= 0x00000040;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       */
      public Builder clearLeaseUntil() {
        bitField0_ = (bitField0_ & ~0x00000040);
        leaseUntil_ = null;
        if (leaseUntilBuilder_ != null) {
          leaseUntilBuilder_.dispose();
          leaseUntilBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       */
      public com.google.protobuf.Timestamp.Builder getLeaseUntilBuilder() {
        bitField0_ |= 0x00000040;
        onChanged();
        return internalGetLeaseUntilFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       */
      public com.google.protobuf.TimestampOrBuilder getLeaseUntilOrBuilder() {
        if (leaseUntilBuilder_ != null) {
          return leaseUntilBuilder_.getMessageOrBuilder();
        } else {
          return leaseUntil_ == null ?
              com.google.protobuf.Timestamp.getDefaultInstance() : leaseUntil_;
        }
      }
      /**
       * <pre>
       * Lease expiration timestamp
       * </pre>
       *
       * <code>.google.protobuf.Timestamp lease_until = 70;</code>
       */
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> 
          internalGetLeaseUntilFieldBuilder() {
        if (leaseUntilBuilder_ == null) {
          leaseUntilBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder>(
                  getLeaseUntil(),
                  getParentForChildren(),
                  isClean());
          leaseUntil_ = null;
        }
        return leaseUntilBuilder_;
      }

      private java.lang.Object lockedBy_ = "";
      /**
       * <pre>
       * Worker that currently holds the lease
       * </pre>
       *
       * <code>optional string locked_by = 80;</code>
       * @return Whether the lockedBy field is set.
       */
      public boolean hasLockedBy() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <pre>
       * Worker that currently holds the lease
       * </pre>
       *
       * <code>optional string locked_by = 80;</code>
       * @return The lockedBy.
       */
      public java.lang.String getLockedBy() {
        java.lang.Object ref = lockedBy_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          lockedBy_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Worker that currently holds the lease
       * </pre>
       *
       * <code>optional string locked_by = 80;</code>
       * @return The bytes for lockedBy.
       */
      public com.google.protobuf.ByteString
          getLockedByBytes() {
        java.lang.Object ref = lockedBy_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          lockedBy_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Worker that currently holds the lease
       * </pre>
       *
       * <code>optional string locked_by = 80;</code>
       * @param value The lockedBy to set.
       * @return This builder for chaining.
       */
      public Builder setLockedBy(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        lockedBy_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Worker that currently holds the lease
       * </pre>
       *
       * <code>optional string locked_by = 80;</code>
       * @return This builder for chaining.
       */
      public Builder clearLockedBy() {
        lockedBy_ = getDefaultInstance().getLockedBy();
        bitField0_ = (bitField0_ & ~0x00000080);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Worker that currently holds the lease
       * </pre>
       *
       * <code>optional string locked_by = 80;</code>
       * @param value The bytes for lockedBy to set.
       * @return This builder for chaining.
       */
      public Builder setLockedByBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        lockedBy_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }

      private java.lang.Object lastError_ = "";
      /**
       * <pre>
       * Last error message (if any)
       * </pre>
       *
       * <code>optional string last_error = 90;</code>
       * @return Whether the lastError field is set.
       */
      public boolean hasLastError() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <pre>
       * Last error message (if any)
       * </pre>
       *
       * <code>optional string last_error = 90;</code>
       * @return The lastError.
       */
      public java.lang.String getLastError() {
        java.lang.Object ref = lastError_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          lastError_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Last error message (if any)
       * </pre>
       *
       * <code>optional string last_error = 90;</code>
       * @return The bytes for lastError.
       */
      public com.google.protobuf.ByteString
          getLastErrorBytes() {
        java.lang.Object ref = lastError_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          lastError_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Last error message (if any)
       * </pre>
       *
       * <code>optional string last_error = 90;</code>
       * @param value The lastError to set.
       * @return This builder for chaining.
       */
      public Builder setLastError(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        lastError_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Last error message (if any)
       * </pre>
       *
       * <code>optional string last_error = 90;</code>
       * @return This builder for chaining.
       */
      public Builder clearLastError() {
        lastError_ = getDefaultInstance().getLastError();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Last error message (if any)
       * </pre>
       *
       * <code>optional string last_error = 90;</code>
       * @param value The bytes for lastError to set.
       * @return This builder for chaining.
       */
      public Builder setLastErrorBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        lastError_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }

      private com.google.protobuf.Timestamp updatedAt_;
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> updatedAtBuilder_;
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       * @return Whether the updatedAt field is set.
       */
      public boolean hasUpdatedAt() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       * @return The updatedAt.
       */
      public com.google.protobuf.Timestamp getUpdatedAt() {
        if (updatedAtBuilder_ == null) {
          return updatedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : updatedAt_;
        } else {
          return updatedAtBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       */
      public Builder setUpdatedAt(com.google.protobuf.Timestamp value) {
        if (updatedAtBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          updatedAt_ = value;
        } else {
          updatedAtBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       */
      public Builder setUpdatedAt(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        if (updatedAtBuilder_ == null) {
          updatedAt_ = builderForValue.build();
        } else {
          updatedAtBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       */
      public Builder mergeUpdatedAt(com.google.protobuf.Timestamp value) {
        if (updatedAtBuilder_ == null) {
          if (((bitField0_ & 0x00000200) != 0) &&
            updatedAt_ != null &&
            updatedAt_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
            getUpdatedAtBuilder().mergeFrom(value);
          } else {
            updatedAt_ = value;
          }
        } else {
          updatedAtBuilder_.mergeFrom(value);
        }
        if (updatedAt_ != null) {
          bitField0_ |= 0x00000200;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       */
      public Builder clearUpdatedAt() {
        bitField0_ = (bitField0_ & ~0x00000200);
        updatedAt_ = null;
        if (updatedAtBuilder_ != null) {
          updatedAtBuilder_.dispose();
          updatedAtBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       */
      public com.google.protobuf.Timestamp.Builder getUpdatedAtBuilder() {
        bitField0_ |= 0x00000200;
        onChanged();
        return internalGetUpdatedAtFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       */
      public com.google.protobuf.TimestampOrBuilder getUpdatedAtOrBuilder() {
        if (updatedAtBuilder_ != null) {
          return updatedAtBuilder_.getMessageOrBuilder();
        } else {
          return updatedAt_ == null ?
              com.google.protobuf.Timestamp.getDefaultInstance() : updatedAt_;
        }
      }
      /**
       * <pre>
       * Timestamp when job was last updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp updated_at = 100;</code>
       */
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> 
          internalGetUpdatedAtFieldBuilder() {
        if (updatedAtBuilder_ == null) {
          updatedAtBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder>(
                  getUpdatedAt(),
                  getParentForChildren(),
                  isClean());
          updatedAt_ = null;
        }
        return updatedAtBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:lanvivio.v1.BackgroundJobSummary)
    }

    // @@protoc_insertion_point(class_scope:lanvivio.v1.BackgroundJobSummary)
    private static final lanvivio.v1.BackgroundJob.BackgroundJobSummary DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new lanvivio.v1.BackgroundJob.BackgroundJobSummary();
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobSummary getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<BackgroundJobSummary>
        PARSER = new com.google.protobuf.AbstractParser<BackgroundJobSummary>() {
      @java.lang.Override
      public BackgroundJobSummary parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<BackgroundJobSummary> parser() {
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<BackgroundJobSummary> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public lanvivio.v1.BackgroundJob.BackgroundJobSummary getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  public interface BackgroundJobAttemptOrBuilder extends
      // @@protoc_insertion_point(interface_extends:lanvivio.v1.BackgroundJobAttempt)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * Unique identifier for the attempt
     * </pre>
     *
     * <code>int64 attempt_id = 10;</code>
     * @return The attemptId.
     */
    long getAttemptId();

    /**
     * <pre>
     * Owning job identifier
     * </pre>
     *
     * <code>int64 job_id = 15;</code>
     * @return The jobId.
     */
    long getJobId();

    /**
     * <pre>
     * Timestamp when this attempt started
     * </pre>
     *
     * <code>.google.protobuf.Timestamp started_at = 20;</code>
     * @return Whether the startedAt field is set.
     */
    boolean hasStartedAt();
    /**
     * <pre>
     * Timestamp when this attempt started
     * </pre>
     *
     * <code>.google.protobuf.Timestamp started_at = 20;</code>
     * @return The startedAt.
     */
    com.google.protobuf.Timestamp getStartedAt();
    /**
     * <pre>
     * Timestamp when this attempt started
     * </pre>
     *
     * <code>.google.protobuf.Timestamp started_at = 20;</code>
     */
    com.google.protobuf.TimestampOrBuilder getStartedAtOrBuilder();

    /**
     * <pre>
     * Timestamp when this attempt finished
     * </pre>
     *
     * <code>.google.protobuf.Timestamp finished_at = 30;</code>
     * @return Whether the finishedAt field is set.
     */
    boolean hasFinishedAt();
    /**
     * <pre>
     * Timestamp when this attempt finished
     * </pre>
     *
     * <code>.google.protobuf.Timestamp finished_at = 30;</code>
     * @return The finishedAt.
     */
    com.google.protobuf.Timestamp getFinishedAt();
    /**
     * <pre>
     * Timestamp when this attempt finished
     * </pre>
     *
     * <code>.google.protobuf.Timestamp finished_at = 30;</code>
     */
    com.google.protobuf.TimestampOrBuilder getFinishedAtOrBuilder();

    /**
     * <pre>
     * Whether the attempt succeeded
     * </pre>
     *
     * <code>optional bool ok = 40;</code>
     * @return Whether the ok field is set.
     */
    boolean hasOk();
    /**
     * <pre>
     * Whether the attempt succeeded
     * </pre>
     *
     * <code>optional bool ok = 40;</code>
     * @return The ok.
     */
    boolean getOk();

    /**
     * <pre>
     * Worker node that executed the attempt
     * </pre>
     *
     * <code>optional string worker_id = 50;</code>
     * @return Whether the workerId field is set.
     */
    boolean hasWorkerId();
    /**
     * <pre>
     * Worker node that executed the attempt
     * </pre>
     *
     * <code>optional string worker_id = 50;</code>
     * @return The workerId.
     */
    java.lang.String getWorkerId();
    /**
     * <pre>
     * Worker node that executed the attempt
     * </pre>
     *
     * <code>optional string worker_id = 50;</code>
     * @return The bytes for workerId.
     */
    com.google.protobuf.ByteString
        getWorkerIdBytes();

    /**
     * <pre>
     * Status message describing what the job is doing
     * </pre>
     *
     * <code>optional string status_message = 60;</code>
     * @return Whether the statusMessage field is set.
     */
    boolean hasStatusMessage();
    /**
     * <pre>
     * Status message describing what the job is doing
     * </pre>
     *
     * <code>optional string status_message = 60;</code>
     * @return The statusMessage.
     */
    java.lang.String getStatusMessage();
    /**
     * <pre>
     * Status message describing what the job is doing
     * </pre>
     *
     * <code>optional string status_message = 60;</code>
     * @return The bytes for statusMessage.
     */
    com.google.protobuf.ByteString
        getStatusMessageBytes();

    /**
     * <pre>
     * Current progress count
     * </pre>
     *
     * <code>int64 progress_current = 70;</code>
     * @return The progressCurrent.
     */
    long getProgressCurrent();

    /**
     * <pre>
     * Total progress count
     * </pre>
     *
     * <code>optional int64 progress_total = 80;</code>
     * @return Whether the progressTotal field is set.
     */
    boolean hasProgressTotal();
    /**
     * <pre>
     * Total progress count
     * </pre>
     *
     * <code>optional int64 progress_total = 80;</code>
     * @return The progressTotal.
     */
    long getProgressTotal();

    /**
     * <pre>
     * Unit for progress count
     * </pre>
     *
     * <code>optional string progress_unit = 90;</code>
     * @return Whether the progressUnit field is set.
     */
    boolean hasProgressUnit();
    /**
     * <pre>
     * Unit for progress count
     * </pre>
     *
     * <code>optional string progress_unit = 90;</code>
     * @return The progressUnit.
     */
    java.lang.String getProgressUnit();
    /**
     * <pre>
     * Unit for progress count
     * </pre>
     *
     * <code>optional string progress_unit = 90;</code>
     * @return The bytes for progressUnit.
     */
    com.google.protobuf.ByteString
        getProgressUnitBytes();

    /**
     * <pre>
     * Last time progress fields were updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
     * @return Whether the progressUpdatedAt field is set.
     */
    boolean hasProgressUpdatedAt();
    /**
     * <pre>
     * Last time progress fields were updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
     * @return The progressUpdatedAt.
     */
    com.google.protobuf.Timestamp getProgressUpdatedAt();
    /**
     * <pre>
     * Last time progress fields were updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
     */
    com.google.protobuf.TimestampOrBuilder getProgressUpdatedAtOrBuilder();

    /**
     * <pre>
     * Error message if the attempt failed
     * </pre>
     *
     * <code>optional string error_message = 110;</code>
     * @return Whether the errorMessage field is set.
     */
    boolean hasErrorMessage();
    /**
     * <pre>
     * Error message if the attempt failed
     * </pre>
     *
     * <code>optional string error_message = 110;</code>
     * @return The errorMessage.
     */
    java.lang.String getErrorMessage();
    /**
     * <pre>
     * Error message if the attempt failed
     * </pre>
     *
     * <code>optional string error_message = 110;</code>
     * @return The bytes for errorMessage.
     */
    com.google.protobuf.ByteString
        getErrorMessageBytes();

    /**
     * <pre>
     * Stack trace captured during failure
     * </pre>
     *
     * <code>optional string error_stacktrace = 120;</code>
     * @return Whether the errorStacktrace field is set.
     */
    boolean hasErrorStacktrace();
    /**
     * <pre>
     * Stack trace captured during failure
     * </pre>
     *
     * <code>optional string error_stacktrace = 120;</code>
     * @return The errorStacktrace.
     */
    java.lang.String getErrorStacktrace();
    /**
     * <pre>
     * Stack trace captured during failure
     * </pre>
     *
     * <code>optional string error_stacktrace = 120;</code>
     * @return The bytes for errorStacktrace.
     */
    com.google.protobuf.ByteString
        getErrorStacktraceBytes();
  }
  /**
   * <pre>
   * Detailed attempt-level record, including progress and error information
   * </pre>
   *
   * Protobuf type {@code lanvivio.v1.BackgroundJobAttempt}
   */
  public static final class BackgroundJobAttempt extends
      com.google.protobuf.GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:lanvivio.v1.BackgroundJobAttempt)
      BackgroundJobAttemptOrBuilder {
  private static final long serialVersionUID = 0L;
    static {
      com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 5,
        /* suffix= */ "",
        "BackgroundJobAttempt");
    }
    // Use BackgroundJobAttempt.newBuilder() to construct.
    private BackgroundJobAttempt(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    private BackgroundJobAttempt() {
      workerId_ = "";
      statusMessage_ = "";
      progressUnit_ = "";
      errorMessage_ = "";
      errorStacktrace_ = "";
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobAttempt_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobAttempt_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              lanvivio.v1.BackgroundJob.BackgroundJobAttempt.class, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder.class);
    }

    private int bitField0_;
    public static final int ATTEMPT_ID_FIELD_NUMBER = 10;
    private long attemptId_ = 0L;
    /**
     * <pre>
     * Unique identifier for the attempt
     * </pre>
     *
     * <code>int64 attempt_id = 10;</code>
     * @return The attemptId.
     */
    @java.lang.Override
    public long getAttemptId() {
      return attemptId_;
    }

    public static final int JOB_ID_FIELD_NUMBER = 15;
    private long jobId_ = 0L;
    /**
     * <pre>
     * Owning job identifier
     * </pre>
     *
     * <code>int64 job_id = 15;</code>
     * @return The jobId.
     */
    @java.lang.Override
    public long getJobId() {
      return jobId_;
    }

    public static final int STARTED_AT_FIELD_NUMBER = 20;
    private com.google.protobuf.Timestamp startedAt_;
    /**
     * <pre>
     * Timestamp when this attempt started
     * </pre>
     *
     * <code>.google.protobuf.Timestamp started_at = 20;</code>
     * @return Whether the startedAt field is set.
     */
    @java.lang.Override
    public boolean hasStartedAt() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * Timestamp when this attempt started
     * </pre>
     *
     * <code>.google.protobuf.Timestamp started_at = 20;</code>
     * @return The startedAt.
     */
    @java.lang.Override
    public com.google.protobuf.Timestamp getStartedAt() {
      return startedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : startedAt_;
    }
    /**
     * <pre>
     * Timestamp when this attempt started
     * </pre>
     *
     * <code>.google.protobuf.Timestamp started_at = 20;</code>
     */
    @java.lang.Override
    public com.google.protobuf.TimestampOrBuilder getStartedAtOrBuilder() {
      return startedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : startedAt_;
    }

    public static final int FINISHED_AT_FIELD_NUMBER = 30;
    private com.google.protobuf.Timestamp finishedAt_;
    /**
     * <pre>
     * Timestamp when this attempt finished
     * </pre>
     *
     * <code>.google.protobuf.Timestamp finished_at = 30;</code>
     * @return Whether the finishedAt field is set.
     */
    @java.lang.Override
    public boolean hasFinishedAt() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * Timestamp when this attempt finished
     * </pre>
     *
     * <code>.google.protobuf.Timestamp finished_at = 30;</code>
     * @return The finishedAt.
     */
    @java.lang.Override
    public com.google.protobuf.Timestamp getFinishedAt() {
      return finishedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : finishedAt_;
    }
    /**
     * <pre>
     * Timestamp when this attempt finished
     * </pre>
     *
     * <code>.google.protobuf.Timestamp finished_at = 30;</code>
     */
    @java.lang.Override
    public com.google.protobuf.TimestampOrBuilder getFinishedAtOrBuilder() {
      return finishedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : finishedAt_;
    }

    public static final int OK_FIELD_NUMBER = 40;
    private boolean ok_ = false;
    /**
     * <pre>
     * Whether the attempt succeeded
     * </pre>
     *
     * <code>optional bool ok = 40;</code>
     * @return Whether the ok field is set.
     */
    @java.lang.Override
    public boolean hasOk() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * Whether the attempt succeeded
     * </pre>
     *
     * <code>optional bool ok = 40;</code>
     * @return The ok.
     */
    @java.lang.Override
    public boolean getOk() {
      return ok_;
    }

    public static final int WORKER_ID_FIELD_NUMBER = 50;
    @SuppressWarnings("serial")
    private volatile java.lang.Object workerId_ = "";
    /**
     * <pre>
     * Worker node that executed the attempt
     * </pre>
     *
     * <code>optional string worker_id = 50;</code>
     * @return Whether the workerId field is set.
     */
    @java.lang.Override
    public boolean hasWorkerId() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * Worker node that executed the attempt
     * </pre>
     *
     * <code>optional string worker_id = 50;</code>
     * @return The workerId.
     */
    @java.lang.Override
    public java.lang.String getWorkerId() {
      java.lang.Object ref = workerId_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        workerId_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Worker node that executed the attempt
     * </pre>
     *
     * <code>optional string worker_id = 50;</code>
     * @return The bytes for workerId.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getWorkerIdBytes() {
      java.lang.Object ref = workerId_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        workerId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int STATUS_MESSAGE_FIELD_NUMBER = 60;
    @SuppressWarnings("serial")
    private volatile java.lang.Object statusMessage_ = "";
    /**
     * <pre>
     * Status message describing what the job is doing
     * </pre>
     *
     * <code>optional string status_message = 60;</code>
     * @return Whether the statusMessage field is set.
     */
    @java.lang.Override
    public boolean hasStatusMessage() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <pre>
     * Status message describing what the job is doing
     * </pre>
     *
     * <code>optional string status_message = 60;</code>
     * @return The statusMessage.
     */
    @java.lang.Override
    public java.lang.String getStatusMessage() {
      java.lang.Object ref = statusMessage_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        statusMessage_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Status message describing what the job is doing
     * </pre>
     *
     * <code>optional string status_message = 60;</code>
     * @return The bytes for statusMessage.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getStatusMessageBytes() {
      java.lang.Object ref = statusMessage_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        statusMessage_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int PROGRESS_CURRENT_FIELD_NUMBER = 70;
    private long progressCurrent_ = 0L;
    /**
     * <pre>
     * Current progress count
     * </pre>
     *
     * <code>int64 progress_current = 70;</code>
     * @return The progressCurrent.
     */
    @java.lang.Override
    public long getProgressCurrent() {
      return progressCurrent_;
    }

    public static final int PROGRESS_TOTAL_FIELD_NUMBER = 80;
    private long progressTotal_ = 0L;
    /**
     * <pre>
     * Total progress count
     * </pre>
     *
     * <code>optional int64 progress_total = 80;</code>
     * @return Whether the progressTotal field is set.
     */
    @java.lang.Override
    public boolean hasProgressTotal() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <pre>
     * Total progress count
     * </pre>
     *
     * <code>optional int64 progress_total = 80;</code>
     * @return The progressTotal.
     */
    @java.lang.Override
    public long getProgressTotal() {
      return progressTotal_;
    }

    public static final int PROGRESS_UNIT_FIELD_NUMBER = 90;
    @SuppressWarnings("serial")
    private volatile java.lang.Object progressUnit_ = "";
    /**
     * <pre>
     * Unit for progress count
     * </pre>
     *
     * <code>optional string progress_unit = 90;</code>
     * @return Whether the progressUnit field is set.
     */
    @java.lang.Override
    public boolean hasProgressUnit() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <pre>
     * Unit for progress count
     * </pre>
     *
     * <code>optional string progress_unit = 90;</code>
     * @return The progressUnit.
     */
    @java.lang.Override
    public java.lang.String getProgressUnit() {
      java.lang.Object ref = progressUnit_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        progressUnit_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Unit for progress count
     * </pre>
     *
     * <code>optional string progress_unit = 90;</code>
     * @return The bytes for progressUnit.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getProgressUnitBytes() {
      java.lang.Object ref = progressUnit_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        progressUnit_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int PROGRESS_UPDATED_AT_FIELD_NUMBER = 100;
    private com.google.protobuf.Timestamp progressUpdatedAt_;
    /**
     * <pre>
     * Last time progress fields were updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
     * @return Whether the progressUpdatedAt field is set.
     */
    @java.lang.Override
    public boolean hasProgressUpdatedAt() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <pre>
     * Last time progress fields were updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
     * @return The progressUpdatedAt.
     */
    @java.lang.Override
    public com.google.protobuf.Timestamp getProgressUpdatedAt() {
      return progressUpdatedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : progressUpdatedAt_;
    }
    /**
     * <pre>
     * Last time progress fields were updated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
     */
    @java.lang.Override
    public com.google.protobuf.TimestampOrBuilder getProgressUpdatedAtOrBuilder() {
      return progressUpdatedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : progressUpdatedAt_;
    }

    public static final int ERROR_MESSAGE_FIELD_NUMBER = 110;
    @SuppressWarnings("serial")
    private volatile java.lang.Object errorMessage_ = "";
    /**
     * <pre>
     * Error message if the attempt failed
     * </pre>
     *
     * <code>optional string error_message = 110;</code>
     * @return Whether the errorMessage field is set.
     */
    @java.lang.Override
    public boolean hasErrorMessage() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <pre>
     * Error message if the attempt failed
     * </pre>
     *
     * <code>optional string error_message = 110;</code>
     * @return The errorMessage.
     */
    @java.lang.Override
    public java.lang.String getErrorMessage() {
      java.lang.Object ref = errorMessage_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        errorMessage_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Error message if the attempt failed
     * </pre>
     *
     * <code>optional string error_message = 110;</code>
     * @return The bytes for errorMessage.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getErrorMessageBytes() {
      java.lang.Object ref = errorMessage_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        errorMessage_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int ERROR_STACKTRACE_FIELD_NUMBER = 120;
    @SuppressWarnings("serial")
    private volatile java.lang.Object errorStacktrace_ = "";
    /**
     * <pre>
     * Stack trace captured during failure
     * </pre>
     *
     * <code>optional string error_stacktrace = 120;</code>
     * @return Whether the errorStacktrace field is set.
     */
    @java.lang.Override
    public boolean hasErrorStacktrace() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <pre>
     * Stack trace captured during failure
     * </pre>
     *
     * <code>optional string error_stacktrace = 120;</code>
     * @return The errorStacktrace.
     */
    @java.lang.Override
    public java.lang.String getErrorStacktrace() {
      java.lang.Object ref = errorStacktrace_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        errorStacktrace_ = s;
        return s;
      }
    }
    /**
     * <pre>
     * Stack trace captured during failure
     * </pre>
     *
     * <code>optional string error_stacktrace = 120;</code>
     * @return The bytes for errorStacktrace.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getErrorStacktraceBytes() {
      java.lang.Object ref = errorStacktrace_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        errorStacktrace_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (attemptId_ != 0L) {
        output.writeInt64(10, attemptId_);
      }
      if (jobId_ != 0L) {
        output.writeInt64(15, jobId_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(20, getStartedAt());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeMessage(30, getFinishedAt());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeBool(40, ok_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 50, workerId_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 60, statusMessage_);
      }
      if (progressCurrent_ != 0L) {
        output.writeInt64(70, progressCurrent_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        output.writeInt64(80, progressTotal_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 90, progressUnit_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        output.writeMessage(100, getProgressUpdatedAt());
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 110, errorMessage_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        com.google.protobuf.GeneratedMessage.writeString(output, 120, errorStacktrace_);
      }
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (attemptId_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(10, attemptId_);
      }
      if (jobId_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(15, jobId_);
      }
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(20, getStartedAt());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(30, getFinishedAt());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(40, ok_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(50, workerId_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(60, statusMessage_);
      }
      if (progressCurrent_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(70, progressCurrent_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(80, progressTotal_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(90, progressUnit_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(100, getProgressUpdatedAt());
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(110, errorMessage_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        size += com.google.protobuf.GeneratedMessage.computeStringSize(120, errorStacktrace_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof lanvivio.v1.BackgroundJob.BackgroundJobAttempt)) {
        return super.equals(obj);
      }
      lanvivio.v1.BackgroundJob.BackgroundJobAttempt other = (lanvivio.v1.BackgroundJob.BackgroundJobAttempt) obj;

      if (getAttemptId()
          != other.getAttemptId()) return false;
      if (getJobId()
          != other.getJobId()) return false;
      if (hasStartedAt() != other.hasStartedAt()) return false;
      if (hasStartedAt()) {
        if (!getStartedAt()
            .equals(other.getStartedAt())) return false;
      }
      if (hasFinishedAt() != other.hasFinishedAt()) return false;
      if (hasFinishedAt()) {
        if (!getFinishedAt()
            .equals(other.getFinishedAt())) return false;
      }
      if (hasOk() != other.hasOk()) return false;
      if (hasOk()) {
        if (getOk()
            != other.getOk()) return false;
      }
      if (hasWorkerId() != other.hasWorkerId()) return false;
      if (hasWorkerId()) {
        if (!getWorkerId()
            .equals(other.getWorkerId())) return false;
      }
      if (hasStatusMessage() != other.hasStatusMessage()) return false;
      if (hasStatusMessage()) {
        if (!getStatusMessage()
            .equals(other.getStatusMessage())) return false;
      }
      if (getProgressCurrent()
          != other.getProgressCurrent()) return false;
      if (hasProgressTotal() != other.hasProgressTotal()) return false;
      if (hasProgressTotal()) {
        if (getProgressTotal()
            != other.getProgressTotal()) return false;
      }
      if (hasProgressUnit() != other.hasProgressUnit()) return false;
      if (hasProgressUnit()) {
        if (!getProgressUnit()
            .equals(other.getProgressUnit())) return false;
      }
      if (hasProgressUpdatedAt() != other.hasProgressUpdatedAt()) return false;
      if (hasProgressUpdatedAt()) {
        if (!getProgressUpdatedAt()
            .equals(other.getProgressUpdatedAt())) return false;
      }
      if (hasErrorMessage() != other.hasErrorMessage()) return false;
      if (hasErrorMessage()) {
        if (!getErrorMessage()
            .equals(other.getErrorMessage())) return false;
      }
      if (hasErrorStacktrace() != other.hasErrorStacktrace()) return false;
      if (hasErrorStacktrace()) {
        if (!getErrorStacktrace()
            .equals(other.getErrorStacktrace())) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + ATTEMPT_ID_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getAttemptId());
      hash = (37 * hash) + JOB_ID_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getJobId());
      if (hasStartedAt()) {
        hash = (37 * hash) + STARTED_AT_FIELD_NUMBER;
        hash = (53 * hash) + getStartedAt().hashCode();
      }
      if (hasFinishedAt()) {
        hash = (37 * hash) + FINISHED_AT_FIELD_NUMBER;
        hash = (53 * hash) + getFinishedAt().hashCode();
      }
      if (hasOk()) {
        hash = (37 * hash) + OK_FIELD_NUMBER;
        hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
            getOk());
      }
      if (hasWorkerId()) {
        hash = (37 * hash) + WORKER_ID_FIELD_NUMBER;
        hash = (53 * hash) + getWorkerId().hashCode();
      }
      if (hasStatusMessage()) {
        hash = (37 * hash) + STATUS_MESSAGE_FIELD_NUMBER;
        hash = (53 * hash) + getStatusMessage().hashCode();
      }
      hash = (37 * hash) + PROGRESS_CURRENT_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          getProgressCurrent());
      if (hasProgressTotal()) {
        hash = (37 * hash) + PROGRESS_TOTAL_FIELD_NUMBER;
        hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
            getProgressTotal());
      }
      if (hasProgressUnit()) {
        hash = (37 * hash) + PROGRESS_UNIT_FIELD_NUMBER;
        hash = (53 * hash) + getProgressUnit().hashCode();
      }
      if (hasProgressUpdatedAt()) {
        hash = (37 * hash) + PROGRESS_UPDATED_AT_FIELD_NUMBER;
        hash = (53 * hash) + getProgressUpdatedAt().hashCode();
      }
      if (hasErrorMessage()) {
        hash = (37 * hash) + ERROR_MESSAGE_FIELD_NUMBER;
        hash = (53 * hash) + getErrorMessage().hashCode();
      }
      if (hasErrorStacktrace()) {
        hash = (37 * hash) + ERROR_STACKTRACE_FIELD_NUMBER;
        hash = (53 * hash) + getErrorStacktrace().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(lanvivio.v1.BackgroundJob.BackgroundJobAttempt prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * Detailed attempt-level record, including progress and error information
     * </pre>
     *
     * Protobuf type {@code lanvivio.v1.BackgroundJobAttempt}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:lanvivio.v1.BackgroundJobAttempt)
        lanvivio.v1.BackgroundJob.BackgroundJobAttemptOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobAttempt_descriptor;
      }

      @java.lang.Override
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobAttempt_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                lanvivio.v1.BackgroundJob.BackgroundJobAttempt.class, lanvivio.v1.BackgroundJob.BackgroundJobAttempt.Builder.class);
      }

      // Construct using lanvivio.v1.BackgroundJob.BackgroundJobAttempt.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          internalGetStartedAtFieldBuilder();
          internalGetFinishedAtFieldBuilder();
          internalGetProgressUpdatedAtFieldBuilder();
        }
      }
      @java.lang.Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        attemptId_ = 0L;
        jobId_ = 0L;
        startedAt_ = null;
        if (startedAtBuilder_ != null) {
          startedAtBuilder_.dispose();
          startedAtBuilder_ = null;
        }
        finishedAt_ = null;
        if (finishedAtBuilder_ != null) {
          finishedAtBuilder_.dispose();
          finishedAtBuilder_ = null;
        }
        ok_ = false;
        workerId_ = "";
        statusMessage_ = "";
        progressCurrent_ = 0L;
        progressTotal_ = 0L;
        progressUnit_ = "";
        progressUpdatedAt_ = null;
        if (progressUpdatedAtBuilder_ != null) {
          progressUpdatedAtBuilder_.dispose();
          progressUpdatedAtBuilder_ = null;
        }
        errorMessage_ = "";
        errorStacktrace_ = "";
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return lanvivio.v1.BackgroundJob.internal_static_lanvivio_v1_BackgroundJobAttempt_descriptor;
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.BackgroundJobAttempt getDefaultInstanceForType() {
        return lanvivio.v1.BackgroundJob.BackgroundJobAttempt.getDefaultInstance();
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.BackgroundJobAttempt build() {
        lanvivio.v1.BackgroundJob.BackgroundJobAttempt result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public lanvivio.v1.BackgroundJob.BackgroundJobAttempt buildPartial() {
        lanvivio.v1.BackgroundJob.BackgroundJobAttempt result = new lanvivio.v1.BackgroundJob.BackgroundJobAttempt(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(lanvivio.v1.BackgroundJob.BackgroundJobAttempt result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.attemptId_ = attemptId_;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.jobId_ = jobId_;
        }
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.startedAt_ = startedAtBuilder_ == null
              ? startedAt_
              : startedAtBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.finishedAt_ = finishedAtBuilder_ == null
              ? finishedAt_
              : finishedAtBuilder_.build();
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.ok_ = ok_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.workerId_ = workerId_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.statusMessage_ = statusMessage_;
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.progressCurrent_ = progressCurrent_;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.progressTotal_ = progressTotal_;
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.progressUnit_ = progressUnit_;
          to_bitField0_ |= 0x00000040;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          result.progressUpdatedAt_ = progressUpdatedAtBuilder_ == null
              ? progressUpdatedAt_
              : progressUpdatedAtBuilder_.build();
          to_bitField0_ |= 0x00000080;
        }
        if (((from_bitField0_ & 0x00000800) != 0)) {
          result.errorMessage_ = errorMessage_;
          to_bitField0_ |= 0x00000100;
        }
        if (((from_bitField0_ & 0x00001000) != 0)) {
          result.errorStacktrace_ = errorStacktrace_;
          to_bitField0_ |= 0x00000200;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof lanvivio.v1.BackgroundJob.BackgroundJobAttempt) {
          return mergeFrom((lanvivio.v1.BackgroundJob.BackgroundJobAttempt)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(lanvivio.v1.BackgroundJob.BackgroundJobAttempt other) {
        if (other == lanvivio.v1.BackgroundJob.BackgroundJobAttempt.getDefaultInstance()) return this;
        if (other.getAttemptId() != 0L) {
          setAttemptId(other.getAttemptId());
        }
        if (other.getJobId() != 0L) {
          setJobId(other.getJobId());
        }
        if (other.hasStartedAt()) {
          mergeStartedAt(other.getStartedAt());
        }
        if (other.hasFinishedAt()) {
          mergeFinishedAt(other.getFinishedAt());
        }
        if (other.hasOk()) {
          setOk(other.getOk());
        }
        if (other.hasWorkerId()) {
          workerId_ = other.workerId_;
          bitField0_ |= 0x00000020;
          onChanged();
        }
        if (other.hasStatusMessage()) {
          statusMessage_ = other.statusMessage_;
          bitField0_ |= 0x00000040;
          onChanged();
        }
        if (other.getProgressCurrent() != 0L) {
          setProgressCurrent(other.getProgressCurrent());
        }
        if (other.hasProgressTotal()) {
          setProgressTotal(other.getProgressTotal());
        }
        if (other.hasProgressUnit()) {
          progressUnit_ = other.progressUnit_;
          bitField0_ |= 0x00000200;
          onChanged();
        }
        if (other.hasProgressUpdatedAt()) {
          mergeProgressUpdatedAt(other.getProgressUpdatedAt());
        }
        if (other.hasErrorMessage()) {
          errorMessage_ = other.errorMessage_;
          bitField0_ |= 0x00000800;
          onChanged();
        }
        if (other.hasErrorStacktrace()) {
          errorStacktrace_ = other.errorStacktrace_;
          bitField0_ |= 0x00001000;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 80: {
                attemptId_ = input.readInt64();
                bitField0_ |= 0x00000001;
                break;
              } // case 80
              case 120: {
                jobId_ = input.readInt64();
                bitField0_ |= 0x00000002;
                break;
              } // case 120
              case 162: {
                input.readMessage(
                    internalGetStartedAtFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000004;
                break;
              } // case 162
              case 242: {
                input.readMessage(
                    internalGetFinishedAtFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000008;
                break;
              } // case 242
              case 320: {
                ok_ = input.readBool();
                bitField0_ |= 0x00000010;
                break;
              } // case 320
              case 402: {
                workerId_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000020;
                break;
              } // case 402
              case 482: {
                statusMessage_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000040;
                break;
              } // case 482
              case 560: {
                progressCurrent_ = input.readInt64();
                bitField0_ |= 0x00000080;
                break;
              } // case 560
              case 640: {
                progressTotal_ = input.readInt64();
                bitField0_ |= 0x00000100;
                break;
              } // case 640
              case 722: {
                progressUnit_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000200;
                break;
              } // case 722
              case 802: {
                input.readMessage(
                    internalGetProgressUpdatedAtFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000400;
                break;
              } // case 802
              case 882: {
                errorMessage_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000800;
                break;
              } // case 882
              case 962: {
                errorStacktrace_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00001000;
                break;
              } // case 962
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private long attemptId_;
      /**
       * <pre>
       * Unique identifier for the attempt
       * </pre>
       *
       * <code>int64 attempt_id = 10;</code>
       * @return The attemptId.
       */
      @java.lang.Override
      public long getAttemptId() {
        return attemptId_;
      }
      /**
       * <pre>
       * Unique identifier for the attempt
       * </pre>
       *
       * <code>int64 attempt_id = 10;</code>
       * @param value The attemptId to set.
       * @return This builder for chaining.
       */
      public Builder setAttemptId(long value) {

        attemptId_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Unique identifier for the attempt
       * </pre>
       *
       * <code>int64 attempt_id = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearAttemptId() {
        bitField0_ = (bitField0_ & ~0x00000001);
        attemptId_ = 0L;
        onChanged();
        return this;
      }

      private long jobId_;
      /**
       * <pre>
       * Owning job identifier
       * </pre>
       *
       * <code>int64 job_id = 15;</code>
       * @return The jobId.
       */
      @java.lang.Override
      public long getJobId() {
        return jobId_;
      }
      /**
       * <pre>
       * Owning job identifier
       * </pre>
       *
       * <code>int64 job_id = 15;</code>
       * @param value The jobId to set.
       * @return This builder for chaining.
       */
      public Builder setJobId(long value) {

        jobId_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Owning job identifier
       * </pre>
       *
       * <code>int64 job_id = 15;</code>
       * @return This builder for chaining.
       */
      public Builder clearJobId() {
        bitField0_ = (bitField0_ & ~0x00000002);
        jobId_ = 0L;
        onChanged();
        return this;
      }

      private com.google.protobuf.Timestamp startedAt_;
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> startedAtBuilder_;
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       * @return Whether the startedAt field is set.
       */
      public boolean hasStartedAt() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       * @return The startedAt.
       */
      public com.google.protobuf.Timestamp getStartedAt() {
        if (startedAtBuilder_ == null) {
          return startedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : startedAt_;
        } else {
          return startedAtBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       */
      public Builder setStartedAt(com.google.protobuf.Timestamp value) {
        if (startedAtBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          startedAt_ = value;
        } else {
          startedAtBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       */
      public Builder setStartedAt(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        if (startedAtBuilder_ == null) {
          startedAt_ = builderForValue.build();
        } else {
          startedAtBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       */
      public Builder mergeStartedAt(com.google.protobuf.Timestamp value) {
        if (startedAtBuilder_ == null) {
          if (((bitField0_ & 0x00000004) != 0) &&
            startedAt_ != null &&
            startedAt_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
            getStartedAtBuilder().mergeFrom(value);
          } else {
            startedAt_ = value;
          }
        } else {
          startedAtBuilder_.mergeFrom(value);
        }
        if (startedAt_ != null) {
          bitField0_ |= 0x00000004;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       */
      public Builder clearStartedAt() {
        bitField0_ = (bitField0_ & ~0x00000004);
        startedAt_ = null;
        if (startedAtBuilder_ != null) {
          startedAtBuilder_.dispose();
          startedAtBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       */
      public com.google.protobuf.Timestamp.Builder getStartedAtBuilder() {
        bitField0_ |= 0x00000004;
        onChanged();
        return internalGetStartedAtFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       */
      public com.google.protobuf.TimestampOrBuilder getStartedAtOrBuilder() {
        if (startedAtBuilder_ != null) {
          return startedAtBuilder_.getMessageOrBuilder();
        } else {
          return startedAt_ == null ?
              com.google.protobuf.Timestamp.getDefaultInstance() : startedAt_;
        }
      }
      /**
       * <pre>
       * Timestamp when this attempt started
       * </pre>
       *
       * <code>.google.protobuf.Timestamp started_at = 20;</code>
       */
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> 
          internalGetStartedAtFieldBuilder() {
        if (startedAtBuilder_ == null) {
          startedAtBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder>(
                  getStartedAt(),
                  getParentForChildren(),
                  isClean());
          startedAt_ = null;
        }
        return startedAtBuilder_;
      }

      private com.google.protobuf.Timestamp finishedAt_;
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> finishedAtBuilder_;
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       * @return Whether the finishedAt field is set.
       */
      public boolean hasFinishedAt() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       * @return The finishedAt.
       */
      public com.google.protobuf.Timestamp getFinishedAt() {
        if (finishedAtBuilder_ == null) {
          return finishedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : finishedAt_;
        } else {
          return finishedAtBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       */
      public Builder setFinishedAt(com.google.protobuf.Timestamp value) {
        if (finishedAtBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          finishedAt_ = value;
        } else {
          finishedAtBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       */
      public Builder setFinishedAt(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        if (finishedAtBuilder_ == null) {
          finishedAt_ = builderForValue.build();
        } else {
          finishedAtBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       */
      public Builder mergeFinishedAt(com.google.protobuf.Timestamp value) {
        if (finishedAtBuilder_ == null) {
          if (((bitField0_ & 0x00000008) != 0) &&
            finishedAt_ != null &&
            finishedAt_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
            getFinishedAtBuilder().mergeFrom(value);
          } else {
            finishedAt_ = value;
          }
        } else {
          finishedAtBuilder_.mergeFrom(value);
        }
        if (finishedAt_ != null) {
          bitField0_ |= 0x00000008;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       */
      public Builder clearFinishedAt() {
        bitField0_ = (bitField0_ & ~0x00000008);
        finishedAt_ = null;
        if (finishedAtBuilder_ != null) {
          finishedAtBuilder_.dispose();
          finishedAtBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       */
      public com.google.protobuf.Timestamp.Builder getFinishedAtBuilder() {
        bitField0_ |= 0x00000008;
        onChanged();
        return internalGetFinishedAtFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       */
      public com.google.protobuf.TimestampOrBuilder getFinishedAtOrBuilder() {
        if (finishedAtBuilder_ != null) {
          return finishedAtBuilder_.getMessageOrBuilder();
        } else {
          return finishedAt_ == null ?
              com.google.protobuf.Timestamp.getDefaultInstance() : finishedAt_;
        }
      }
      /**
       * <pre>
       * Timestamp when this attempt finished
       * </pre>
       *
       * <code>.google.protobuf.Timestamp finished_at = 30;</code>
       */
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> 
          internalGetFinishedAtFieldBuilder() {
        if (finishedAtBuilder_ == null) {
          finishedAtBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder>(
                  getFinishedAt(),
                  getParentForChildren(),
                  isClean());
          finishedAt_ = null;
        }
        return finishedAtBuilder_;
      }

      private boolean ok_;
      /**
       * <pre>
       * Whether the attempt succeeded
       * </pre>
       *
       * <code>optional bool ok = 40;</code>
       * @return Whether the ok field is set.
       */
      @java.lang.Override
      public boolean hasOk() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <pre>
       * Whether the attempt succeeded
       * </pre>
       *
       * <code>optional bool ok = 40;</code>
       * @return The ok.
       */
      @java.lang.Override
      public boolean getOk() {
        return ok_;
      }
      /**
       * <pre>
       * Whether the attempt succeeded
       * </pre>
       *
       * <code>optional bool ok = 40;</code>
       * @param value The ok to set.
       * @return This builder for chaining.
       */
      public Builder setOk(boolean value) {

        ok_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Whether the attempt succeeded
       * </pre>
       *
       * <code>optional bool ok = 40;</code>
       * @return This builder for chaining.
       */
      public Builder clearOk() {
        bitField0_ = (bitField0_ & ~0x00000010);
        ok_ = false;
        onChanged();
        return this;
      }

      private java.lang.Object workerId_ = "";
      /**
       * <pre>
       * Worker node that executed the attempt
       * </pre>
       *
       * <code>optional string worker_id = 50;</code>
       * @return Whether the workerId field is set.
       */
      public boolean hasWorkerId() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <pre>
       * Worker node that executed the attempt
       * </pre>
       *
       * <code>optional string worker_id = 50;</code>
       * @return The workerId.
       */
      public java.lang.String getWorkerId() {
        java.lang.Object ref = workerId_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          workerId_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Worker node that executed the attempt
       * </pre>
       *
       * <code>optional string worker_id = 50;</code>
       * @return The bytes for workerId.
       */
      public com.google.protobuf.ByteString
          getWorkerIdBytes() {
        java.lang.Object ref = workerId_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          workerId_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Worker node that executed the attempt
       * </pre>
       *
       * <code>optional string worker_id = 50;</code>
       * @param value The workerId to set.
       * @return This builder for chaining.
       */
      public Builder setWorkerId(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        workerId_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Worker node that executed the attempt
       * </pre>
       *
       * <code>optional string worker_id = 50;</code>
       * @return This builder for chaining.
       */
      public Builder clearWorkerId() {
        workerId_ = getDefaultInstance().getWorkerId();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Worker node that executed the attempt
       * </pre>
       *
       * <code>optional string worker_id = 50;</code>
       * @param value The bytes for workerId to set.
       * @return This builder for chaining.
       */
      public Builder setWorkerIdBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        workerId_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }

      private java.lang.Object statusMessage_ = "";
      /**
       * <pre>
       * Status message describing what the job is doing
       * </pre>
       *
       * <code>optional string status_message = 60;</code>
       * @return Whether the statusMessage field is set.
       */
      public boolean hasStatusMessage() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <pre>
       * Status message describing what the job is doing
       * </pre>
       *
       * <code>optional string status_message = 60;</code>
       * @return The statusMessage.
       */
      public java.lang.String getStatusMessage() {
        java.lang.Object ref = statusMessage_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          statusMessage_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Status message describing what the job is doing
       * </pre>
       *
       * <code>optional string status_message = 60;</code>
       * @return The bytes for statusMessage.
       */
      public com.google.protobuf.ByteString
          getStatusMessageBytes() {
        java.lang.Object ref = statusMessage_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          statusMessage_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Status message describing what the job is doing
       * </pre>
       *
       * <code>optional string status_message = 60;</code>
       * @param value The statusMessage to set.
       * @return This builder for chaining.
       */
      public Builder setStatusMessage(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        statusMessage_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Status message describing what the job is doing
       * </pre>
       *
       * <code>optional string status_message = 60;</code>
       * @return This builder for chaining.
       */
      public Builder clearStatusMessage() {
        statusMessage_ = getDefaultInstance().getStatusMessage();
        bitField0_ = (bitField0_ & ~0x00000040);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Status message describing what the job is doing
       * </pre>
       *
       * <code>optional string status_message = 60;</code>
       * @param value The bytes for statusMessage to set.
       * @return This builder for chaining.
       */
      public Builder setStatusMessageBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        statusMessage_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }

      private long progressCurrent_;
      /**
       * <pre>
       * Current progress count
       * </pre>
       *
       * <code>int64 progress_current = 70;</code>
       * @return The progressCurrent.
       */
      @java.lang.Override
      public long getProgressCurrent() {
        return progressCurrent_;
      }
      /**
       * <pre>
       * Current progress count
       * </pre>
       *
       * <code>int64 progress_current = 70;</code>
       * @param value The progressCurrent to set.
       * @return This builder for chaining.
       */
      public Builder setProgressCurrent(long value) {

        progressCurrent_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Current progress count
       * </pre>
       *
       * <code>int64 progress_current = 70;</code>
       * @return This builder for chaining.
       */
      public Builder clearProgressCurrent() {
        bitField0_ = (bitField0_ & ~0x00000080);
        progressCurrent_ = 0L;
        onChanged();
        return this;
      }

      private long progressTotal_;
      /**
       * <pre>
       * Total progress count
       * </pre>
       *
       * <code>optional int64 progress_total = 80;</code>
       * @return Whether the progressTotal field is set.
       */
      @java.lang.Override
      public boolean hasProgressTotal() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <pre>
       * Total progress count
       * </pre>
       *
       * <code>optional int64 progress_total = 80;</code>
       * @return The progressTotal.
       */
      @java.lang.Override
      public long getProgressTotal() {
        return progressTotal_;
      }
      /**
       * <pre>
       * Total progress count
       * </pre>
       *
       * <code>optional int64 progress_total = 80;</code>
       * @param value The progressTotal to set.
       * @return This builder for chaining.
       */
      public Builder setProgressTotal(long value) {

        progressTotal_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Total progress count
       * </pre>
       *
       * <code>optional int64 progress_total = 80;</code>
       * @return This builder for chaining.
       */
      public Builder clearProgressTotal() {
        bitField0_ = (bitField0_ & ~0x00000100);
        progressTotal_ = 0L;
        onChanged();
        return this;
      }

      private java.lang.Object progressUnit_ = "";
      /**
       * <pre>
       * Unit for progress count
       * </pre>
       *
       * <code>optional string progress_unit = 90;</code>
       * @return Whether the progressUnit field is set.
       */
      public boolean hasProgressUnit() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * <pre>
       * Unit for progress count
       * </pre>
       *
       * <code>optional string progress_unit = 90;</code>
       * @return The progressUnit.
       */
      public java.lang.String getProgressUnit() {
        java.lang.Object ref = progressUnit_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          progressUnit_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Unit for progress count
       * </pre>
       *
       * <code>optional string progress_unit = 90;</code>
       * @return The bytes for progressUnit.
       */
      public com.google.protobuf.ByteString
          getProgressUnitBytes() {
        java.lang.Object ref = progressUnit_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          progressUnit_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Unit for progress count
       * </pre>
       *
       * <code>optional string progress_unit = 90;</code>
       * @param value The progressUnit to set.
       * @return This builder for chaining.
       */
      public Builder setProgressUnit(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        progressUnit_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Unit for progress count
       * </pre>
       *
       * <code>optional string progress_unit = 90;</code>
       * @return This builder for chaining.
       */
      public Builder clearProgressUnit() {
        progressUnit_ = getDefaultInstance().getProgressUnit();
        bitField0_ = (bitField0_ & ~0x00000200);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Unit for progress count
       * </pre>
       *
       * <code>optional string progress_unit = 90;</code>
       * @param value The bytes for progressUnit to set.
       * @return This builder for chaining.
       */
      public Builder setProgressUnitBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        progressUnit_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }

      private com.google.protobuf.Timestamp progressUpdatedAt_;
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> progressUpdatedAtBuilder_;
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       * @return Whether the progressUpdatedAt field is set.
       */
      public boolean hasProgressUpdatedAt() {
        return ((bitField0_ & 0x00000400) != 0);
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       * @return The progressUpdatedAt.
       */
      public com.google.protobuf.Timestamp getProgressUpdatedAt() {
        if (progressUpdatedAtBuilder_ == null) {
          return progressUpdatedAt_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : progressUpdatedAt_;
        } else {
          return progressUpdatedAtBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       */
      public Builder setProgressUpdatedAt(com.google.protobuf.Timestamp value) {
        if (progressUpdatedAtBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          progressUpdatedAt_ = value;
        } else {
          progressUpdatedAtBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       */
      public Builder setProgressUpdatedAt(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        if (progressUpdatedAtBuilder_ == null) {
          progressUpdatedAt_ = builderForValue.build();
        } else {
          progressUpdatedAtBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       */
      public Builder mergeProgressUpdatedAt(com.google.protobuf.Timestamp value) {
        if (progressUpdatedAtBuilder_ == null) {
          if (((bitField0_ & 0x00000400) != 0) &&
            progressUpdatedAt_ != null &&
            progressUpdatedAt_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
            getProgressUpdatedAtBuilder().mergeFrom(value);
          } else {
            progressUpdatedAt_ = value;
          }
        } else {
          progressUpdatedAtBuilder_.mergeFrom(value);
        }
        if (progressUpdatedAt_ != null) {
          bitField0_ |= 0x00000400;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       */
      public Builder clearProgressUpdatedAt() {
        bitField0_ = (bitField0_ & ~0x00000400);
        progressUpdatedAt_ = null;
        if (progressUpdatedAtBuilder_ != null) {
          progressUpdatedAtBuilder_.dispose();
          progressUpdatedAtBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       */
      public com.google.protobuf.Timestamp.Builder getProgressUpdatedAtBuilder() {
        bitField0_ |= 0x00000400;
        onChanged();
        return internalGetProgressUpdatedAtFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       */
      public com.google.protobuf.TimestampOrBuilder getProgressUpdatedAtOrBuilder() {
        if (progressUpdatedAtBuilder_ != null) {
          return progressUpdatedAtBuilder_.getMessageOrBuilder();
        } else {
          return progressUpdatedAt_ == null ?
              com.google.protobuf.Timestamp.getDefaultInstance() : progressUpdatedAt_;
        }
      }
      /**
       * <pre>
       * Last time progress fields were updated
       * </pre>
       *
       * <code>.google.protobuf.Timestamp progress_updated_at = 100;</code>
       */
      private com.google.protobuf.SingleFieldBuilder<
          com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder> 
          internalGetProgressUpdatedAtFieldBuilder() {
        if (progressUpdatedAtBuilder_ == null) {
          progressUpdatedAtBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              com.google.protobuf.Timestamp, com.google.protobuf.Timestamp.Builder, com.google.protobuf.TimestampOrBuilder>(
                  getProgressUpdatedAt(),
                  getParentForChildren(),
                  isClean());
          progressUpdatedAt_ = null;
        }
        return progressUpdatedAtBuilder_;
      }

      private java.lang.Object errorMessage_ = "";
      /**
       * <pre>
       * Error message if the attempt failed
       * </pre>
       *
       * <code>optional string error_message = 110;</code>
       * @return Whether the errorMessage field is set.
       */
      public boolean hasErrorMessage() {
        return ((bitField0_ & 0x00000800) != 0);
      }
      /**
       * <pre>
       * Error message if the attempt failed
       * </pre>
       *
       * <code>optional string error_message = 110;</code>
       * @return The errorMessage.
       */
      public java.lang.String getErrorMessage() {
        java.lang.Object ref = errorMessage_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          errorMessage_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Error message if the attempt failed
       * </pre>
       *
       * <code>optional string error_message = 110;</code>
       * @return The bytes for errorMessage.
       */
      public com.google.protobuf.ByteString
          getErrorMessageBytes() {
        java.lang.Object ref = errorMessage_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          errorMessage_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Error message if the attempt failed
       * </pre>
       *
       * <code>optional string error_message = 110;</code>
       * @param value The errorMessage to set.
       * @return This builder for chaining.
       */
      public Builder setErrorMessage(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        errorMessage_ = value;
        bitField0_ |= 0x00000800;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Error message if the attempt failed
       * </pre>
       *
       * <code>optional string error_message = 110;</code>
       * @return This builder for chaining.
       */
      public Builder clearErrorMessage() {
        errorMessage_ = getDefaultInstance().getErrorMessage();
        bitField0_ = (bitField0_ & ~0x00000800);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Error message if the attempt failed
       * </pre>
       *
       * <code>optional string error_message = 110;</code>
       * @param value The bytes for errorMessage to set.
       * @return This builder for chaining.
       */
      public Builder setErrorMessageBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        errorMessage_ = value;
        bitField0_ |= 0x00000800;
        onChanged();
        return this;
      }

      private java.lang.Object errorStacktrace_ = "";
      /**
       * <pre>
       * Stack trace captured during failure
       * </pre>
       *
       * <code>optional string error_stacktrace = 120;</code>
       * @return Whether the errorStacktrace field is set.
       */
      public boolean hasErrorStacktrace() {
        return ((bitField0_ & 0x00001000) != 0);
      }
      /**
       * <pre>
       * Stack trace captured during failure
       * </pre>
       *
       * <code>optional string error_stacktrace = 120;</code>
       * @return The errorStacktrace.
       */
      public java.lang.String getErrorStacktrace() {
        java.lang.Object ref = errorStacktrace_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          errorStacktrace_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <pre>
       * Stack trace captured during failure
       * </pre>
       *
       * <code>optional string error_stacktrace = 120;</code>
       * @return The bytes for errorStacktrace.
       */
      public com.google.protobuf.ByteString
          getErrorStacktraceBytes() {
        java.lang.Object ref = errorStacktrace_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          errorStacktrace_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <pre>
       * Stack trace captured during failure
       * </pre>
       *
       * <code>optional string error_stacktrace = 120;</code>
       * @param value The errorStacktrace to set.
       * @return This builder for chaining.
       */
      public Builder setErrorStacktrace(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        errorStacktrace_ = value;
        bitField0_ |= 0x00001000;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Stack trace captured during failure
       * </pre>
       *
       * <code>optional string error_stacktrace = 120;</code>
       * @return This builder for chaining.
       */
      public Builder clearErrorStacktrace() {
        errorStacktrace_ = getDefaultInstance().getErrorStacktrace();
        bitField0_ = (bitField0_ & ~0x00001000);
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Stack trace captured during failure
       * </pre>
       *
       * <code>optional string error_stacktrace = 120;</code>
       * @param value The bytes for errorStacktrace to set.
       * @return This builder for chaining.
       */
      public Builder setErrorStacktraceBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        checkByteStringIsUtf8(value);
        errorStacktrace_ = value;
        bitField0_ |= 0x00001000;
        onChanged();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:lanvivio.v1.BackgroundJobAttempt)
    }

    // @@protoc_insertion_point(class_scope:lanvivio.v1.BackgroundJobAttempt)
    private static final lanvivio.v1.BackgroundJob.BackgroundJobAttempt DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new lanvivio.v1.BackgroundJob.BackgroundJobAttempt();
    }

    public static lanvivio.v1.BackgroundJob.BackgroundJobAttempt getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<BackgroundJobAttempt>
        PARSER = new com.google.protobuf.AbstractParser<BackgroundJobAttempt>() {
      @java.lang.Override
      public BackgroundJobAttempt parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<BackgroundJobAttempt> parser() {
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<BackgroundJobAttempt> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public lanvivio.v1.BackgroundJob.BackgroundJobAttempt getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_v1_ProcessingHistory_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_v1_ProcessingHistory_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_v1_BackgroundJobSummary_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_v1_BackgroundJobSummary_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_v1_BackgroundJobAttempt_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_v1_BackgroundJobAttempt_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    java.lang.String[] descriptorData = {
      "\n lanvivio/v1/background_job.proto\022\013lanv" +
      "ivio.v1\032\037google/protobuf/timestamp.proto" +
      "\"\223\001\n\021ProcessingHistory\022:\n\nlatest_job\030\n \001" +
      "(\0132!.lanvivio.v1.BackgroundJobSummaryH\000\210" +
      "\001\001\0223\n\010attempts\030\024 \003(\0132!.lanvivio.v1.Backg" +
      "roundJobAttemptB\r\n\013_latest_job\"\355\002\n\024Backg" +
      "roundJobSummary\022\016\n\006job_id\030\n \001(\003\022\020\n\010job_t" +
      "ype\030\024 \001(\t\0220\n\006status\030\036 \001(\0162 .lanvivio.v1." +
      "BackgroundJobStatus\022\020\n\010attempts\030( \001(\005\022\024\n" +
      "\014max_attempts\0302 \001(\005\022*\n\006run_at\030< \001(\0132\032.go" +
      "ogle.protobuf.Timestamp\022/\n\013lease_until\030F" +
      " \001(\0132\032.google.protobuf.Timestamp\022\026\n\tlock" +
      "ed_by\030P \001(\tH\000\210\001\001\022\027\n\nlast_error\030Z \001(\tH\001\210\001" +
      "\001\022.\n\nupdated_at\030d \001(\0132\032.google.protobuf." +
      "TimestampB\014\n\n_locked_byB\r\n\013_last_error\"\234" +
      "\004\n\024BackgroundJobAttempt\022\022\n\nattempt_id\030\n " +
      "\001(\003\022\016\n\006job_id\030\017 \001(\003\022.\n\nstarted_at\030\024 \001(\0132" +
      "\032.google.protobuf.Timestamp\022/\n\013finished_" +
      "at\030\036 \001(\0132\032.google.protobuf.Timestamp\022\017\n\002" +
      "ok\030( \001(\010H\000\210\001\001\022\026\n\tworker_id\0302 \001(\tH\001\210\001\001\022\033\n" +
      "\016status_message\030< \001(\tH\002\210\001\001\022\030\n\020progress_c" +
      "urrent\030F \001(\003\022\033\n\016progress_total\030P \001(\003H\003\210\001" +
      "\001\022\032\n\rprogress_unit\030Z \001(\tH\004\210\001\001\0227\n\023progres" +
      "s_updated_at\030d \001(\0132\032.google.protobuf.Tim" +
      "estamp\022\032\n\rerror_message\030n \001(\tH\005\210\001\001\022\035\n\020er" +
      "ror_stacktrace\030x \001(\tH\006\210\001\001B\005\n\003_okB\014\n\n_wor" +
      "ker_idB\021\n\017_status_messageB\021\n\017_progress_t" +
      "otalB\020\n\016_progress_unitB\020\n\016_error_message" +
      "B\023\n\021_error_stacktrace*\312\001\n\023BackgroundJobS" +
      "tatus\022%\n!BACKGROUND_JOB_STATUS_UNSPECIFI" +
      "ED\020\000\022\032\n\026BACKGROUND_JOB_PENDING\020\001\022\032\n\026BACK" +
      "GROUND_JOB_RUNNING\020\002\022\034\n\030BACKGROUND_JOB_S" +
      "UCCEEDED\020\003\022\031\n\025BACKGROUND_JOB_FAILED\020\004\022\033\n" +
      "\027BACKGROUND_JOB_CANCELED\020\005B\036\n\013lanvivio.v" +
      "1B\rBackgroundJobP\000b\006proto3"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
        });
    internal_static_lanvivio_v1_ProcessingHistory_descriptor =
      getDescriptor().getMessageType(0);
    internal_static_lanvivio_v1_ProcessingHistory_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_v1_ProcessingHistory_descriptor,
        new java.lang.String[] { "LatestJob", "Attempts", });
    internal_static_lanvivio_v1_BackgroundJobSummary_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_lanvivio_v1_BackgroundJobSummary_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_v1_BackgroundJobSummary_descriptor,
        new java.lang.String[] { "JobId", "JobType", "Status", "Attempts", "MaxAttempts", "RunAt", "LeaseUntil", "LockedBy", "LastError", "UpdatedAt", });
    internal_static_lanvivio_v1_BackgroundJobAttempt_descriptor =
      getDescriptor().getMessageType(2);
    internal_static_lanvivio_v1_BackgroundJobAttempt_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_v1_BackgroundJobAttempt_descriptor,
        new java.lang.String[] { "AttemptId", "JobId", "StartedAt", "FinishedAt", "Ok", "WorkerId", "StatusMessage", "ProgressCurrent", "ProgressTotal", "ProgressUnit", "ProgressUpdatedAt", "ErrorMessage", "ErrorStacktrace", });
    descriptor.resolveAllFeaturesImmutable();
    com.google.protobuf.TimestampProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
