/*
 * Describes the five RPCs of lanvivio.v1.EmbedderService, all unary, and connects them to client
 * stubs and to a server implementation. Each RPC has a descriptor that is built on first use and
 * then cached. The descriptor pairs the RPC's full name with protobuf marshallers for its request
 * and response types. Every stub call, the server binding and the service descriptor fetch
 * descriptors through these getters, so client and server share one name and wire format per RPC.
 * Clients get one of four stub flavours from a Channel. On the server, bindService routes each RPC
 * by integer id to an AsyncService, whose default methods reply UNIMPLEMENTED until they are
 * overridden.
 */
package lanvivio.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * The class holds only static members and nested types, and the private constructor prevents
 * instances. All shared mutable state is therefore the static volatile descriptor fields, which
 * are filled lazily and published under the class lock.
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class EmbedderServiceGrpc {

  private EmbedderServiceGrpc() {}

  /**
   * Prefixes every full method name, so GetEmbedder becomes
   * "lanvivio.v1.EmbedderService/GetEmbedder". Client and server must agree on this exact string
   * for a call to reach its handler.
   */
  public static final java.lang.String SERVICE_NAME = "lanvivio.v1.EmbedderService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest,
      lanvivio.v1.EmbedderOuterClass.Embedder> getCreateEmbedderMethod;

  /**
   * The annotation repeats the descriptor's full name, message types and call type as metadata
   * readable without running the getter. If the RPC changes, this annotation and the builder chain
   * below must change together, or the two will disagree.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateEmbedder",
      requestType = lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest.class,
      responseType = lanvivio.v1.EmbedderOuterClass.Embedder.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest,
      lanvivio.v1.EmbedderOuterClass.Embedder> getCreateEmbedderMethod() {
    // Copies the volatile field into a local first. The fast path then does a single volatile read
    // and returns exactly the value it checked, instead of reading the field a second time.
    io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest, lanvivio.v1.EmbedderOuterClass.Embedder> getCreateEmbedderMethod;
    // Double-checked locking. The unlocked test skips the monitor once the descriptor exists. The
    // second test inside the lock stops two racing threads from each building a descriptor, so
    // every caller gets one shared instance.
    if ((getCreateEmbedderMethod = EmbedderServiceGrpc.getCreateEmbedderMethod) == null) {
      synchronized (EmbedderServiceGrpc.class) {
        if ((getCreateEmbedderMethod = EmbedderServiceGrpc.getCreateEmbedderMethod) == null) {
          // The chained assignment publishes the finished descriptor to the volatile field and to
          // the local in one step, so fast-path readers never see a half-built object. The default
          // instances act as parse prototypes for the marshallers. The schema supplier gets the
          // short RPC name so reflection can find the proto method later.
          EmbedderServiceGrpc.getCreateEmbedderMethod = getCreateEmbedderMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest, lanvivio.v1.EmbedderOuterClass.Embedder>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateEmbedder"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.Embedder.getDefaultInstance()))
              .setSchemaDescriptor(new EmbedderServiceMethodDescriptorSupplier("CreateEmbedder"))
              .build();
        }
      }
    }
    // Returns the cached descriptor on every call after the first.
    return getCreateEmbedderMethod;
  }

  /**
   * Same lazy, lock-guarded caching as CreateEmbedder. Only the RPC name and the request type
   * differ.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest,
      lanvivio.v1.EmbedderOuterClass.Embedder> getGetEmbedderMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetEmbedder",
      requestType = lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest.class,
      responseType = lanvivio.v1.EmbedderOuterClass.Embedder.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest,
      lanvivio.v1.EmbedderOuterClass.Embedder> getGetEmbedderMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest, lanvivio.v1.EmbedderOuterClass.Embedder> getGetEmbedderMethod;
    if ((getGetEmbedderMethod = EmbedderServiceGrpc.getGetEmbedderMethod) == null) {
      synchronized (EmbedderServiceGrpc.class) {
        if ((getGetEmbedderMethod = EmbedderServiceGrpc.getGetEmbedderMethod) == null) {
          // GetEmbedder returns the same Embedder message as CreateEmbedder, so both response
          // marshallers are built from the same default instance.
          EmbedderServiceGrpc.getGetEmbedderMethod = getGetEmbedderMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest, lanvivio.v1.EmbedderOuterClass.Embedder>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetEmbedder"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.Embedder.getDefaultInstance()))
              .setSchemaDescriptor(new EmbedderServiceMethodDescriptorSupplier("GetEmbedder"))
              .build();
        }
      }
    }
    return getGetEmbedderMethod;
  }

  /**
   * ListEmbedders is the only RPC here with its own response message; the others return Embedder
   * or Empty.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest,
      lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse> getListEmbeddersMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListEmbedders",
      requestType = lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest.class,
      responseType = lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest,
      lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse> getListEmbeddersMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest, lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse> getListEmbeddersMethod;
    if ((getListEmbeddersMethod = EmbedderServiceGrpc.getListEmbeddersMethod) == null) {
      synchronized (EmbedderServiceGrpc.class) {
        if ((getListEmbeddersMethod = EmbedderServiceGrpc.getListEmbeddersMethod) == null) {
          // Built exactly as the other descriptors. Its response marshaller parses
          // ListEmbeddersResponse, so server replies of any other message type would not match
          // this descriptor.
          EmbedderServiceGrpc.getListEmbeddersMethod = getListEmbeddersMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest, lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListEmbedders"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse.getDefaultInstance()))
              .setSchemaDescriptor(new EmbedderServiceMethodDescriptorSupplier("ListEmbedders"))
              .build();
        }
      }
    }
    return getListEmbeddersMethod;
  }

  /**
   * UpdateEmbedder shares the Embedder response type with create and get. Only its request message
   * differs.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest,
      lanvivio.v1.EmbedderOuterClass.Embedder> getUpdateEmbedderMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateEmbedder",
      requestType = lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest.class,
      responseType = lanvivio.v1.EmbedderOuterClass.Embedder.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest,
      lanvivio.v1.EmbedderOuterClass.Embedder> getUpdateEmbedderMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest, lanvivio.v1.EmbedderOuterClass.Embedder> getUpdateEmbedderMethod;
    if ((getUpdateEmbedderMethod = EmbedderServiceGrpc.getUpdateEmbedderMethod) == null) {
      synchronized (EmbedderServiceGrpc.class) {
        if ((getUpdateEmbedderMethod = EmbedderServiceGrpc.getUpdateEmbedderMethod) == null) {
          EmbedderServiceGrpc.getUpdateEmbedderMethod = getUpdateEmbedderMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest, lanvivio.v1.EmbedderOuterClass.Embedder>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "UpdateEmbedder"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.Embedder.getDefaultInstance()))
              .setSchemaDescriptor(new EmbedderServiceMethodDescriptorSupplier("UpdateEmbedder"))
              .build();
        }
      }
    }
    return getUpdateEmbedderMethod;
  }

  /**
   * DeleteEmbedder answers with google.protobuf.Empty. A successful delete carries no payload, and
   * the caller learns only whether the call succeeded or failed with a status.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest,
      com.google.protobuf.Empty> getDeleteEmbedderMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteEmbedder",
      requestType = lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest,
      com.google.protobuf.Empty> getDeleteEmbedderMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest, com.google.protobuf.Empty> getDeleteEmbedderMethod;
    if ((getDeleteEmbedderMethod = EmbedderServiceGrpc.getDeleteEmbedderMethod) == null) {
      synchronized (EmbedderServiceGrpc.class) {
        if ((getDeleteEmbedderMethod = EmbedderServiceGrpc.getDeleteEmbedderMethod) == null) {
          // The response marshaller is built from Empty's default instance, so the response parses
          // to an Empty with no fields.
          EmbedderServiceGrpc.getDeleteEmbedderMethod = getDeleteEmbedderMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteEmbedder"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new EmbedderServiceMethodDescriptorSupplier("DeleteEmbedder"))
              .build();
        }
      }
    }
    return getDeleteEmbedderMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static EmbedderServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub.newStub build this exact stub type with default
    // CallOptions. Each call to newStub returns a new stub bound to the given channel. Per-call
    // settings are then added with the with… methods, each of which returns a copy.
    io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceStub>() {
        @java.lang.Override
        public EmbedderServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new EmbedderServiceStub(channel, callOptions);
        }
      };
    return EmbedderServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style (manual flow-control) stub for the service.
   */
  public static EmbedderServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // Same factory pattern for the newer blocking stub. Its methods throw the checked
    // StatusException, so callers must handle failures explicitly.
    io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceBlockingV2Stub>() {
        @java.lang.Override
        public EmbedderServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new EmbedderServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return EmbedderServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static EmbedderServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Factory for the older blocking stub. Its calls report failure as an unchecked
    // StatusRuntimeException instead of a checked exception.
    io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceBlockingStub>() {
        @java.lang.Override
        public EmbedderServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new EmbedderServiceBlockingStub(channel, callOptions);
        }
      };
    return EmbedderServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static EmbedderServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future stub. Its methods return a ListenableFuture immediately instead of
    // blocking or taking an observer.
    io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<EmbedderServiceFutureStub>() {
        @java.lang.Override
        public EmbedderServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new EmbedderServiceFutureStub(channel, callOptions);
        }
      };
    return EmbedderServiceFutureStub.newStub(factory, channel);
  }

  /**
   * The server-side contract. Each default method answers with UNIMPLEMENTED status, so an
   * implementation can override only the RPCs it supports. Calls to the rest still complete with a
   * status and do not hang.
   */
  public interface AsyncService {

    /**
     * <pre>
     * CreateEmbedder creates a new embedder configuration.
     * </pre>
     */
    default void createEmbedder(lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder> responseObserver) {
      // Passing the descriptor lets the UNIMPLEMENTED status name the RPC that was called. The
      // request argument is ignored.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateEmbedderMethod(), responseObserver);
    }

    /**
     * <pre>
     * GetEmbedder retrieves an embedder by ID.
     * </pre>
     */
    default void getEmbedder(lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetEmbedderMethod(), responseObserver);
    }

    /**
     * <pre>
     * ListEmbedders lists all configured embedders.
     * </pre>
     */
    default void listEmbedders(lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListEmbeddersMethod(), responseObserver);
    }

    /**
     * <pre>
     * UpdateEmbedder updates an embedder.
     * </pre>
     */
    default void updateEmbedder(lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateEmbedderMethod(), responseObserver);
    }

    /**
     * <pre>
     * DeleteEmbedder deletes an embedder by its unique ID.
     * </pre>
     */
    default void deleteEmbedder(lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteEmbedderMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service EmbedderService.
   */
  public static abstract class EmbedderServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so that subclasses cannot change how the service is registered. It hands this instance
     * to the static bindService, which sends each RPC to the subclass's overrides of the
     * AsyncService methods.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return EmbedderServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service EmbedderService.
   */
  public static final class EmbedderServiceStub
      extends io.grpc.stub.AbstractAsyncStub<EmbedderServiceStub> {
    /**
     * Private, so instances come only from the factory in newStub or from build when a copy with
     * new options is made.
     */
    private EmbedderServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when methods such as withDeadline return a modified copy. It must
     * return this same subclass so chained calls keep the typed RPC methods.
     */
    @java.lang.Override
    protected EmbedderServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new EmbedderServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateEmbedder creates a new embedder configuration.
     * </pre>
     */
    public void createEmbedder(lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder> responseObserver) {
      // Starts the call and returns without waiting. The observer later receives the single
      // response and then onCompleted, or receives onError with the failure status. Each
      // invocation creates a new ClientCall from the channel, carrying this stub's current
      // CallOptions.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateEmbedderMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * GetEmbedder retrieves an embedder by ID.
     * </pre>
     */
    public void getEmbedder(lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder> responseObserver) {
      // Same asynchronous pattern, using the GetEmbedder descriptor so the request and response
      // are marshalled as GetEmbedderRequest and Embedder.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetEmbedderMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * ListEmbedders lists all configured embedders.
     * </pre>
     */
    public void listEmbedders(lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListEmbeddersMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * UpdateEmbedder updates an embedder.
     * </pre>
     */
    public void updateEmbedder(lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateEmbedderMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * DeleteEmbedder deletes an embedder by its unique ID.
     * </pre>
     */
    public void deleteEmbedder(lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Completion arrives through the observer as an Empty message, or as onError if the delete
      // fails.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteEmbedderMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service EmbedderService.
   */
  public static final class EmbedderServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<EmbedderServiceBlockingV2Stub> {
    /**
     * Private constructor; instances come from newBlockingV2Stub or from build.
     */
    private EmbedderServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets option changes such as deadlines produce another blocking-v2 stub that uses the same
     * channel.
     */
    @java.lang.Override
    protected EmbedderServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new EmbedderServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateEmbedder creates a new embedder configuration.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.Embedder createEmbedder(lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest request) throws io.grpc.StatusException {
      // Blocks the calling thread until the response arrives or the call fails. Failure is thrown
      // as the checked StatusException. Setting a deadline through the CallOptions bounds how long
      // the caller can wait.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getCreateEmbedderMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * GetEmbedder retrieves an embedder by ID.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.Embedder getEmbedder(lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetEmbedderMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * ListEmbedders lists all configured embedders.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse listEmbedders(lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getListEmbeddersMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * UpdateEmbedder updates an embedder.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.Embedder updateEmbedder(lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getUpdateEmbedderMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * DeleteEmbedder deletes an embedder by its unique ID.
     * </pre>
     */
    public com.google.protobuf.Empty deleteEmbedder(lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest request) throws io.grpc.StatusException {
      // Returns Empty on success. Any failure is thrown as StatusException, so a normal return
      // means the server reported success.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getDeleteEmbedderMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service EmbedderService.
   */
  public static final class EmbedderServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<EmbedderServiceBlockingStub> {
    /**
     * Private constructor; instances come from newBlockingStub or from build.
     */
    private EmbedderServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected EmbedderServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new EmbedderServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateEmbedder creates a new embedder configuration.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.Embedder createEmbedder(lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest request) {
      // Blocks until the unary call completes. A non-OK status is thrown as an unchecked
      // StatusRuntimeException, so callers that ignore exceptions will see it propagate.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateEmbedderMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * GetEmbedder retrieves an embedder by ID.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.Embedder getEmbedder(lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetEmbedderMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * ListEmbedders lists all configured embedders.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse listEmbedders(lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListEmbeddersMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * UpdateEmbedder updates an embedder.
     * </pre>
     */
    public lanvivio.v1.EmbedderOuterClass.Embedder updateEmbedder(lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateEmbedderMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * DeleteEmbedder deletes an embedder by its unique ID.
     * </pre>
     */
    public com.google.protobuf.Empty deleteEmbedder(lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest request) {
      // Blocking delete. It returns an Empty on success and throws StatusRuntimeException on
      // failure.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteEmbedderMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service EmbedderService.
   */
  public static final class EmbedderServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<EmbedderServiceFutureStub> {
    /**
     * Private constructor; instances come from newFutureStub or from build.
     */
    private EmbedderServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected EmbedderServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new EmbedderServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateEmbedder creates a new embedder configuration.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.EmbedderOuterClass.Embedder> createEmbedder(
        lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest request) {
      // Starts the call and returns a ListenableFuture. The future completes with the response or
      // fails with the status. Cancelling the future also cancels the underlying call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateEmbedderMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * GetEmbedder retrieves an embedder by ID.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.EmbedderOuterClass.Embedder> getEmbedder(
        lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetEmbedderMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * ListEmbedders lists all configured embedders.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse> listEmbedders(
        lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListEmbeddersMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * UpdateEmbedder updates an embedder.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.EmbedderOuterClass.Embedder> updateEmbedder(
        lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateEmbedderMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * DeleteEmbedder deletes an embedder by its unique ID.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteEmbedder(
        lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest request) {
      // The future completes with Empty once the delete finishes, or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteEmbedderMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids choose the branch in MethodHandlers.invoke. Each must be unique and must match the
   * id that bindService pairs with the same RPC's descriptor. Otherwise a request would be cast to
   * the wrong message type at dispatch.
   */
  private static final int METHODID_CREATE_EMBEDDER = 0;
  private static final int METHODID_GET_EMBEDDER = 1;
  private static final int METHODID_LIST_EMBEDDERS = 2;
  private static final int METHODID_UPDATE_EMBEDDER = 3;
  private static final int METHODID_DELETE_EMBEDDER = 4;

  /**
   * One handler class covers every call shape the gRPC server API defines, but only the unary
   * invoke has real cases. The stream-based invoke throws for every id, because none of these RPCs
   * streams.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The user's service implementation. It is shared by all five handlers created in one
     * bindService call, so it must handle concurrent calls to different RPCs.
     */
    private final AsyncService serviceImpl;
    /**
     * Fixed at construction and used only to choose the switch branch for each incoming call.
     */
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Dispatches by id. Example: bindService registers GetEmbedder with id 1, so a GetEmbedder
      // request reaches case 1 and is cast to GetEmbedderRequest. The unchecked casts are correct
      // only because ids and descriptor types are paired in bindService.
      switch (methodId) {
        case METHODID_CREATE_EMBEDDER:
          serviceImpl.createEmbedder((lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder>) responseObserver);
          break;
        case METHODID_GET_EMBEDDER:
          serviceImpl.getEmbedder((lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder>) responseObserver);
          break;
        case METHODID_LIST_EMBEDDERS:
          serviceImpl.listEmbedders((lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse>) responseObserver);
          break;
        case METHODID_UPDATE_EMBEDDER:
          serviceImpl.updateEmbedder((lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.EmbedderOuterClass.Embedder>) responseObserver);
          break;
        case METHODID_DELETE_EMBEDDER:
          serviceImpl.deleteEmbedder((lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        // Reached only if a handler were built with an id outside 0 to 4. AssertionError marks
        // that as a programming error, not a bad request.
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No RPC in this service streams, so the switch has no cases and any call here throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the ServerServiceDefinition that a server registers. Each descriptor is paired with an
   * asyncUnaryCall handler that wraps MethodHandlers and that RPC's id. The builder starts from
   * getServiceDescriptor, so the set of methods added here must match the set listed there for
   * build to succeed.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getCreateEmbedderMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.EmbedderOuterClass.CreateEmbedderRequest,
              lanvivio.v1.EmbedderOuterClass.Embedder>(
                service, METHODID_CREATE_EMBEDDER)))
        .addMethod(
          getGetEmbedderMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.EmbedderOuterClass.GetEmbedderRequest,
              lanvivio.v1.EmbedderOuterClass.Embedder>(
                service, METHODID_GET_EMBEDDER)))
        .addMethod(
          getListEmbeddersMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.EmbedderOuterClass.ListEmbeddersRequest,
              lanvivio.v1.EmbedderOuterClass.ListEmbeddersResponse>(
                service, METHODID_LIST_EMBEDDERS)))
        .addMethod(
          getUpdateEmbedderMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.EmbedderOuterClass.UpdateEmbedderRequest,
              lanvivio.v1.EmbedderOuterClass.Embedder>(
                service, METHODID_UPDATE_EMBEDDER)))
        .addMethod(
          getDeleteEmbedderMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.EmbedderOuterClass.DeleteEmbedderRequest,
              com.google.protobuf.Empty>(
                service, METHODID_DELETE_EMBEDDER)))
        .build();
  }

  /**
   * Connects the gRPC descriptors to protobuf reflection data. The file descriptor comes from
   * EmbedderOuterClass. The service is looked up by its short name, and the lookup gives null if
   * the proto declares no service with that name.
   */
  private static abstract class EmbedderServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    EmbedderServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return lanvivio.v1.EmbedderOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("EmbedderService");
    }
  }

  /**
   * Adds nothing to the base class. It is the distinct supplier type attached to the service
   * descriptor, while each method descriptor gets the method supplier below.
   */
  private static final class EmbedderServiceFileDescriptorSupplier
      extends EmbedderServiceBaseDescriptorSupplier {
    EmbedderServiceFileDescriptorSupplier() {}
  }

  private static final class EmbedderServiceMethodDescriptorSupplier
      extends EmbedderServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * The short RPC name, fixed per descriptor when the descriptor is first built.
     */
    private final java.lang.String methodName;

    EmbedderServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    /**
     * findMethodByName returns null for an unknown name. The string passed when each descriptor is
     * built must therefore match the proto's RPC name exactly, including case.
     */
    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // methodName is the short RPC name, for example "CreateEmbedder", not the full
      // "lanvivio.v1.EmbedderService/CreateEmbedder" form.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, filled once and read without the lock afterwards. Volatile makes
   * that unlocked read see a fully built object.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Same double-checked lazy initialisation as the method getters. While holding the class lock it
   * calls all five method getters, which take the same lock. Java monitors are reentrant, so the
   * thread can enter them without blocking on itself.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (EmbedderServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Lists the five descriptors returned by the getters. The server definition can match
          // them because those getters always return the single cached instance for each RPC.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new EmbedderServiceFileDescriptorSupplier())
              .addMethod(getCreateEmbedderMethod())
              .addMethod(getGetEmbedderMethod())
              .addMethod(getListEmbeddersMethod())
              .addMethod(getUpdateEmbedderMethod())
              .addMethod(getDeleteEmbedderMethod())
              .build();
        }
      }
    }
    // Returns the local rather than re-reading the field, so the caller gets exactly the instance
    // checked or built above.
    return result;
  }
}
