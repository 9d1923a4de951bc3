/*
 * Binds the five unary operations of the lanvivio.v1.LLMService service (create, get, list, update
 * and delete) to gRPC for both clients and servers. Each operation has a method descriptor that is
 * built lazily and cached in a volatile static field. On the client side, every stub method
 * fetches that descriptor and starts a call on the stub's channel with the stub's call options;
 * the protobuf marshallers then turn messages into bytes. On the server side, bindService pairs
 * each descriptor with a MethodHandlers object that holds an integer id, and that id routes the
 * incoming request to the matching AsyncService method. getServiceDescriptor also reads all five
 * descriptor getters, so each getter can be called first and in any order.
 */
package lanvivio.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * gRPC bindings for the service lanvivio.v1.LLMService.
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class LLMServiceGrpc {

  /**
   * The private constructor means no instance can be created; only the static members and nested
   * types are used.
   */
  private LLMServiceGrpc() {}

  /**
   * This is the prefix of every method path. For example, generateFullMethodName(SERVICE_NAME,
   * "CreateLLM") gives "lanvivio.v1.LLMService/CreateLLM". Client and server must agree on it, or
   * calls fail to resolve.
   */
  public static final java.lang.String SERVICE_NAME = "lanvivio.v1.LLMService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.Llm.CreateLLMRequest,
      lanvivio.v1.Llm.CreateLLMResponse> getCreateLLMMethod;

  /**
   * The annotation repeats the name, the types and the call kind that the builder below sets.
   * Renaming the RPC means changing the annotation, the generateFullMethodName argument and the
   * supplier argument together.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateLLM",
      requestType = lanvivio.v1.Llm.CreateLLMRequest.class,
      responseType = lanvivio.v1.Llm.CreateLLMResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.Llm.CreateLLMRequest,
      lanvivio.v1.Llm.CreateLLMResponse> getCreateLLMMethod() {
    // The volatile field is copied into this local so that the fast path reads it only once, and
    // so the method returns the same reference that it checked.
    io.grpc.MethodDescriptor<lanvivio.v1.Llm.CreateLLMRequest, lanvivio.v1.Llm.CreateLLMResponse> getCreateLLMMethod;
    // This first check takes no lock. After the first build, every caller returns here without
    // synchronizing.
    if ((getCreateLLMMethod = LLMServiceGrpc.getCreateLLMMethod) == null) {
      synchronized (LLMServiceGrpc.class) {
        // The field is checked again under the lock because another thread may have built and
        // stored the descriptor while this one waited. Without the second check, two different
        // descriptor instances could be published.
        if ((getCreateLLMMethod = LLMServiceGrpc.getCreateLLMMethod) == null) {
          // The chained assignment stores the finished descriptor in both the local and the
          // volatile field. The volatile write comes after build() returns, so other threads never
          // see a partly built descriptor.
          LLMServiceGrpc.getCreateLLMMethod = getCreateLLMMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.Llm.CreateLLMRequest, lanvivio.v1.Llm.CreateLLMResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateLLM"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.CreateLLMRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.CreateLLMResponse.getDefaultInstance()))
              .setSchemaDescriptor(new LLMServiceMethodDescriptorSupplier("CreateLLM"))
              .build();
        }
      }
    }
    // Every call after the first returns the same cached instance.
    return getCreateLLMMethod;
  }

  /**
   * This field is null until the first call to getGetLLMMethod. The response type is the LLM
   * message itself, not a wrapper message; UpdateLLM works the same way.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.Llm.GetLLMRequest,
      lanvivio.v1.Llm.LLM> getGetLLMMethod;

  /**
   * This uses the same once-only, double-checked construction as getCreateLLMMethod, keyed on
   * "GetLLM".
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetLLM",
      requestType = lanvivio.v1.Llm.GetLLMRequest.class,
      responseType = lanvivio.v1.Llm.LLM.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.Llm.GetLLMRequest,
      lanvivio.v1.Llm.LLM> getGetLLMMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.Llm.GetLLMRequest, lanvivio.v1.Llm.LLM> getGetLLMMethod;
    if ((getGetLLMMethod = LLMServiceGrpc.getGetLLMMethod) == null) {
      synchronized (LLMServiceGrpc.class) {
        if ((getGetLLMMethod = LLMServiceGrpc.getGetLLMMethod) == null) {
          // The request marshaller parses bytes using GetLLMRequest's default instance as the
          // prototype. The response marshaller does the same with LLM.
          LLMServiceGrpc.getGetLLMMethod = getGetLLMMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.Llm.GetLLMRequest, lanvivio.v1.Llm.LLM>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetLLM"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.GetLLMRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.LLM.getDefaultInstance()))
              .setSchemaDescriptor(new LLMServiceMethodDescriptorSupplier("GetLLM"))
              .build();
        }
      }
    }
    return getGetLLMMethod;
  }

  /**
   * This field is null until getListLLMsMethod first runs. After that it holds the only ListLLMs
   * descriptor that this class hands out.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.Llm.ListLLMsRequest,
      lanvivio.v1.Llm.ListLLMsResponse> getListLLMsMethod;

  /**
   * This follows the same double-checked pattern. The full name comes out as
   * "lanvivio.v1.LLMService/ListLLMs".
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListLLMs",
      requestType = lanvivio.v1.Llm.ListLLMsRequest.class,
      responseType = lanvivio.v1.Llm.ListLLMsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.Llm.ListLLMsRequest,
      lanvivio.v1.Llm.ListLLMsResponse> getListLLMsMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.Llm.ListLLMsRequest, lanvivio.v1.Llm.ListLLMsResponse> getListLLMsMethod;
    if ((getListLLMsMethod = LLMServiceGrpc.getListLLMsMethod) == null) {
      synchronized (LLMServiceGrpc.class) {
        if ((getListLLMsMethod = LLMServiceGrpc.getListLLMsMethod) == null) {
          LLMServiceGrpc.getListLLMsMethod = getListLLMsMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.Llm.ListLLMsRequest, lanvivio.v1.Llm.ListLLMsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListLLMs"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.ListLLMsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.ListLLMsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new LLMServiceMethodDescriptorSupplier("ListLLMs"))
              .build();
        }
      }
    }
    return getListLLMsMethod;
  }

  /**
   * This is the cached UpdateLLM descriptor. It shares the LLM response type with GetLLM, but it
   * is a separate field and a separate instance.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.Llm.UpdateLLMRequest,
      lanvivio.v1.Llm.LLM> getUpdateLLMMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "UpdateLLM",
      requestType = lanvivio.v1.Llm.UpdateLLMRequest.class,
      responseType = lanvivio.v1.Llm.LLM.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.Llm.UpdateLLMRequest,
      lanvivio.v1.Llm.LLM> getUpdateLLMMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.Llm.UpdateLLMRequest, lanvivio.v1.Llm.LLM> getUpdateLLMMethod;
    if ((getUpdateLLMMethod = LLMServiceGrpc.getUpdateLLMMethod) == null) {
      synchronized (LLMServiceGrpc.class) {
        if ((getUpdateLLMMethod = LLMServiceGrpc.getUpdateLLMMethod) == null) {
          // The builder steps match the other getters; only the types and the name "UpdateLLM"
          // differ.
          LLMServiceGrpc.getUpdateLLMMethod = getUpdateLLMMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.Llm.UpdateLLMRequest, lanvivio.v1.Llm.LLM>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "UpdateLLM"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.UpdateLLMRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.LLM.getDefaultInstance()))
              .setSchemaDescriptor(new LLMServiceMethodDescriptorSupplier("UpdateLLM"))
              .build();
        }
      }
    }
    return getUpdateLLMMethod;
  }

  /**
   * DeleteLLM answers with com.google.protobuf.Empty, so a successful call carries no data beyond
   * its OK status.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.Llm.DeleteLLMRequest,
      com.google.protobuf.Empty> getDeleteLLMMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteLLM",
      requestType = lanvivio.v1.Llm.DeleteLLMRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.Llm.DeleteLLMRequest,
      com.google.protobuf.Empty> getDeleteLLMMethod() {
    io.grpc.MethodDescriptor<lanvivio.v1.Llm.DeleteLLMRequest, com.google.protobuf.Empty> getDeleteLLMMethod;
    if ((getDeleteLLMMethod = LLMServiceGrpc.getDeleteLLMMethod) == null) {
      synchronized (LLMServiceGrpc.class) {
        if ((getDeleteLLMMethod = LLMServiceGrpc.getDeleteLLMMethod) == null) {
          // Empty's default instance is the parsing prototype for the response, so an empty or
          // missing body still decodes to an Empty message.
          LLMServiceGrpc.getDeleteLLMMethod = getDeleteLLMMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.Llm.DeleteLLMRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteLLM"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.Llm.DeleteLLMRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new LLMServiceMethodDescriptorSupplier("DeleteLLM"))
              .build();
        }
      }
    }
    return getDeleteLLMMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static LLMServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets the base class create the first stub with default CallOptions.
    // Copies made later through withDeadline and similar methods go through build() instead.
    io.grpc.stub.AbstractStub.StubFactory<LLMServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LLMServiceStub>() {
        @java.lang.Override
        public LLMServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new LLMServiceStub(channel, options);
        }
      };
    // The base class's newStub calls this factory once with the given channel and returns the
    // resulting stub.
    return LLMServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static LLMServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // This is the same factory pattern as newStub. Its stub reports a failed call by throwing the
    // checked StatusException.
    io.grpc.stub.AbstractStub.StubFactory<LLMServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LLMServiceBlockingV2Stub>() {
        @java.lang.Override
        public LLMServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new LLMServiceBlockingV2Stub(channel, options);
        }
      };
    return LLMServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static LLMServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Its stub's methods report a failed call by throwing an unchecked exception rather than a
    // checked one.
    io.grpc.stub.AbstractStub.StubFactory<LLMServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LLMServiceBlockingStub>() {
        @java.lang.Override
        public LLMServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new LLMServiceBlockingStub(channel, options);
        }
      };
    return LLMServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static LLMServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Its stub returns a future for each call instead of blocking or taking an observer.
    io.grpc.stub.AbstractStub.StubFactory<LLMServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LLMServiceFutureStub>() {
        @java.lang.Override
        public LLMServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new LLMServiceFutureStub(channel, options);
        }
      };
    return LLMServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side handlers of the service LLMService; every method answers UNIMPLEMENTED by default.
   */
  public interface AsyncService {

    /**
     * The default bodies let an implementation override only the operations it serves. An
     * operation left alone finishes the call with status UNIMPLEMENTED for that method's
     * descriptor.
     */
    default void createLLM(lanvivio.v1.Llm.CreateLLMRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.CreateLLMResponse> responseObserver) {
      // Calling the descriptor getter here may be what first builds the descriptor, if no client
      // or binding has asked for it yet.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateLLMMethod(), responseObserver);
    }

    default void getLLM(lanvivio.v1.Llm.GetLLMRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.LLM> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetLLMMethod(), responseObserver);
    }

    default void listLLMs(lanvivio.v1.Llm.ListLLMsRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.ListLLMsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListLLMsMethod(), responseObserver);
    }

    default void updateLLM(lanvivio.v1.Llm.UpdateLLMRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.LLM> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateLLMMethod(), responseObserver);
    }

    default void deleteLLM(lanvivio.v1.Llm.DeleteLLMRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteLLMMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service LLMService.
   */
  public static abstract class LLMServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * bindService is final, so every subclass is registered through the static bindService with
     * itself as the AsyncService. A subclass changes behaviour by overriding the AsyncService
     * defaults.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return LLMServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service LLMService.
   */
  public static final class LLMServiceStub
      extends io.grpc.stub.AbstractAsyncStub<LLMServiceStub> {
    /**
     * The constructor is private, so instances come only from the factory in newStub or from
     * build().
     */
    private LLMServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * The base stub calls build() whenever a with-method needs a copy that has changed call
     * options. It must return this same class so that chained calls keep their type.
     */
    @java.lang.Override
    protected LLMServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LLMServiceStub(channel, callOptions);
    }

    /**
     * asyncUnaryCall sends the single request, half-closes the call and returns at once. The
     * response, or the failure status, arrives later on responseObserver.
     */
    public void createLLM(lanvivio.v1.Llm.CreateLLMRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.CreateLLMResponse> responseObserver) {
      // A new ClientCall is made on every invocation, so the stub can be reused for any number of
      // calls.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateLLMMethod(), getCallOptions()), request, responseObserver);
    }

    public void getLLM(lanvivio.v1.Llm.GetLLMRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.LLM> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetLLMMethod(), getCallOptions()), request, responseObserver);
    }

    public void listLLMs(lanvivio.v1.Llm.ListLLMsRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.ListLLMsResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListLLMsMethod(), getCallOptions()), request, responseObserver);
    }

    public void updateLLM(lanvivio.v1.Llm.UpdateLLMRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.Llm.LLM> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateLLMMethod(), getCallOptions()), request, responseObserver);
    }

    public void deleteLLM(lanvivio.v1.Llm.DeleteLLMRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteLLMMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service LLMService.
   */
  public static final class LLMServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<LLMServiceBlockingV2Stub> {
    private LLMServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LLMServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LLMServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * blockingV2UnaryCall waits for the response and throws the checked StatusException when the
     * status is not OK.
     */
    public lanvivio.v1.Llm.CreateLLMResponse createLLM(lanvivio.v1.Llm.CreateLLMRequest request)
        throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getCreateLLMMethod(), getCallOptions(), request);
    }

    public lanvivio.v1.Llm.LLM getLLM(lanvivio.v1.Llm.GetLLMRequest request)
        throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetLLMMethod(), getCallOptions(), request);
    }

    public lanvivio.v1.Llm.ListLLMsResponse listLLMs(lanvivio.v1.Llm.ListLLMsRequest request)
        throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getListLLMsMethod(), getCallOptions(), request);
    }

    public lanvivio.v1.Llm.LLM updateLLM(lanvivio.v1.Llm.UpdateLLMRequest request)
        throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getUpdateLLMMethod(), getCallOptions(), request);
    }

    public com.google.protobuf.Empty deleteLLM(lanvivio.v1.Llm.DeleteLLMRequest request)
        throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getDeleteLLMMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service LLMService.
   */
  public static final class LLMServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<LLMServiceBlockingStub> {
    private LLMServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LLMServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LLMServiceBlockingStub(channel, callOptions);
    }

    /**
     * blockingUnaryCall waits for the response and reports a non-OK status by throwing
     * StatusRuntimeException, which is unchecked.
     */
    public lanvivio.v1.Llm.CreateLLMResponse createLLM(lanvivio.v1.Llm.CreateLLMRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateLLMMethod(), getCallOptions(), request);
    }

    public lanvivio.v1.Llm.LLM getLLM(lanvivio.v1.Llm.GetLLMRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetLLMMethod(), getCallOptions(), request);
    }

    public lanvivio.v1.Llm.ListLLMsResponse listLLMs(lanvivio.v1.Llm.ListLLMsRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListLLMsMethod(), getCallOptions(), request);
    }

    public lanvivio.v1.Llm.LLM updateLLM(lanvivio.v1.Llm.UpdateLLMRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateLLMMethod(), getCallOptions(), request);
    }

    public com.google.protobuf.Empty deleteLLM(lanvivio.v1.Llm.DeleteLLMRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteLLMMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service LLMService.
   */
  public static final class LLMServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<LLMServiceFutureStub> {
    private LLMServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LLMServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LLMServiceFutureStub(channel, callOptions);
    }

    /**
     * futureUnaryCall returns at once. The future completes with the response, or fails with the
     * call's status.
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.Llm.CreateLLMResponse> createLLM(
        lanvivio.v1.Llm.CreateLLMRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateLLMMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.Llm.LLM> getLLM(
        lanvivio.v1.Llm.GetLLMRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetLLMMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.Llm.ListLLMsResponse> listLLMs(
        lanvivio.v1.Llm.ListLLMsRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListLLMsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.Llm.LLM> updateLLM(
        lanvivio.v1.Llm.UpdateLLMRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateLLMMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteLLM(
        lanvivio.v1.Llm.DeleteLLMRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteLLMMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids connect bindService to the switch in MethodHandlers. Each one must be unique and
   * match the descriptor it is paired with in bindService, or a request would be cast to the wrong
   * type.
   */
  private static final int METHODID_CREATE_LLM = 0;
  private static final int METHODID_GET_LLM = 1;
  private static final int METHODID_LIST_LLMS = 2;
  private static final int METHODID_UPDATE_LLM = 3;
  private static final int METHODID_DELETE_LLM = 4;

  /**
   * One class implements every handler interface, so a single object could serve any call kind.
   * Here bindService only passes these objects to asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * This is the user's implementation. Every dispatched call goes to it, whatever the id.
     */
    private final AsyncService serviceImpl;
    /**
     * This is one of the METHODID constants, fixed when the object is constructed, and it selects
     * the branch in invoke.
     */
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The casts are unchecked because Req and Resp are generic. They hold because bindService
      // builds each handler with the id whose descriptor has exactly these request and response
      // types.
      switch (methodId) {
        case METHODID_CREATE_LLM:
          serviceImpl.createLLM((lanvivio.v1.Llm.CreateLLMRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.Llm.CreateLLMResponse>) responseObserver);
          break;
        case METHODID_GET_LLM:
          serviceImpl.getLLM((lanvivio.v1.Llm.GetLLMRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.Llm.LLM>) responseObserver);
          break;
        case METHODID_LIST_LLMS:
          serviceImpl.listLLMs((lanvivio.v1.Llm.ListLLMsRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.Llm.ListLLMsResponse>) responseObserver);
          break;
        case METHODID_UPDATE_LLM:
          serviceImpl.updateLLM((lanvivio.v1.Llm.UpdateLLMRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.Llm.LLM>) responseObserver);
          break;
        case METHODID_DELETE_LLM:
          serviceImpl.deleteLLM((lanvivio.v1.Llm.DeleteLLMRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        default:
          // An id not listed above can only come from a mismatch inside this class, so it fails
          // with AssertionError rather than a gRPC status.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This is the overload for client- and bidirectional-streaming calls. The service has no
      // such methods and these handlers are only given to asyncUnaryCall, so every id falls to the
      // AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * This produces the definition a server registers. The request flow is: descriptor, then the
   * asyncUnaryCall wrapper, then MethodHandlers, then the matching AsyncService method.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    // The builder checks its methods against getServiceDescriptor, so adding a descriptor to
    // getServiceDescriptor also needs a matching addMethod here, and the reverse.
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getCreateLLMMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.Llm.CreateLLMRequest,
              lanvivio.v1.Llm.CreateLLMResponse>(
                service, METHODID_CREATE_LLM)))
        .addMethod(
          getGetLLMMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.Llm.GetLLMRequest,
              lanvivio.v1.Llm.LLM>(
                service, METHODID_GET_LLM)))
        .addMethod(
          getListLLMsMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.Llm.ListLLMsRequest,
              lanvivio.v1.Llm.ListLLMsResponse>(
                service, METHODID_LIST_LLMS)))
        .addMethod(
          getUpdateLLMMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.Llm.UpdateLLMRequest,
              lanvivio.v1.Llm.LLM>(
                service, METHODID_UPDATE_LLM)))
        .addMethod(
          getDeleteLLMMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.Llm.DeleteLLMRequest,
              com.google.protobuf.Empty>(
                service, METHODID_DELETE_LLM)))
        .build();
  }

  /**
   * This is the shared base for the schema suppliers attached to the descriptors. They expose the
   * protobuf file and service descriptors to tools such as server reflection.
   */
  private static abstract class LLMServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    LLMServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // This returns the file-level descriptor for the Llm messages; both the service and method
      // lookups start from it.
      return lanvivio.v1.Llm.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The lookup uses the short name "LLMService", not SERVICE_NAME. findServiceByName returns
      // null if the file holds no service with that name.
      return getFileDescriptor().findServiceByName("LLMService");
    }
  }

  /**
   * This adds nothing to the base class. It is attached to the whole service in
   * getServiceDescriptor, where only the file and service lookups are needed.
   */
  private static final class LLMServiceFileDescriptorSupplier
      extends LLMServiceBaseDescriptorSupplier {
    LLMServiceFileDescriptorSupplier() {}
  }

  /**
   * Each method descriptor gets its own instance of this supplier, built with the same string
   * passed to generateFullMethodName.
   */
  private static final class LLMServiceMethodDescriptorSupplier
      extends LLMServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * This is the short RPC name, such as "DeleteLLM", used for the lookup in getMethodDescriptor.
     */
    private final java.lang.String methodName;

    LLMServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // findMethodByName returns null when the name is not in the service, so methodName must
      // match the protobuf method name exactly.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * This stays null until getServiceDescriptor first runs, and it is then shared by every
   * bindService call.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * This uses the same double-checked locking as the method getters. The nested getter calls take
   * the same class lock, which Java allows because monitors are reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (LLMServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // All five descriptors are added here. Leaving one out would make bindService's
          // addMethod for it fail when the definition is built.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new LLMServiceFileDescriptorSupplier())
              .addMethod(getCreateLLMMethod())
              .addMethod(getGetLLMMethod())
              .addMethod(getListLLMsMethod())
              .addMethod(getUpdateLLMMethod())
              .addMethod(getDeleteLLMMethod())
              .build();
        }
      }
    }
    // The local is returned instead of rereading the volatile field, so the caller gets the
    // instance that passed the null check.
    return result;
  }
}
