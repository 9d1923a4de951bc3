/*
 * Connects the lanvivio.v1.MemoryService contract to gRPC for both clients and servers: eleven
 * method descriptors, four client stub flavours, a server base class and the dispatch table that
 * routes incoming calls to an implementation. Each descriptor is built on first use and cached in
 * a volatile static field. Stub calls, the server binding and the service descriptor all fetch
 * descriptors through the same getters, so every path shares one instance per method. On the
 * server, bindService pairs each descriptor with a MethodHandlers object carrying a numeric id,
 * whose switch casts the untyped request and observer back to concrete message types before
 * calling the AsyncService. Schema suppliers look up the protobuf file, service and method
 * descriptors by name from MemoryOuterClass so that tools such as server reflection can read the
 * proto schema.
 */
package lanvivio.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * <pre>
 * MemoryService manages memory entities in the system.
 * 
 * This service provides operations to create, retrieve, list, and delete memories.
 * </pre>
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class MemoryServiceGrpc {

  /**
   * The constructor is private because the class holds only static members and nested types;
   * nothing in the file creates an instance.
   */
  private MemoryServiceGrpc() {}

  /**
   * This name prefixes every full method name and keys the ServiceDescriptor. It must match the
   * package and service declared in the proto, because clients and servers route calls by the
   * string "lanvivio.v1.MemoryService/<Method>". Changing it on one side only makes every call
   * fail as unknown.
   */
  public static final java.lang.String SERVICE_NAME = "lanvivio.v1.MemoryService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.CreateMemoryRequest,
      lanvivio.v1.MemoryOuterClass.Memory> getCreateMemoryMethod;

  /**
   * Returns the unary CreateMemory descriptor and creates it on the first call. The annotation
   * repeats the name, types and call type for tools that scan annotations. Keep it in step with
   * the builder below whenever either changes, or the two will describe different methods.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateMemory",
      requestType = lanvivio.v1.MemoryOuterClass.CreateMemoryRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.Memory.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.CreateMemoryRequest,
      lanvivio.v1.MemoryOuterClass.Memory> getCreateMemoryMethod() {
    // The volatile field is read into this local once, so the fast path, taken after the
    // descriptor is published, costs one volatile read and takes no lock.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.CreateMemoryRequest, lanvivio.v1.MemoryOuterClass.Memory> getCreateMemoryMethod;
    // The first check runs without the lock. A non-null value means an earlier call already built
    // and published the descriptor, so the method returns it directly.
    if ((getCreateMemoryMethod = MemoryServiceGrpc.getCreateMemoryMethod) == null) {
      // This locks the class object, the same monitor used by every other lazy getter here and by
      // getServiceDescriptor. Concurrent first calls therefore run one at a time through this
      // block.
      synchronized (MemoryServiceGrpc.class) {
        // The second check runs under the lock. A thread that waited while another thread built
        // the descriptor sees the published value here and does not build a second one, so all
        // callers share a single instance.
        if ((getCreateMemoryMethod = MemoryServiceGrpc.getCreateMemoryMethod) == null) {
          // The chain sets UNARY, the full name "lanvivio.v1.MemoryService/CreateMemory",
          // marshallers built from each message's default instance (used as the parsing
          // prototype), local tracing sampling, and a schema supplier that names the method. The
          // result is written to the volatile field only after build() returns, so other threads
          // never see a half-built descriptor.
          MemoryServiceGrpc.getCreateMemoryMethod = getCreateMemoryMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.CreateMemoryRequest, lanvivio.v1.MemoryOuterClass.Memory>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateMemory"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.CreateMemoryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.Memory.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("CreateMemory"))
              .build();
        }
      }
    }
    // Returns the cached descriptor. Stubs, bindService and getServiceDescriptor all receive this
    // same object.
    return getCreateMemoryMethod;
  }

  /**
   * Caches the GetMemory descriptor. It stays null until getGetMemoryMethod first runs, and it is
   * volatile so the unlocked read in that getter sees a fully built object.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.GetMemoryRequest,
      lanvivio.v1.MemoryOuterClass.Memory> getGetMemoryMethod;

  /**
   * Same lazy scheme as CreateMemory. The response message is the same Memory type as
   * CreateMemory's; only the request type and method name differ.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetMemory",
      requestType = lanvivio.v1.MemoryOuterClass.GetMemoryRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.Memory.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.GetMemoryRequest,
      lanvivio.v1.MemoryOuterClass.Memory> getGetMemoryMethod() {
    // The local copy serves the unlocked fast path, as in getCreateMemoryMethod.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.GetMemoryRequest, lanvivio.v1.MemoryOuterClass.Memory> getGetMemoryMethod;
    if ((getGetMemoryMethod = MemoryServiceGrpc.getGetMemoryMethod) == null) {
      // The lock is shared with all other lazy initialisers of this class.
      synchronized (MemoryServiceGrpc.class) {
        // This recheck under the lock stops two racing first callers from each building a
        // GetMemory descriptor.
        if ((getGetMemoryMethod = MemoryServiceGrpc.getGetMemoryMethod) == null) {
          // Full name becomes "lanvivio.v1.MemoryService/GetMemory"; the schema supplier receives
          // the same bare name so findMethodByName can resolve it against the proto.
          MemoryServiceGrpc.getGetMemoryMethod = getGetMemoryMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.GetMemoryRequest, lanvivio.v1.MemoryOuterClass.Memory>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetMemory"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.GetMemoryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.Memory.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("GetMemory"))
              .build();
        }
      }
    }
    // Returns the single shared GetMemory descriptor.
    return getGetMemoryMethod;
  }

  /**
   * Caches the ListMemoryPageImages descriptor and starts out null. It is published by the getter
   * below under the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest,
      lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse> getListMemoryPageImagesMethod;

  /**
   * Annotation and builder must agree on request ListMemoryPageImagesRequest, response
   * ListMemoryPageImagesResponse and UNARY.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListMemoryPageImages",
      requestType = lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest,
      lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse> getListMemoryPageImagesMethod() {
    // Uses the same lazy pattern. The full method name comes out as
    // "lanvivio.v1.MemoryService/ListMemoryPageImages".
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest, lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse> getListMemoryPageImagesMethod;
    // Unlocked fast path: a non-null value means the descriptor was already built and published.
    if ((getListMemoryPageImagesMethod = MemoryServiceGrpc.getListMemoryPageImagesMethod) == null) {
      // Initialisation runs only the first time, serialised on the class monitor.
      synchronized (MemoryServiceGrpc.class) {
        // The recheck avoids building a second descriptor if another thread won the race.
        if ((getListMemoryPageImagesMethod = MemoryServiceGrpc.getListMemoryPageImagesMethod) == null) {
          // The marshallers use the default instances of the list request and response messages;
          // the method name string must match the proto's RPC name exactly for the schema lookup
          // to succeed.
          MemoryServiceGrpc.getListMemoryPageImagesMethod = getListMemoryPageImagesMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest, lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListMemoryPageImages"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("ListMemoryPageImages"))
              .build();
        }
      }
    }
    // Returns the shared ListMemoryPageImages descriptor.
    return getListMemoryPageImagesMethod;
  }

  /**
   * Caches the GetMemoryPageImageContent descriptor. It is null until first requested and volatile
   * for safe publication.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest,
      lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse> getGetMemoryPageImageContentMethod;

  /**
   * Unary call with GetMemoryPageImageContentRequest in and GetMemoryPageImageContentResponse out;
   * the name here and in the builder must stay identical.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetMemoryPageImageContent",
      requestType = lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest,
      lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse> getGetMemoryPageImageContentMethod() {
    // The field is read once into a local for the lock-free return path.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest, lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse> getGetMemoryPageImageContentMethod;
    if ((getGetMemoryPageImageContentMethod = MemoryServiceGrpc.getGetMemoryPageImageContentMethod) == null) {
      // On the slow path the lock on MemoryServiceGrpc.class serialises construction.
      synchronized (MemoryServiceGrpc.class) {
        // The second null check under the lock keeps the descriptor unique.
        if ((getGetMemoryPageImageContentMethod = MemoryServiceGrpc.getGetMemoryPageImageContentMethod) == null) {
          // The name passed to generateFullMethodName and to the schema supplier is the same
          // string, so the wire name and the proto lookup point at one RPC.
          MemoryServiceGrpc.getGetMemoryPageImageContentMethod = getGetMemoryPageImageContentMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest, lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetMemoryPageImageContent"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("GetMemoryPageImageContent"))
              .build();
        }
      }
    }
    // Returns the cached GetMemoryPageImageContent descriptor.
    return getGetMemoryPageImageContentMethod;
  }

  /**
   * Caches the BatchGetMemoryPageImageContent descriptor, using the same lazy, volatile scheme as
   * the others.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest,
      lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse> getBatchGetMemoryPageImageContentMethod;

  /**
   * Unary despite being a batch call: the whole request goes in one message and the whole reply
   * comes back in one BatchGetMemoryPageImageContentResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "BatchGetMemoryPageImageContent",
      requestType = lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest,
      lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse> getBatchGetMemoryPageImageContentMethod() {
    // Local copy of the volatile field for the lock-free read.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest, lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse> getBatchGetMemoryPageImageContentMethod;
    if ((getBatchGetMemoryPageImageContentMethod = MemoryServiceGrpc.getBatchGetMemoryPageImageContentMethod) == null) {
      // First-time construction is serialised on the shared class lock.
      synchronized (MemoryServiceGrpc.class) {
        // The recheck skips construction when another thread finished it while this one waited.
        if ((getBatchGetMemoryPageImageContentMethod = MemoryServiceGrpc.getBatchGetMemoryPageImageContentMethod) == null) {
          // Builds the descriptor named "lanvivio.v1.MemoryService/BatchGetMemoryPageImageContent"
          // with marshallers from the batch request and response default instances.
          MemoryServiceGrpc.getBatchGetMemoryPageImageContentMethod = getBatchGetMemoryPageImageContentMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest, lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "BatchGetMemoryPageImageContent"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("BatchGetMemoryPageImageContent"))
              .build();
        }
      }
    }
    // Returns the shared BatchGetMemoryPageImageContent descriptor.
    return getBatchGetMemoryPageImageContentMethod;
  }

  /**
   * Caches the ListMemories descriptor, which stays null until getListMemoriesMethod first builds
   * it.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.ListMemoriesRequest,
      lanvivio.v1.MemoryOuterClass.ListMemoriesResponse> getListMemoriesMethod;

  /**
   * Unary ListMemories: the full listing for one request arrives in a single ListMemoriesResponse
   * message.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListMemories",
      requestType = lanvivio.v1.MemoryOuterClass.ListMemoriesRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.ListMemoriesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.ListMemoriesRequest,
      lanvivio.v1.MemoryOuterClass.ListMemoriesResponse> getListMemoriesMethod() {
    // Single volatile read into a local, as in the other getters.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.ListMemoriesRequest, lanvivio.v1.MemoryOuterClass.ListMemoriesResponse> getListMemoriesMethod;
    if ((getListMemoriesMethod = MemoryServiceGrpc.getListMemoriesMethod) == null) {
      // Class-level lock shared with every lazy descriptor and with getServiceDescriptor.
      synchronized (MemoryServiceGrpc.class) {
        // The recheck inside the lock prevents a duplicate build.
        if ((getListMemoriesMethod = MemoryServiceGrpc.getListMemoriesMethod) == null) {
          // Marshallers derive from ListMemoriesRequest and ListMemoriesResponse default
          // instances; the schema supplier is told "ListMemories".
          MemoryServiceGrpc.getListMemoriesMethod = getListMemoriesMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.ListMemoriesRequest, lanvivio.v1.MemoryOuterClass.ListMemoriesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListMemories"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.ListMemoriesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.ListMemoriesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("ListMemories"))
              .build();
        }
      }
    }
    // Returns the shared ListMemories descriptor.
    return getListMemoriesMethod;
  }

  /**
   * Caches the DeleteMemory descriptor. Its response type is google.protobuf.Empty, so a
   * successful delete carries no payload and only the call status reports the outcome.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest,
      com.google.protobuf.Empty> getDeleteMemoryMethod;

  /**
   * The annotation names com.google.protobuf.Empty as the response class, matching the builder's
   * response marshaller.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteMemory",
      requestType = lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest,
      com.google.protobuf.Empty> getDeleteMemoryMethod() {
    // Local copy for the unlocked return path.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest, com.google.protobuf.Empty> getDeleteMemoryMethod;
    if ((getDeleteMemoryMethod = MemoryServiceGrpc.getDeleteMemoryMethod) == null) {
      // First-time construction happens under the class lock.
      synchronized (MemoryServiceGrpc.class) {
        // The recheck keeps one DeleteMemory descriptor even under concurrent first calls.
        if ((getDeleteMemoryMethod = MemoryServiceGrpc.getDeleteMemoryMethod) == null) {
          // The response marshaller parses with Empty's default instance; the request uses
          // DeleteMemoryRequest.
          MemoryServiceGrpc.getDeleteMemoryMethod = getDeleteMemoryMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteMemory"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("DeleteMemory"))
              .build();
        }
      }
    }
    // Returns the shared DeleteMemory descriptor.
    return getDeleteMemoryMethod;
  }

  /**
   * Caches the BatchCreateMemory descriptor, null until first requested.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest,
      lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse> getBatchCreateMemoryMethod;

  /**
   * Unary batch create: many items go in one BatchCreateMemoryRequest and the results come back in
   * one BatchCreateMemoryResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "BatchCreateMemory",
      requestType = lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest,
      lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse> getBatchCreateMemoryMethod() {
    // Single volatile read for the fast path.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest, lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse> getBatchCreateMemoryMethod;
    if ((getBatchCreateMemoryMethod = MemoryServiceGrpc.getBatchCreateMemoryMethod) == null) {
      // The slow path is serialised on MemoryServiceGrpc.class.
      synchronized (MemoryServiceGrpc.class) {
        // Recheck under the lock.
        if ((getBatchCreateMemoryMethod = MemoryServiceGrpc.getBatchCreateMemoryMethod) == null) {
          // Builds "lanvivio.v1.MemoryService/BatchCreateMemory" with the batch create request and
          // response marshallers.
          MemoryServiceGrpc.getBatchCreateMemoryMethod = getBatchCreateMemoryMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest, lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "BatchCreateMemory"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("BatchCreateMemory"))
              .build();
        }
      }
    }
    // Returns the shared BatchCreateMemory descriptor.
    return getBatchCreateMemoryMethod;
  }

  /**
   * Caches the BatchGetMemory descriptor, using the same double-checked volatile scheme.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest,
      lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse> getBatchGetMemoryMethod;

  /**
   * Unary batch read with BatchGetMemoryRequest in and BatchGetMemoryResponse out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "BatchGetMemory",
      requestType = lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest,
      lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse> getBatchGetMemoryMethod() {
    // Local copy for the lock-free read.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest, lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse> getBatchGetMemoryMethod;
    if ((getBatchGetMemoryMethod = MemoryServiceGrpc.getBatchGetMemoryMethod) == null) {
      // Construction on first use under the class lock.
      synchronized (MemoryServiceGrpc.class) {
        // The recheck prevents a second build.
        if ((getBatchGetMemoryMethod = MemoryServiceGrpc.getBatchGetMemoryMethod) == null) {
          // The full name and schema lookup name are both "BatchGetMemory".
          MemoryServiceGrpc.getBatchGetMemoryMethod = getBatchGetMemoryMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest, lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "BatchGetMemory"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("BatchGetMemory"))
              .build();
        }
      }
    }
    // Returns the shared BatchGetMemory descriptor.
    return getBatchGetMemoryMethod;
  }

  /**
   * Caches the BatchDeleteMemory descriptor. Unlike DeleteMemory, its response is a dedicated
   * BatchDeleteMemoryResponse message rather than Empty.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest,
      lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse> getBatchDeleteMemoryMethod;

  /**
   * Unary batch delete; the annotation's types must match the builder below.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "BatchDeleteMemory",
      requestType = lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest,
      lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse> getBatchDeleteMemoryMethod() {
    // Single volatile read for the fast path.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest, lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse> getBatchDeleteMemoryMethod;
    if ((getBatchDeleteMemoryMethod = MemoryServiceGrpc.getBatchDeleteMemoryMethod) == null) {
      // The class lock serialises first-time construction.
      synchronized (MemoryServiceGrpc.class) {
        // Recheck under the lock.
        if ((getBatchDeleteMemoryMethod = MemoryServiceGrpc.getBatchDeleteMemoryMethod) == null) {
          // Builds "lanvivio.v1.MemoryService/BatchDeleteMemory" with batch delete request and
          // response marshallers.
          MemoryServiceGrpc.getBatchDeleteMemoryMethod = getBatchDeleteMemoryMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest, lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "BatchDeleteMemory"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("BatchDeleteMemory"))
              .build();
        }
      }
    }
    // Returns the shared BatchDeleteMemory descriptor.
    return getBatchDeleteMemoryMethod;
  }

  /**
   * Caches the RetrieveMemory descriptor, the only server-streaming method in this service: one
   * request, then zero or more RetrieveMemoryEvent messages.
   */
  private static volatile io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest,
      lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent> getRetrieveMemoryMethod;

  /**
   * The annotation and builder both say SERVER_STREAMING. bindService registers this method with
   * asyncServerStreamingCall, and the stubs use the streaming client helpers for it, so changing
   * the call type means changing all of those places together.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RetrieveMemory",
      requestType = lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest.class,
      responseType = lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest,
      lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent> getRetrieveMemoryMethod() {
    // Local copy for the unlocked return path.
    io.grpc.MethodDescriptor<lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest, lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent> getRetrieveMemoryMethod;
    if ((getRetrieveMemoryMethod = MemoryServiceGrpc.getRetrieveMemoryMethod) == null) {
      // First-time construction happens under the shared class lock.
      synchronized (MemoryServiceGrpc.class) {
        // The recheck keeps the descriptor unique.
        if ((getRetrieveMemoryMethod = MemoryServiceGrpc.getRetrieveMemoryMethod) == null) {
          // The response marshaller parses each streamed RetrieveMemoryEvent separately, using
          // that message's default instance.
          MemoryServiceGrpc.getRetrieveMemoryMethod = getRetrieveMemoryMethod =
              io.grpc.MethodDescriptor.<lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest, lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "RetrieveMemory"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent.getDefaultInstance()))
              .setSchemaDescriptor(new MemoryServiceMethodDescriptorSupplier("RetrieveMemory"))
              .build();
        }
      }
    }
    // Returns the shared RetrieveMemory descriptor.
    return getRetrieveMemoryMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static MemoryServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub.newStub build the concrete stub while its
    // constructor stays private; stubs created later by changing options go through build()
    // instead.
    io.grpc.stub.AbstractStub.StubFactory<MemoryServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MemoryServiceStub>() {
        @java.lang.Override
        public MemoryServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          // Each factory call wraps the given channel and options in a new stub; the stub holds no
          // other state.
          return new MemoryServiceStub(channel, callOptions);
        }
      };
    // The first stub uses the channel with default CallOptions. Methods such as withDeadlineAfter
    // return new stubs through build() and leave this one unchanged.
    return MemoryServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static MemoryServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // Factory for the V2 blocking stub, whose unary methods declare the checked StatusException.
    io.grpc.stub.AbstractStub.StubFactory<MemoryServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MemoryServiceBlockingV2Stub>() {
        @java.lang.Override
        public MemoryServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          // Builds a V2 blocking stub for the given channel and options.
          return new MemoryServiceBlockingV2Stub(channel, callOptions);
        }
      };
    // Returns a V2 blocking stub with default call options.
    return MemoryServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static MemoryServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Factory for the older blocking stub, whose unary failures surface as unchecked
    // StatusRuntimeException and whose stream comes back as an Iterator.
    io.grpc.stub.AbstractStub.StubFactory<MemoryServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MemoryServiceBlockingStub>() {
        @java.lang.Override
        public MemoryServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          // Builds a classic blocking stub for the given channel and options.
          return new MemoryServiceBlockingStub(channel, callOptions);
        }
      };
    // Returns a classic blocking stub with default call options.
    return MemoryServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static MemoryServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future stub, which covers only the ten unary methods; RetrieveMemory cannot
    // be expressed as a single future result.
    io.grpc.stub.AbstractStub.StubFactory<MemoryServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MemoryServiceFutureStub>() {
        @java.lang.Override
        public MemoryServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          // Builds a future stub for the given channel and options.
          return new MemoryServiceFutureStub(channel, callOptions);
        }
      };
    // Returns a future stub with default call options.
    return MemoryServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * MemoryService manages memory entities in the system.
   * 
   * This service provides operations to create, retrieve, list, and delete memories.
   * </pre>
   */
  public interface AsyncService {

    /**
     * <pre>
     * CreateMemory creates a new memory.
     * </pre>
     */
    default void createMemory(lanvivio.v1.MemoryOuterClass.CreateMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.Memory> responseObserver) {
      // By default the call ends at once with an UNIMPLEMENTED status sent through
      // responseObserver.onError, so a server that does not override this method reports an error
      // instead of leaving the client waiting.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateMemoryMethod(), responseObserver);
    }

    /**
     * <pre>
     * GetMemory retrieves a single memory.
     * </pre>
     */
    default void getMemory(lanvivio.v1.MemoryOuterClass.GetMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.Memory> responseObserver) {
      // Without an override, the GetMemory call fails with UNIMPLEMENTED naming the full method.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetMemoryMethod(), responseObserver);
    }

    /**
     * <pre>
     * ListMemories lists memories.
     * </pre>
     */
    default void listMemories(lanvivio.v1.MemoryOuterClass.ListMemoriesRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.ListMemoriesResponse> responseObserver) {
      // Without an override, ListMemories fails with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListMemoriesMethod(), responseObserver);
    }

    /**
     * <pre>
     * DeleteMemory deletes a memory.
     * </pre>
     */
    default void deleteMemory(lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Without an override, DeleteMemory fails with UNIMPLEMENTED; an implementation signals
      // success by sending an Empty and completing.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteMemoryMethod(), responseObserver);
    }

    /**
     * <pre>
     * BatchCreateMemory creates multiple memories in a single request.
     * </pre>
     */
    default void batchCreateMemory(lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse> responseObserver) {
      // Without an override, BatchCreateMemory fails with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getBatchCreateMemoryMethod(), responseObserver);
    }

    /**
     * <pre>
     * BatchGetMemory retrieves multiple memories in a single request.
     * </pre>
     */
    default void batchGetMemory(lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse> responseObserver) {
      // Without an override, BatchGetMemory fails with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getBatchGetMemoryMethod(), responseObserver);
    }

    /**
     * <pre>
     * BatchDeleteMemory deletes multiple memories in a single request.
     * </pre>
     */
    default void batchDeleteMemory(lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse> responseObserver) {
      // Without an override, BatchDeleteMemory fails with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getBatchDeleteMemoryMethod(), responseObserver);
    }

    /**
     * <pre>
     * ListMemoryPageImages lists the page images of a memory.
     * </pre>
     */
    default void listMemoryPageImages(lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse> responseObserver) {
      // Without an override, ListMemoryPageImages fails with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListMemoryPageImagesMethod(), responseObserver);
    }

    /**
     * <pre>
     * GetMemoryPageImageContent returns the content of a page image.
     * </pre>
     */
    default void getMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse> responseObserver) {
      // Without an override, GetMemoryPageImageContent fails with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetMemoryPageImageContentMethod(), responseObserver);
    }

    /**
     * <pre>
     * BatchGetMemoryPageImageContent returns the content of multiple page images.
     * </pre>
     */
    default void batchGetMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse> responseObserver) {
      // Without an override, BatchGetMemoryPageImageContent fails with UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getBatchGetMemoryPageImageContentMethod(), responseObserver);
    }

    /**
     * <pre>
     * RetrieveMemory retrieves relevant memories based on a query.
     * 
     * This is a server-streaming RPC that returns a sequence of retrieval events.
     * </pre>
     */
    default void retrieveMemory(lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent> responseObserver) {
      // The same helper serves this server-streaming default, because it only needs the
      // descriptor's full name and the observer to send the UNIMPLEMENTED error. An override may
      // call onNext any number of times before onCompleted or onError.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRetrieveMemoryMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service MemoryService.
   * <pre>
   * MemoryService manages memory entities in the system.
   * 
   * This service provides operations to create, retrieve, list, and delete memories.
   * </pre>
   */
  public static abstract class MemoryServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * This method is final so subclasses cannot change how the service is registered. It passes
     * this object, as the AsyncService, to the static bindService, which wires all eleven methods;
     * servers normally hand the subclass instance to their server builder, which calls this.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Delegates to the static bindService, which holds the single registration table shared with
      // plain AsyncService implementations.
      return MemoryServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service MemoryService.
   * <pre>
   * MemoryService manages memory entities in the system.
   * 
   * This service provides operations to create, retrieve, list, and delete memories.
   * </pre>
   */
  public static final class MemoryServiceStub
      extends io.grpc.stub.AbstractAsyncStub<MemoryServiceStub> {
    /**
     * The constructor is private; instances come only from the newStub factory or from build().
     */
    private MemoryServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // The channel and options are stored by AbstractStub and read back through getChannel() and
      // getCallOptions() in each call below.
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this whenever an option changes (deadline, executor, interceptors, and so
     * on) to produce a new stub of the same concrete type; stubs are immutable, so the original
     * keeps its old options.
     */
    @java.lang.Override
    protected MemoryServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // The returned stub shares the channel and carries the new options.
      return new MemoryServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateMemory creates a new memory.
     * </pre>
     */
    public void createMemory(lanvivio.v1.MemoryOuterClass.CreateMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.Memory> responseObserver) {
      // Opens a new ClientCall with the stub's current options, sends the single request and
      // returns at once. The response or the failure status arrives later through
      // responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateMemoryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * GetMemory retrieves a single memory.
     * </pre>
     */
    public void getMemory(lanvivio.v1.MemoryOuterClass.GetMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.Memory> responseObserver) {
      // Asynchronous GetMemory: returns immediately; the result comes back through onNext and
      // onCompleted, or through onError.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetMemoryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * ListMemoryPageImages lists the page images of a memory.
     * </pre>
     */
    public void listMemoryPageImages(lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse> responseObserver) {
      // Asynchronous ListMemoryPageImages through a new call on the stub's channel.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListMemoryPageImagesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * GetMemoryPageImageContent returns the content of a page image.
     * </pre>
     */
    public void getMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse> responseObserver) {
      // Asynchronous GetMemoryPageImageContent; each invocation opens its own ClientCall.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetMemoryPageImageContentMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * BatchGetMemoryPageImageContent returns the content of multiple page images.
     * </pre>
     */
    public void batchGetMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse> responseObserver) {
      // Asynchronous BatchGetMemoryPageImageContent; the whole batch goes and comes back as one
      // message each way.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getBatchGetMemoryPageImageContentMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * ListMemories lists memories.
     * </pre>
     */
    public void listMemories(lanvivio.v1.MemoryOuterClass.ListMemoriesRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.ListMemoriesResponse> responseObserver) {
      // Asynchronous ListMemories.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListMemoriesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * DeleteMemory deletes a memory.
     * </pre>
     */
    public void deleteMemory(lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Asynchronous DeleteMemory; the observer receives one Empty on success.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteMemoryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * BatchCreateMemory creates multiple memories in a single request.
     * </pre>
     */
    public void batchCreateMemory(lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse> responseObserver) {
      // Asynchronous BatchCreateMemory.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getBatchCreateMemoryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * BatchGetMemory retrieves multiple memories in a single request.
     * </pre>
     */
    public void batchGetMemory(lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse> responseObserver) {
      // Asynchronous BatchGetMemory.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getBatchGetMemoryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * BatchDeleteMemory deletes multiple memories in a single request.
     * </pre>
     */
    public void batchDeleteMemory(lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse> responseObserver) {
      // Asynchronous BatchDeleteMemory.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getBatchDeleteMemoryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * RetrieveMemory retrieves relevant memories based on a query.
     * 
     * This is a server-streaming RPC that returns a sequence of retrieval events.
     * </pre>
     */
    public void retrieveMemory(lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest request,
        io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent> responseObserver) {
      // Server-streaming call: the request is sent once, then the observer receives one onNext per
      // RetrieveMemoryEvent, followed by onCompleted or onError.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getRetrieveMemoryMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service MemoryService.
   * <pre>
   * MemoryService manages memory entities in the system.
   * 
   * This service provides operations to create, retrieve, list, and delete memories.
   * </pre>
   */
  public static final class MemoryServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<MemoryServiceBlockingV2Stub> {
    /**
     * The constructor is private; creation goes through newBlockingV2Stub or build().
     */
    private MemoryServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Stores the channel and options in AbstractStub.
      super(channel, callOptions);
    }

    /**
     * Returns a fresh V2 blocking stub carrying changed options; the current stub keeps its own.
     */
    @java.lang.Override
    protected MemoryServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Builds the replacement stub on the same channel.
      return new MemoryServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateMemory creates a new memory.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.Memory createMemory(lanvivio.v1.MemoryOuterClass.CreateMemoryRequest request) throws io.grpc.StatusException {
      // Blocks the calling thread until the unary call finishes. A non-OK status is thrown as the
      // checked StatusException declared on this method.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getCreateMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * GetMemory retrieves a single memory.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.Memory getMemory(lanvivio.v1.MemoryOuterClass.GetMemoryRequest request) throws io.grpc.StatusException {
      // Blocking GetMemory; the calling thread waits for the single Memory or a StatusException.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * ListMemoryPageImages lists the page images of a memory.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse listMemoryPageImages(lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest request) throws io.grpc.StatusException {
      // Blocking ListMemoryPageImages with checked failure reporting.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getListMemoryPageImagesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * GetMemoryPageImageContent returns the content of a page image.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse getMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest request) throws io.grpc.StatusException {
      // Blocking GetMemoryPageImageContent.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetMemoryPageImageContentMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchGetMemoryPageImageContent returns the content of multiple page images.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse batchGetMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest request) throws io.grpc.StatusException {
      // Blocking BatchGetMemoryPageImageContent.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getBatchGetMemoryPageImageContentMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * ListMemories lists memories.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.ListMemoriesResponse listMemories(lanvivio.v1.MemoryOuterClass.ListMemoriesRequest request) throws io.grpc.StatusException {
      // Blocking ListMemories.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getListMemoriesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * DeleteMemory deletes a memory.
     * </pre>
     */
    public com.google.protobuf.Empty deleteMemory(lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest request) throws io.grpc.StatusException {
      // Blocking DeleteMemory; it returns the Empty on success and throws StatusException
      // otherwise.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getDeleteMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchCreateMemory creates multiple memories in a single request.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse batchCreateMemory(lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest request) throws io.grpc.StatusException {
      // Blocking BatchCreateMemory.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getBatchCreateMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchGetMemory retrieves multiple memories in a single request.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse batchGetMemory(lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest request) throws io.grpc.StatusException {
      // Blocking BatchGetMemory.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getBatchGetMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchDeleteMemory deletes multiple memories in a single request.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse batchDeleteMemory(lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest request) throws io.grpc.StatusException {
      // Blocking BatchDeleteMemory.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getBatchDeleteMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * RetrieveMemory retrieves relevant memories based on a query.
     * 
     * This is a server-streaming RPC that returns a sequence of retrieval events.
     * </pre>
     */
    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<?, lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent>
        retrieveMemory(lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest request) {
      // Starts the stream and returns a BlockingClientCall from which the caller reads events one
      // at a time. This method declares no exception; failures surface when reading from the
      // returned call.
      return io.grpc.stub.ClientCalls.blockingV2ServerStreamingCall(
          getChannel(), getRetrieveMemoryMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service MemoryService.
   * <pre>
   * MemoryService manages memory entities in the system.
   * 
   * This service provides operations to create, retrieve, list, and delete memories.
   * </pre>
   */
  public static final class MemoryServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<MemoryServiceBlockingStub> {
    /**
     * The constructor is private; creation goes through newBlockingStub or build().
     */
    private MemoryServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Stores the channel and options in AbstractStub.
      super(channel, callOptions);
    }

    /**
     * Produces a new classic blocking stub when options change.
     */
    @java.lang.Override
    protected MemoryServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Builds the replacement stub on the same channel.
      return new MemoryServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateMemory creates a new memory.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.Memory createMemory(lanvivio.v1.MemoryOuterClass.CreateMemoryRequest request) {
      // Blocks until the reply arrives. A non-OK status is thrown as the unchecked
      // StatusRuntimeException, so callers need no throws clause but should catch it where
      // failures matter.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * GetMemory retrieves a single memory.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.Memory getMemory(lanvivio.v1.MemoryOuterClass.GetMemoryRequest request) {
      // Blocking GetMemory; failures arrive as StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * ListMemoryPageImages lists the page images of a memory.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse listMemoryPageImages(lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest request) {
      // Blocking ListMemoryPageImages.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListMemoryPageImagesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * GetMemoryPageImageContent returns the content of a page image.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse getMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest request) {
      // Blocking GetMemoryPageImageContent.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetMemoryPageImageContentMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchGetMemoryPageImageContent returns the content of multiple page images.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse batchGetMemoryPageImageContent(lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest request) {
      // Blocking BatchGetMemoryPageImageContent.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getBatchGetMemoryPageImageContentMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * ListMemories lists memories.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.ListMemoriesResponse listMemories(lanvivio.v1.MemoryOuterClass.ListMemoriesRequest request) {
      // Blocking ListMemories.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListMemoriesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * DeleteMemory deletes a memory.
     * </pre>
     */
    public com.google.protobuf.Empty deleteMemory(lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest request) {
      // Blocking DeleteMemory; it returns Empty on success.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchCreateMemory creates multiple memories in a single request.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse batchCreateMemory(lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest request) {
      // Blocking BatchCreateMemory.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getBatchCreateMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchGetMemory retrieves multiple memories in a single request.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse batchGetMemory(lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest request) {
      // Blocking BatchGetMemory.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getBatchGetMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * BatchDeleteMemory deletes multiple memories in a single request.
     * </pre>
     */
    public lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse batchDeleteMemory(lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest request) {
      // Blocking BatchDeleteMemory.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getBatchDeleteMemoryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * RetrieveMemory retrieves relevant memories based on a query.
     * 
     * This is a server-streaming RPC that returns a sequence of retrieval events.
     * </pre>
     */
    public java.util.Iterator<lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent> retrieveMemory(
        lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest request) {
      // Returns an Iterator whose hasNext and next block until the next RetrieveMemoryEvent or the
      // end of the stream. A failed stream is thrown as StatusRuntimeException from the iterator
      // rather than from this method.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getRetrieveMemoryMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service MemoryService.
   * <pre>
   * MemoryService manages memory entities in the system.
   * 
   * This service provides operations to create, retrieve, list, and delete memories.
   * </pre>
   */
  public static final class MemoryServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<MemoryServiceFutureStub> {
    /**
     * The constructor is private; creation goes through newFutureStub or build().
     */
    private MemoryServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Stores the channel and options in AbstractStub.
      super(channel, callOptions);
    }

    /**
     * Produces a new future stub when options change.
     */
    @java.lang.Override
    protected MemoryServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Builds the replacement stub on the same channel.
      return new MemoryServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * CreateMemory creates a new memory.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.Memory> createMemory(
        lanvivio.v1.MemoryOuterClass.CreateMemoryRequest request) {
      // Starts the call and returns a ListenableFuture that completes with the Memory or fails
      // with the call's status. Cancelling the future cancels the underlying call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateMemoryMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * GetMemory retrieves a single memory.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.Memory> getMemory(
        lanvivio.v1.MemoryOuterClass.GetMemoryRequest request) {
      // Future-based GetMemory; the future fails if the call ends with a non-OK status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetMemoryMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * ListMemoryPageImages lists the page images of a memory.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse> listMemoryPageImages(
        lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest request) {
      // Future-based ListMemoryPageImages.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListMemoryPageImagesMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * GetMemoryPageImageContent returns the content of a page image.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse> getMemoryPageImageContent(
        lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest request) {
      // Future-based GetMemoryPageImageContent.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetMemoryPageImageContentMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * BatchGetMemoryPageImageContent returns the content of multiple page images.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse> batchGetMemoryPageImageContent(
        lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest request) {
      // Future-based BatchGetMemoryPageImageContent.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getBatchGetMemoryPageImageContentMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * ListMemories lists memories.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.ListMemoriesResponse> listMemories(
        lanvivio.v1.MemoryOuterClass.ListMemoriesRequest request) {
      // Future-based ListMemories.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListMemoriesMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * DeleteMemory deletes a memory.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> deleteMemory(
        lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest request) {
      // Future-based DeleteMemory; it resolves to Empty on success.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteMemoryMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * BatchCreateMemory creates multiple memories in a single request.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse> batchCreateMemory(
        lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest request) {
      // Future-based BatchCreateMemory.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getBatchCreateMemoryMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * BatchGetMemory retrieves multiple memories in a single request.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse> batchGetMemory(
        lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest request) {
      // Future-based BatchGetMemory.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getBatchGetMemoryMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * BatchDeleteMemory deletes multiple memories in a single request.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse> batchDeleteMemory(
        lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest request) {
      // Future-based BatchDeleteMemory, the last call this stub offers.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getBatchDeleteMemoryMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch ids 0 to 10, one per RPC. Each id must be unique and must appear both in a case of
   * MethodHandlers.invoke and in the matching addMethod in bindService. An id with no case falls
   * to the default branch and throws AssertionError when the call arrives.
   */
  private static final int METHODID_CREATE_MEMORY = 0;
  private static final int METHODID_GET_MEMORY = 1;
  private static final int METHODID_LIST_MEMORY_PAGE_IMAGES = 2;
  private static final int METHODID_GET_MEMORY_PAGE_IMAGE_CONTENT = 3;
  private static final int METHODID_BATCH_GET_MEMORY_PAGE_IMAGE_CONTENT = 4;
  private static final int METHODID_LIST_MEMORIES = 5;
  private static final int METHODID_DELETE_MEMORY = 6;
  private static final int METHODID_BATCH_CREATE_MEMORY = 7;
  private static final int METHODID_BATCH_GET_MEMORY = 8;
  private static final int METHODID_BATCH_DELETE_MEMORY = 9;
  /**
   * The one id for a server-streaming method. It still goes through the two-argument invoke,
   * because ServerStreamingMethod and UnaryMethod share that signature.
   */
  private static final int METHODID_RETRIEVE_MEMORY = 10;

  /**
   * One handler class implements all four server call interfaces, so bindService can wrap it with
   * any of the ServerCalls adapters. Unary and server-streaming calls use invoke(request,
   * observer); client- and bidi-streaming calls would use invoke(observer).
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation that receives every dispatched call; one handler per method points at the
     * same service object.
     */
    private final AsyncService serviceImpl;
    /**
     * Selects the switch case in invoke; it is fixed for the handler's lifetime.
     */
    private final int methodId;

    /**
     * Called only from bindService, with an id that matches the descriptor registered alongside
     * it.
     */
    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * The casts below from the generic Req and Resp to concrete message types are unchecked. They
     * hold because bindService builds each handler with the same type arguments as the descriptor
     * for its id.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Routes on the id fixed at construction. For example, id 5 reaches listMemories with a
      // ListMemoriesRequest and a ListMemoriesResponse observer.
      switch (methodId) {
        case METHODID_CREATE_MEMORY:
          // The request was already parsed by the CreateMemory request marshaller, so the cast to
          // CreateMemoryRequest matches the runtime type.
          serviceImpl.createMemory((lanvivio.v1.MemoryOuterClass.CreateMemoryRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.Memory>) responseObserver);
          break;
        case METHODID_GET_MEMORY:
          serviceImpl.getMemory((lanvivio.v1.MemoryOuterClass.GetMemoryRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.Memory>) responseObserver);
          break;
        case METHODID_LIST_MEMORY_PAGE_IMAGES:
          serviceImpl.listMemoryPageImages((lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse>) responseObserver);
          break;
        case METHODID_GET_MEMORY_PAGE_IMAGE_CONTENT:
          serviceImpl.getMemoryPageImageContent((lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse>) responseObserver);
          break;
        case METHODID_BATCH_GET_MEMORY_PAGE_IMAGE_CONTENT:
          serviceImpl.batchGetMemoryPageImageContent((lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse>) responseObserver);
          break;
        case METHODID_LIST_MEMORIES:
          serviceImpl.listMemories((lanvivio.v1.MemoryOuterClass.ListMemoriesRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.ListMemoriesResponse>) responseObserver);
          break;
        case METHODID_DELETE_MEMORY:
          serviceImpl.deleteMemory((lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_BATCH_CREATE_MEMORY:
          serviceImpl.batchCreateMemory((lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse>) responseObserver);
          break;
        case METHODID_BATCH_GET_MEMORY:
          serviceImpl.batchGetMemory((lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse>) responseObserver);
          break;
        case METHODID_BATCH_DELETE_MEMORY:
          serviceImpl.batchDeleteMemory((lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse>) responseObserver);
          break;
        case METHODID_RETRIEVE_MEMORY:
          // RetrieveMemory is the streaming case; the implementation may push many events through
          // this observer before completing it.
          serviceImpl.retrieveMemory((lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest) request,
              (io.grpc.stub.StreamObserver<lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent>) responseObserver);
          break;
        default:
          // Reached only for an id with no case, meaning the id table and the switch have drifted
          // apart.
          throw new AssertionError();
      }
    }

    /**
     * This path serves client- and bidi-streaming calls. The service declares none, so the switch
     * has only its default branch, and bindService never registers a handler through those
     * adapters.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          // Any call here throws, because no method id belongs to a client- or bidi-streaming
          // call.
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition for one AsyncService. Each descriptor is paired with a
   * MethodHandlers that carries its id: the ten unary methods use asyncUnaryCall and
   * RetrieveMemory uses asyncServerStreamingCall. Adding a method to the service means adding a
   * descriptor getter, an id, a switch case and an addMethod entry here.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    // The builder starts from the shared ServiceDescriptor and checks, when built, that the
    // registered handlers line up with the descriptor's methods. A method listed in
    // getServiceDescriptor without an addMethod here causes binding to fail.
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getCreateMemoryMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.CreateMemoryRequest,
              lanvivio.v1.MemoryOuterClass.Memory>(
                service, METHODID_CREATE_MEMORY)))
        .addMethod(
          getGetMemoryMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.GetMemoryRequest,
              lanvivio.v1.MemoryOuterClass.Memory>(
                service, METHODID_GET_MEMORY)))
        .addMethod(
          getListMemoryPageImagesMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest,
              lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse>(
                service, METHODID_LIST_MEMORY_PAGE_IMAGES)))
        .addMethod(
          getGetMemoryPageImageContentMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest,
              lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse>(
                service, METHODID_GET_MEMORY_PAGE_IMAGE_CONTENT)))
        .addMethod(
          getBatchGetMemoryPageImageContentMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest,
              lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse>(
                service, METHODID_BATCH_GET_MEMORY_PAGE_IMAGE_CONTENT)))
        .addMethod(
          getListMemoriesMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.ListMemoriesRequest,
              lanvivio.v1.MemoryOuterClass.ListMemoriesResponse>(
                service, METHODID_LIST_MEMORIES)))
        .addMethod(
          getDeleteMemoryMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest,
              com.google.protobuf.Empty>(
                service, METHODID_DELETE_MEMORY)))
        .addMethod(
          getBatchCreateMemoryMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest,
              lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse>(
                service, METHODID_BATCH_CREATE_MEMORY)))
        .addMethod(
          getBatchGetMemoryMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest,
              lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse>(
                service, METHODID_BATCH_GET_MEMORY)))
        .addMethod(
          getBatchDeleteMemoryMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest,
              lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse>(
                service, METHODID_BATCH_DELETE_MEMORY)))
        .addMethod(
          getRetrieveMemoryMethod(),
          io.grpc.stub.ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest,
              lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent>(
                service, METHODID_RETRIEVE_MEMORY)))
        .build();
  }

  /**
   * Supplies the proto schema to gRPC: the file descriptor from MemoryOuterClass and, within it,
   * the MemoryService service found by name.
   */
  private static abstract class MemoryServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    /**
     * The constructor is package-private; only the two subclasses below extend it.
     */
    MemoryServiceBaseDescriptorSupplier() {}

    /**
     * Every supplier returns the same file-level descriptor held by MemoryOuterClass.
     */
    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from MemoryOuterClass, so the schema reflects the proto that
      // class was built from.
      return lanvivio.v1.MemoryOuterClass.getDescriptor();
    }

    /**
     * Looks the service up by its short name inside that file.
     */
    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null if the file has no service called "MemoryService", so this
      // name must match the proto declaration.
      return getFileDescriptor().findServiceByName("MemoryService");
    }
  }

  /**
   * Attached to the ServiceDescriptor as a schema source for the service as a whole; it adds
   * nothing to the base class.
   */
  private static final class MemoryServiceFileDescriptorSupplier
      extends MemoryServiceBaseDescriptorSupplier {
    /**
     * The constructor takes no arguments and has no state.
     */
    MemoryServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each MethodDescriptor so that the proto definition of a single RPC can be resolved
   * on demand.
   */
  private static final class MemoryServiceMethodDescriptorSupplier
      extends MemoryServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * The bare RPC name, such as "ListMemories", without the service prefix.
     */
    private final String methodName;

    /**
     * Each descriptor getter passes the same literal it used for generateFullMethodName, which
     * keeps the wire name and the schema lookup aligned.
     */
    MemoryServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    /**
     * Resolves the method descriptor lazily each time it is asked for, by walking file, then
     * service, then method.
     */
    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // findMethodByName returns null when the name is absent from the service. Depending on the
      // service lookup above, a mismatch in either name breaks schema lookup for this method.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Caches the ServiceDescriptor that lists all eleven methods. It is null until
   * getServiceDescriptor first runs and volatile for safe double-checked publication.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the ServiceDescriptor on first call and then returns the cached instance. bindService
   * starts from it, so every server binding sees the same method list.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Single volatile read into a local for the lock-free fast path.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Same class lock as the descriptor getters. The descriptor getters called inside take this
      // lock again, which is allowed because Java monitors are reentrant.
      synchronized (MemoryServiceGrpc.class) {
        // Reread under the lock to catch a build completed by another thread while this one
        // waited.
        result = serviceDescriptor;
        if (result == null) {
          // Uses the service name, the file-level schema supplier and each of the eleven method
          // descriptors, fetched through their lazy getters. The descriptor builder rejects
          // methods whose service prefix differs from SERVICE_NAME.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new MemoryServiceFileDescriptorSupplier())
              .addMethod(getCreateMemoryMethod())
              .addMethod(getGetMemoryMethod())
              .addMethod(getListMemoryPageImagesMethod())
              .addMethod(getGetMemoryPageImageContentMethod())
              .addMethod(getBatchGetMemoryPageImageContentMethod())
              .addMethod(getListMemoriesMethod())
              .addMethod(getDeleteMemoryMethod())
              .addMethod(getBatchCreateMemoryMethod())
              .addMethod(getBatchGetMemoryMethod())
              .addMethod(getBatchDeleteMemoryMethod())
              .addMethod(getRetrieveMemoryMethod())
              .build();
        }
      }
    }
    // Returns the shared ServiceDescriptor, either the cached one or the one just built.
    return result;
  }
}
