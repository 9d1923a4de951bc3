/*
 * Defines the gRPC contract for a service with five unary reranker RPCs (create, get, list,
 * update, delete), plus the client and server code around it. Each RPC has a MethodDescriptor that
 * is built on first use, cached, and carries its full name and protobuf marshallers. The four
 * client stub kinds and the server binding all read those same cached descriptors. On the server,
 * bindService wraps a service implementation in one MethodHandlers per RPC, and each incoming call
 * is routed by a numeric method id to the matching AsyncService method. Service and method
 * descriptors also point back to the protobuf schema in RerankerOuterClass, which is looked up by
 * name when asked for.
 */
package lanvivio.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * The class holds no per-instance state. Its only mutable static state is six volatile descriptor
 * caches, five for methods and one for the service, and each is written at most once under the
 * class lock.
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class RerankerServiceGrpc {

  /**
   * Private and empty so no instance can be made; every entry point is a static member or a nested
   * type.
   */
  private RerankerServiceGrpc() {}

  /**
   * This is the fully qualified proto service name. Full method names are built from it, for
   * example "lanvivio.v1.RerankerService/CreateReranker". Client and server must use the same
   * string, or calls fail as unimplemented.
   */
  public static final java.lang.String SERVICE_NAME = "lanvivio.v1.RerankerService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.CreateRerankerRequest,
      lanvivio.v1.RerankerOuterClass.Reranker> getCreateRerankerMethod;

  /**
   * The annotation repeats the name, types and call kind of the descriptor built below as
   * compile-time constants, so tools can read them without running the method. If the RPC is
   * renamed, the string here and the one passed to generateFullMethodName must change together.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateReranker",
      requestType = lanvivio.v1.RerankerOuterClass.CreateRerankerRequest.class,
      responseType = lanvivio.v1.RerankerOuterClass.Reranker.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.CreateRerankerRequest,
      lanvivio.v1.RerankerOuterClass.Reranker> getCreateRerankerMethod() {
    // Copies the volatile field into a local, so the fast path costs one volatile read and the
    // value returned is the same one that was checked.
    io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.CreateRerankerRequest, lanvivio.v1.RerankerOuterClass.Reranker> getCreateRerankerMethod;
    // Fast path: once the descriptor exists, callers return it without taking any lock.
    if ((getCreateRerankerMethod = RerankerServiceGrpc.getCreateRerankerMethod) == null) {
      // Locks on the class object, the same monitor used by every other descriptor getter and by
      // getServiceDescriptor, so only one thread builds at a time.
      synchronized (RerankerServiceGrpc.class) {
        // Checks again under the lock because another thread may have built and published the
        // descriptor between the first read and getting the lock. Without this second check, two
        // distinct descriptor instances could be handed out.
        if ((getCreateRerankerMethod = RerankerServiceGrpc.getCreateRerankerMethod) == null) {
          // The volatile field is written only after build() returns, so a thread on the fast path
          // never sees a half-configured object. Each marshaller reads and writes wire bytes
          // through the parser of the default instance it is given: CreateRerankerRequest for
          // requests, Reranker for responses.
          RerankerServiceGrpc.getCreateRerankerMethod = getCreateRerankerMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.RerankerOuterClass.CreateRerankerRequest, lanvivio.v1.RerankerOuterClass.Reranker>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateReranker"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.CreateRerankerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.Reranker.getDefaultInstance()))
              .setSchemaDescriptor(new RerankerServiceMethodDescriptorSupplier("CreateReranker"))
              .build();
        }
      }
    }
    // After the first call, every caller, client stub or server binding alike, receives this same
    // instance.
    return getCreateRerankerMethod;
  }

  /**
   * Cache for the GetReranker descriptor; null until its getter first runs, then fixed for the
   * life of the class loader.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.GetRerankerRequest,
      lanvivio.v1.RerankerOuterClass.Reranker> getGetRerankerMethod;

  /**
   * Must stay consistent with the runtime name built below, the same as for the other RPCs.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetReranker",
      requestType = lanvivio.v1.RerankerOuterClass.GetRerankerRequest.class,
      responseType = lanvivio.v1.RerankerOuterClass.Reranker.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.GetRerankerRequest,
      lanvivio.v1.RerankerOuterClass.Reranker> getGetRerankerMethod() {
    // Same double-checked pattern as getCreateRerankerMethod, with its own field but the shared
    // class lock.
    io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.GetRerankerRequest, lanvivio.v1.RerankerOuterClass.Reranker> getGetRerankerMethod;
    if ((getGetRerankerMethod = RerankerServiceGrpc.getGetRerankerMethod) == null) {
      synchronized (RerankerServiceGrpc.class) {
        if ((getGetRerankerMethod = RerankerServiceGrpc.getGetRerankerMethod) == null) {
          // The full name becomes "lanvivio.v1.RerankerService/GetReranker", because
          // generateFullMethodName joins the service name and the method name with a slash.
          RerankerServiceGrpc.getGetRerankerMethod = getGetRerankerMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.RerankerOuterClass.GetRerankerRequest, lanvivio.v1.RerankerOuterClass.Reranker>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetReranker"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.GetRerankerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.Reranker.getDefaultInstance()))
              .setSchemaDescriptor(new RerankerServiceMethodDescriptorSupplier("GetReranker"))
              .build();
        }
      }
    }
    // Returns the single cached instance used by stubs, bindService and getServiceDescriptor.
    return getGetRerankerMethod;
  }

  /**
   * This is the only RPC whose response is ListRerankersResponse rather than a single Reranker, so
   * its response marshaller is different from the others.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.ListRerankersRequest,
      lanvivio.v1.RerankerOuterClass.ListRerankersResponse> getListRerankersMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListRerankers",
      requestType = lanvivio.v1.RerankerOuterClass.ListRerankersRequest.class,
      responseType = lanvivio.v1.RerankerOuterClass.ListRerankersResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.ListRerankersRequest,
      lanvivio.v1.RerankerOuterClass.ListRerankersResponse> getListRerankersMethod() {
    // Local copy of the volatile field, so the field is read once on the fast path.
    io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.ListRerankersRequest, lanvivio.v1.RerankerOuterClass.ListRerankersResponse> getListRerankersMethod;
    if ((getListRerankersMethod = RerankerServiceGrpc.getListRerankersMethod) == null) {
      // Shares the class monitor with the other getters, so first builds of different descriptors
      // are serialized too.
      synchronized (RerankerServiceGrpc.class) {
        if ((getListRerankersMethod = RerankerServiceGrpc.getListRerankersMethod) == null) {
          // The request marshaller is built from ListRerankersRequest's default instance and the
          // response marshaller from ListRerankersResponse's.
          RerankerServiceGrpc.getListRerankersMethod = getListRerankersMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.RerankerOuterClass.ListRerankersRequest, lanvivio.v1.RerankerOuterClass.ListRerankersResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListRerankers"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.ListRerankersRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.ListRerankersResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RerankerServiceMethodDescriptorSupplier("ListRerankers"))
              .build();
        }
      }
    }
    // The same instance is returned on every later call.
    return getListRerankersMethod;
  }

  /**
   * Cache for the UpdateReranker descriptor, which takes UpdateRerankerRequest and returns the
   * updated Reranker.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest,
      lanvivio.v1.RerankerOuterClass.Reranker> getUpdateRerankerMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateReranker",
      requestType = lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest.class,
      responseType = lanvivio.v1.RerankerOuterClass.Reranker.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest,
      lanvivio.v1.RerankerOuterClass.Reranker> getUpdateRerankerMethod() {
    // Local copy avoids a second volatile read before returning.
    io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest, lanvivio.v1.RerankerOuterClass.Reranker> getUpdateRerankerMethod;
    if ((getUpdateRerankerMethod = RerankerServiceGrpc.getUpdateRerankerMethod) == null) {
      // Locking is needed only for the first build; later calls return at the null check above.
      synchronized (RerankerServiceGrpc.class) {
        if ((getUpdateRerankerMethod = RerankerServiceGrpc.getUpdateRerankerMethod) == null) {
          // setSampledToLocalTracing(true) marks this method so that gRPC's local tracing may
          // sample its calls; every RPC here sets it the same way.
          RerankerServiceGrpc.getUpdateRerankerMethod = getUpdateRerankerMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest, lanvivio.v1.RerankerOuterClass.Reranker>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "UpdateReranker"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.Reranker.getDefaultInstance()))
              .setSchemaDescriptor(new RerankerServiceMethodDescriptorSupplier("UpdateReranker"))
              .build();
        }
      }
    }
    // Returns the cached UpdateReranker descriptor.
    return getUpdateRerankerMethod;
  }

  /**
   * Delete returns com.google.protobuf.Empty, so a successful call carries no payload; only the
   * status tells the caller whether it worked.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest,
      com.google.protobuf.Empty> getDeleteRerankerMethod;

  /**
   * The response type here is the well-known Empty message, not a type from RerankerOuterClass.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteReranker",
      requestType = lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest,
      com.google.protobuf.Empty> getDeleteRerankerMethod() {
    // Local copy of the volatile cache, following the same pattern as the other getters.
    io.grpc.MethodDescriptor<lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest, com.google.protobuf.Empty> getDeleteRerankerMethod;
    if ((getDeleteRerankerMethod = RerankerServiceGrpc.getDeleteRerankerMethod) == null) {
      synchronized (RerankerServiceGrpc.class) {
        // Second check under the lock keeps to a single published instance even when threads race
        // on first use.
        if ((getDeleteRerankerMethod = RerankerServiceGrpc.getDeleteRerankerMethod) == null) {
          // The response marshaller parses the empty message, whose serialized form carries no
          // fields. The schema supplier is given the name "DeleteReranker", which must match the
          // proto method name for reflection lookups to succeed.
          RerankerServiceGrpc.getDeleteRerankerMethod = getDeleteRerankerMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteReranker"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new RerankerServiceMethodDescriptorSupplier("DeleteReranker"))
              .build();
        }
      }
    }
    // Every caller shares this instance after the first call.
    return getDeleteRerankerMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static RerankerServiceStub newStub(io.grpc.Channel channel) {
    // An anonymous factory lets AbstractStub.newStub construct the private stub class from a
    // channel and call options.
    io.grpc.stub.AbstractStub.StubFactory<RerankerServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RerankerServiceStub>() {
        @java.lang.Override
        public RerankerServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RerankerServiceStub(channel, callOptions);
        }
      };
    // Creating a stub starts no RPC; the channel is used only when one of the stub's call methods
    // runs.
    return RerankerServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service as blocking V2 calls
   */
  public static RerankerServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // Factory for the blocking V2 stub, whose methods throw the checked StatusException.
    io.grpc.stub.AbstractStub.StubFactory<RerankerServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RerankerServiceBlockingV2Stub>() {
        @java.lang.Override
        public RerankerServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RerankerServiceBlockingV2Stub(channel, callOptions);
        }
      };
    // Returns a stub bound to the given channel with default call options.
    return RerankerServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static RerankerServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Factory for the classic blocking stub, whose methods report failures as unchecked
    // exceptions.
    io.grpc.stub.AbstractStub.StubFactory<RerankerServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RerankerServiceBlockingStub>() {
        @java.lang.Override
        public RerankerServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RerankerServiceBlockingStub(channel, callOptions);
        }
      };
    return RerankerServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RerankerServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future stub, which serves unary calls only; all five RPCs here are unary, so
    // every one is available.
    io.grpc.stub.AbstractStub.StubFactory<RerankerServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RerankerServiceFutureStub>() {
        @java.lang.Override
        public RerankerServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RerankerServiceFutureStub(channel, callOptions);
        }
      };
    // The returned stub can be narrowed later with with... methods, such as a deadline, each of
    // which yields a new stub.
    return RerankerServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * Reranker management.
   * </pre>
   */
  public interface AsyncService {

    /**
     * <pre>
     * Creates a new reranker configuration.
     * </pre>
     */
    default void createReranker(lanvivio.v1.RerankerOuterClass.CreateRerankerRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker> responseObserver) {
      // The default body fails the call with an UNIMPLEMENTED status on responseObserver. A server
      // that overrides only some methods still answers the rest, instead of leaving clients
      // waiting.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateRerankerMethod(), responseObserver);
    }

    /**
     * <pre>
     * Retrieves a specific reranker configuration.
     * </pre>
     */
    default void getReranker(lanvivio.v1.RerankerOuterClass.GetRerankerRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker> responseObserver) {
      // Not overridden means clients get UNIMPLEMENTED for GetReranker.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetRerankerMethod(), responseObserver);
    }

    /**
     * <pre>
     * Lists all reranker configurations.
     * </pre>
     */
    default void listRerankers(lanvivio.v1.RerankerOuterClass.ListRerankersRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.ListRerankersResponse> responseObserver) {
      // An override must send exactly one ListRerankersResponse and then complete, or call
      // onError, because the call is unary.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListRerankersMethod(), responseObserver);
    }

    /**
     * <pre>
     * Updates an existing reranker configuration.
     * </pre>
     */
    default void updateReranker(lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker> responseObserver) {
      // The default rejects the call with UNIMPLEMENTED, exactly like the other RPCs.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateRerankerMethod(), responseObserver);
    }

    /**
     * <pre>
     * Deletes a reranker configuration.
     * </pre>
     */
    default void deleteReranker(lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // An override must call onNext with an Empty and then onCompleted, or call onError, for the
      // unary call to finish.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteRerankerMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service RerankerService.
   * <pre>
   * Reranker management.
   * </pre>
   */
  public static abstract class RerankerServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final, so subclasses cannot change how methods are registered: they only override the
     * AsyncService defaults, and registration always goes through the static bindService.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return RerankerServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service RerankerService.
   * <pre>
   * Reranker management.
   * </pre>
   */
  public static final class RerankerServiceStub
      extends io.grpc.stub.AbstractAsyncStub<RerankerServiceStub> {
    /**
     * Private: instances come only from newStub or from build.
     */
    private RerankerServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build when a with... method needs a copy with changed CallOptions; the
     * original stub is left unchanged.
     */
    @java.lang.Override
    protected RerankerServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RerankerServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates a new reranker configuration.
     * </pre>
     */
    public void createReranker(lanvivio.v1.RerankerOuterClass.CreateRerankerRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker> responseObserver) {
      // Starts the call and returns at once. A new ClientCall is made on each invocation from this
      // stub's channel and options, and the observer later gets one Reranker and then onCompleted,
      // or onError with the failure status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateRerankerMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Retrieves a specific reranker configuration.
     * </pre>
     */
    public void getReranker(lanvivio.v1.RerankerOuterClass.GetRerankerRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker> responseObserver) {
      // Same asynchronous flow: the result or failure arrives only through responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetRerankerMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Lists all reranker configurations.
     * </pre>
     */
    public void listRerankers(lanvivio.v1.RerankerOuterClass.ListRerankersRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.ListRerankersResponse> responseObserver) {
      // The observer receives the whole list as one ListRerankersResponse, because the call is
      // unary and not streaming.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListRerankersMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Updates an existing reranker configuration.
     * </pre>
     */
    public void updateReranker(lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker> responseObserver) {
      // Non-blocking, as with the other calls; the updated Reranker is delivered to the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateRerankerMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Deletes a reranker configuration.
     * </pre>
     */
    public void deleteReranker(lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // On success the observer gets an Empty followed by completion.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteRerankerMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service RerankerService.
   * <pre>
   * Reranker management.
   * </pre>
   */
  public static final class RerankerServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<RerankerServiceBlockingV2Stub> {
    /**
     * Private, like the other stubs; obtained through newBlockingV2Stub.
     */
    private RerankerServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RerankerServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RerankerServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates a new reranker configuration.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.Reranker createReranker(lanvivio.v1.RerankerOuterClass.CreateRerankerRequest request) throws io.grpc.StatusException {
      // Blocks the calling thread until the response arrives and reports a failed call as the
      // checked StatusException, so callers must handle it explicitly.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getCreateRerankerMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Retrieves a specific reranker configuration.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.Reranker getReranker(lanvivio.v1.RerankerOuterClass.GetRerankerRequest request) throws io.grpc.StatusException {
      // Blocks until the Reranker arrives or the call fails with StatusException.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetRerankerMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Lists all reranker configurations.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.ListRerankersResponse listRerankers(lanvivio.v1.RerankerOuterClass.ListRerankersRequest request) throws io.grpc.StatusException {
      // Returns the whole ListRerankersResponse in one blocking call.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getListRerankersMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Updates an existing reranker configuration.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.Reranker updateReranker(lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest request) throws io.grpc.StatusException {
      // Blocking update; a non-OK status is thrown as StatusException.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getUpdateRerankerMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Deletes a reranker configuration.
     * </pre>
     */
    public com.google.protobuf.Empty deleteReranker(lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest request) throws io.grpc.StatusException {
      // Returns Empty on success, so the only meaningful result is that no exception was thrown.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getDeleteRerankerMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service RerankerService.
   * <pre>
   * Reranker management.
   * </pre>
   */
  public static final class RerankerServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<RerankerServiceBlockingStub> {
    /**
     * Private; obtained through newBlockingStub.
     */
    private RerankerServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RerankerServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RerankerServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates a new reranker configuration.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.Reranker createReranker(lanvivio.v1.RerankerOuterClass.CreateRerankerRequest request) {
      // Blocks until completion; a failed call surfaces as the unchecked StatusRuntimeException
      // rather than a checked exception.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateRerankerMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Retrieves a specific reranker configuration.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.Reranker getReranker(lanvivio.v1.RerankerOuterClass.GetRerankerRequest request) {
      // Blocking fetch; a non-OK status from the server is thrown as StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetRerankerMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Lists all reranker configurations.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.ListRerankersResponse listRerankers(lanvivio.v1.RerankerOuterClass.ListRerankersRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListRerankersMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Updates an existing reranker configuration.
     * </pre>
     */
    public lanvivio.v1.RerankerOuterClass.Reranker updateReranker(lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest request) {
      // Blocking update with unchecked failure reporting.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateRerankerMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Deletes a reranker configuration.
     * </pre>
     */
    public com.google.protobuf.Empty deleteReranker(lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest request) {
      // Returns Empty on success; any non-OK status throws.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteRerankerMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service RerankerService.
   * <pre>
   * Reranker management.
   * </pre>
   */
  public static final class RerankerServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<RerankerServiceFutureStub> {
    /**
     * Private; obtained through newFutureStub.
     */
    private RerankerServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RerankerServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RerankerServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates a new reranker configuration.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.RerankerOuterClass.Reranker> createReranker(
        lanvivio.v1.RerankerOuterClass.CreateRerankerRequest request) {
      // Returns at once with a future that is completed by the response or failed with the call's
      // status; cancelling the future cancels the RPC.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateRerankerMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Retrieves a specific reranker configuration.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.RerankerOuterClass.Reranker> getReranker(
        lanvivio.v1.RerankerOuterClass.GetRerankerRequest request) {
      // The future completes with the requested Reranker.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetRerankerMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Lists all reranker configurations.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.RerankerOuterClass.ListRerankersResponse> listRerankers(
        lanvivio.v1.RerankerOuterClass.ListRerankersRequest request) {
      // The future holds the whole list response once the call ends.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListRerankersMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Updates an existing reranker configuration.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.RerankerOuterClass.Reranker> updateReranker(
        lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateRerankerMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Deletes a reranker configuration.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteReranker(
        lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest request) {
      // The future completes with Empty on success or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteRerankerMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch ids for MethodHandlers.invoke. Each must be unique and match exactly one switch case,
   * because bindService passes these ids in and an id with no case ends in AssertionError.
   */
  private static final int METHODID_CREATE_RERANKER = 0;
  private static final int METHODID_GET_RERANKER = 1;
  private static final int METHODID_LIST_RERANKERS = 2;
  private static final int METHODID_UPDATE_RERANKER = 3;
  /**
   * Last id; a new RPC would need the next value, a switch case and a bindService entry.
   */
  private static final int METHODID_DELETE_RERANKER = 4;

  /**
   * One instance is created per RPC in bindService. It implements all four ServerCalls handler
   * shapes so a single class could serve any call kind, but only the unary path is reached because
   * all five RPCs are unary.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Receives every dispatched call, typically a subclass of RerankerServiceImplBase.
     */
    private final AsyncService serviceImpl;
    /**
     * Chooses the switch case in invoke; it is fixed at construction.
     */
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Called by the server for each unary request. The unchecked casts hold because bindService
     * pairs each methodId with the descriptor whose request and response types match that case.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Each case forwards the request and observer unchanged; the service method is responsible
      // for completing the observer.
      switch (methodId) {
        case METHODID_CREATE_RERANKER:
          serviceImpl.createReranker((lanvivio.v1.RerankerOuterClass.CreateRerankerRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker>) responseObserver);
          break;
        case METHODID_GET_RERANKER:
          serviceImpl.getReranker((lanvivio.v1.RerankerOuterClass.GetRerankerRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker>) responseObserver);
          break;
        case METHODID_LIST_RERANKERS:
          serviceImpl.listRerankers((lanvivio.v1.RerankerOuterClass.ListRerankersRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.ListRerankersResponse>) responseObserver);
          break;
        case METHODID_UPDATE_RERANKER:
          serviceImpl.updateReranker((lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.RerankerOuterClass.Reranker>) responseObserver);
          break;
        case METHODID_DELETE_RERANKER:
          serviceImpl.deleteReranker((lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        default:
          // Reached only if a handler was built with an id that has no case.
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidi-streaming calls. The switch has no cases because
     * this service defines no streaming RPC, so any call throws.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server-side definition. Each addMethod pairs a cached descriptor with
   * asyncUnaryCall wrapped around a MethodHandlers for the matching id. The builder checks the
   * bound methods against getServiceDescriptor(), so an RPC must be added in both places. The
   * result is registered with a server, either directly or through an ImplBase subclass.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    // Building the service descriptor here also forces every method descriptor to be created, if a
    // client has not done so already.
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getCreateRerankerMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.RerankerOuterClass.CreateRerankerRequest,
              lanvivio.v1.RerankerOuterClass.Reranker>(
                service, METHODID_CREATE_RERANKER)))
        .addMethod(
          getGetRerankerMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.RerankerOuterClass.GetRerankerRequest,
              lanvivio.v1.RerankerOuterClass.Reranker>(
                service, METHODID_GET_RERANKER)))
        .addMethod(
          getListRerankersMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.RerankerOuterClass.ListRerankersRequest,
              lanvivio.v1.RerankerOuterClass.ListRerankersResponse>(
                service, METHODID_LIST_RERANKERS)))
        .addMethod(
          getUpdateRerankerMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest,
              lanvivio.v1.RerankerOuterClass.Reranker>(
                service, METHODID_UPDATE_RERANKER)))
        .addMethod(
          getDeleteRerankerMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest,
              com.google.protobuf.Empty>(
                service, METHODID_DELETE_RERANKER)))
        .build();
  }

  /**
   * Base supplier that gives reflective access to the protobuf schema; both subclasses resolve to
   * the same file and service descriptors.
   */
  private static abstract class RerankerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RerankerServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Taken from RerankerOuterClass, which holds the schema the messages were defined in.
      return lanvivio.v1.RerankerOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looked up by the short proto name on every call; findServiceByName returns null if the
      // file has no service with that name.
      return getFileDescriptor().findServiceByName("RerankerService");
    }
  }

  /**
   * Adds nothing to the base; it is used as the schema descriptor of the whole service in
   * getServiceDescriptor.
   */
  private static final class RerankerServiceFileDescriptorSupplier
      extends RerankerServiceBaseDescriptorSupplier {
    RerankerServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each MethodDescriptor through setSchemaDescriptor; it holds only the method name
   * and resolves the protobuf method on demand.
   */
  private static final class RerankerServiceMethodDescriptorSupplier
      extends RerankerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * The proto method name, such as "ListRerankers", as passed by the descriptor getters.
     */
    private final java.lang.String methodName;

    RerankerServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolved on each call, not cached. findMethodByName returns null for a name the service
      // lacks, so the strings passed in the getters must match the proto method names exactly.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the gRPC ServiceDescriptor that lists all five methods; it is published once in the
   * same way as the method caches.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Local copy of the volatile field, so the fast path reads it once.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Calling the five method getters while holding the class lock cannot deadlock, because Java
      // monitors are reentrant and those getters lock the same object.
      synchronized (RerankerServiceGrpc.class) {
        result = serviceDescriptor;
        // Rechecked under the lock, so that only one ServiceDescriptor is ever published.
        if (result == null) {
          // Lists the same cached method descriptors that bindService registers; an RPC missing
          // from either list makes the server definition fail to build.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new RerankerServiceFileDescriptorSupplier())
              .addMethod(getCreateRerankerMethod())
              .addMethod(getGetRerankerMethod())
              .addMethod(getListRerankersMethod())
              .addMethod(getUpdateRerankerMethod())
              .addMethod(getDeleteRerankerMethod())
              .build();
        }
      }
    }
    // Returns the shared descriptor used by bindService and by any caller that needs the method
    // list.
    return result;
  }
}
