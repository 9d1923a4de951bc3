/*
 * Serves GET /v1/users/{id}. It builds a GetUser gRPC request keyed either by email or by the path
 * ID, calls the blocking stub with the caller's API key, and writes the mapped user as JSON. An
 * email query parameter takes precedence, and the path ID is then not parsed at all. Failures
 * follow the same pattern as the other handlers: a 400 for a bad ID before any call, and a null
 * from executeGrpcCall ends the handler.
 */
package com.lanvivio.rest;

import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.rest.dto.GetUserRequest;

import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import org.tinylog.Logger;

/**
 * REST adapter for UserService's GetUser. (InitializeSystem is called by Main at start, not over
 * REST.) The reply is mapped with {@link ProtoMapper#userToMap}.
 */
public class UserServiceRestAdapter implements RestAdapter {

  private final UserServiceGrpc.UserServiceBlockingStub userService;

  public UserServiceRestAdapter(UserServiceGrpc.UserServiceBlockingStub userService) {
    this.userService = userService;
  }

  /**
   * Registers no routes itself.
   */
  @Override
  public void registerRoutes() {}

  @OpenApi(
      path = "/v1/users/{id}",
      methods = HttpMethod.GET,
      summary = "Get a user",
      description = "Returns a user by ID, or by the email query parameter (GetUserRequest) when given.",
      operationId = "getUser",
      tags = {"Users"},
      pathParams = @OpenApiParam(name = "id", description = "ID of the user", required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
      queryParams = @OpenApiParam(name = "email", description = "Look the user up by this email instead of the path ID", type = String.class, example = "user@example.com"),
      responses = {
          @OpenApiResponse(status = "200", description = "The user"),
          @OpenApiResponse(status = "400", description = "Invalid user ID"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "403", description = "Forbidden - not allowed to read this user"),
          @OpenApiResponse(status = "404", description = "Not found - no such user")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleGetUser(Context ctx) {
    String userId = ctx.pathParam("id");
    Logger.info("REST GetUser request for ID: {}", userId);
    GetUserRequest dto = new GetUserRequest(ctx.queryParam("email"));
    UserOuterClass.GetUserRequest.Builder builder = UserOuterClass.GetUserRequest.newBuilder();
    if (dto.email() != null) {
      builder.setEmail(dto.email());
    } else {
      // convertHexToUuidBytes reports failure through isInvalid(). In that case the handler
      // answers 400 and makes no gRPC call.
      var id = convertHexToUuidBytes(userId);
      if (id.isInvalid()) {
        setError(ctx, 400, "Invalid user ID format");
        return;
      }
      builder.setUserId(id.getValue());
    }
    // builder.build() runs inside the lambda, so the request is completed only when
    // executeGrpcCall invokes it.
    var user = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> userService.withInterceptors(attachApiKey(ctx)).getUser(builder.build()),
        "get user");
    if (user == null) {
      return; // Error already handled
    }
    ctx.json(ProtoMapper.userToMap(user));
  }
}
