package com.lanvivio.rest;

import com.lanvivio.ratelimit.RateLimitInterceptor;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.rpc.ErrorInfo;
import com.google.rpc.PreconditionFailure;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.protobuf.StatusProto;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Utility class for handling gRPC exceptions in a consistent manner across the REST gateway.
 * 
 * <p>This class converts gRPC StatusRuntimeException instances into appropriate HTTP responses
 * based on the gRPC status code, ensuring consistent error handling across all endpoints.
 */
public final class GrpcErrorHandler {

    /**
     * Violation type that turns a FAILED_PRECONDITION into HTTP 409 instead of 412. It is compared
     * case-sensitively against each PreconditionFailure violation type.
     */
    private static final String PRECONDITION_TYPE_RESOURCE_IN_USE = "RESOURCE_IN_USE";

    /**
     * Used both as the ErrorInfo metadata key read from the rich status and as the JSON key
     * written to the response. Renaming it changes both the backend contract and the REST payload.
     */
    private static final String EXISTING_RESOURCE_ID_FIELD = "existingResourceId";
    
    /**
     * ErrorInfo reason that must match exactly before the existing resource ID is read from its
     * metadata.
     */
    private static final String DUPLICATE_RESOURCE_REASON = "DUPLICATE_RESOURCE";
    
    // Private constructor to prevent instantiation
    private GrpcErrorHandler() {}
    
    /**
     * Handles gRPC exceptions by converting them to appropriate HTTP responses.
     * 
     * This is the primary exception handling method that should be used throughout the REST layer.
     * It ensures consistent error handling across all endpoints by:
     * - Logging errors at appropriate levels based on the gRPC status code
     * - Converting gRPC status codes to HTTP status codes
     * - Setting user-friendly error messages in the response
     * 
     * Common usage patterns:
     * 
     * <pre>{@code
     * // Basic usage in controllers
     * try {
     *     Model response = client.getModel(request);
     *     ctx.json(response);
     * } catch (Exception e) {
     *     GrpcErrorHandler.handleGrpcException(ctx, e, "get model");
     * }
     * 
     * // In validation error handlers
     * } catch (ValidationException e) {
     *     ctx.status(400).json(Map.of("validation_errors", e.getErrors()));
     * } catch (Exception e) {
     *     GrpcErrorHandler.handleGrpcException(ctx, e, "create model");
     * }
     * 
     * // Generic exception handlers
     * } catch (Exception e) {
     *     GrpcErrorHandler.handleGrpcException(ctx, e, "list apikeys");
     * }
     * }</pre>
     * 
     * @param ctx The Javalin context for the HTTP request
     * @param exception The exception to handle (can be any Exception type)
     * @param operation Description of the operation that failed (for logging)
     */
    public static void handleGrpcException(final Context ctx, 
                                         final Exception exception, 
                                         final String operation) {
        
        // Only StatusRuntimeException is unpacked here. Any other type, including the checked
        // StatusException, falls through to the generic 500 branch.
        if (exception instanceof StatusRuntimeException statusException) {
            final Status.Code grpcCode = statusException.getStatus().getCode();
            // Null when the trailers carry no google.rpc.Status details, so every consumer below
            // must accept null.
            final com.google.rpc.Status richStatus = StatusProto.fromThrowable(statusException);
            String userMessage = statusException.getStatus().getDescription();
            // Message precedence is the status description, then the rich status message, then a
            // fixed per-code default. Whitespace-only text counts as missing at each step.
            if (userMessage == null || userMessage.trim().isEmpty()) {
                if (richStatus != null && !richStatus.getMessage().isBlank()) {
                    userMessage = richStatus.getMessage();
                } else {
                    userMessage = getDefaultErrorMessage(grpcCode);
                }
            }

            if (grpcCode == Status.Code.RESOURCE_EXHAUSTED) {
                // Only RESOURCE_EXHAUSTED responses forward Retry-After. The trailers can be null,
                // which the helper tolerates.
                applyRetryAfterHeader(ctx, statusException.getTrailers());
            }

            // Must run after richStatus is parsed, because the details can change the mapping. For
            // example, FAILED_PRECONDITION with a RESOURCE_IN_USE violation gives 409 rather than
            // 412.
            final int httpStatus = mapGrpcStatusToHttpStatus(grpcCode, richStatus);
            final String existingResourceId = extractExistingResourceId(grpcCode, richStatus);

            // Logs the resolved message, so the log line matches what the client receives.
            logGrpcStatusException(operation, grpcCode, userMessage);

            setErrorResponse(ctx, httpStatus, userMessage, existingResourceId);
        } else {
            // Handle non-gRPC exceptions
            Logger.error(exception, "Unexpected error during {}: {}", operation, exception.getMessage());
            // The exception message is logged with its stack trace but kept out of the response
            // body.
            setErrorResponse(ctx, 500, "An unexpected error occurred", null);
        }
    }


    /**
     * Logs a gRPC StatusRuntimeException with the appropriate log level based on the gRPC status code.
     * Unauthenticated requests are not logged, other client errors (4xx equivalents) are logged as INFO,
     * while server errors (5xx equivalents) are logged as WARN or ERROR.
     */
    private static void logGrpcStatusException(final String operation, 
                                               final Status.Code grpcCode, 
                                               final String userMessage) {
        
        final String logFormat = "gRPC error during {}: {} - {}";
        
        // Switch on gRPC status code to determine log level
        switch (grpcCode) {
            // Authentication failures are not logged
            case UNAUTHENTICATED:
                break;

            // Client errors (4xx equivalents) - INFO level
            case INVALID_ARGUMENT:
            case FAILED_PRECONDITION:
            case OUT_OF_RANGE:
            case PERMISSION_DENIED:
            case NOT_FOUND:
            case ALREADY_EXISTS:
            case ABORTED:
            case CANCELLED:
                Logger.info(logFormat, operation, grpcCode, userMessage);
                break;
                
            // Operationally unhealthy conditions - WARN level
            case RESOURCE_EXHAUSTED:
            case UNAVAILABLE:
            case DEADLINE_EXCEEDED:
            case UNIMPLEMENTED:
                Logger.warn(logFormat, operation, grpcCode, userMessage);
                break;
            // The default branch also catches OK and any code not listed above, so those log at
            // ERROR.
            case UNKNOWN:
            case INTERNAL:
            case DATA_LOSS:
            default:
                // gRPC server errors (5xx equivalents)
                Logger.error(logFormat, operation, grpcCode, userMessage);
                break;
        }
    }
    
    /**
     * Maps gRPC status codes to appropriate HTTP status codes.
     */
    private static int mapGrpcStatusToHttpStatus(final Status.Code grpcCode) {
        // No default branch, so the compiler requires every Status.Code to be listed and a new
        // code has to be mapped here explicitly.
        return switch (grpcCode) {
            case INVALID_ARGUMENT -> 400;       // Bad Request - client error in request data
            case UNAUTHENTICATED -> 401;        // Unauthorized - authentication required
            case PERMISSION_DENIED -> 403;      // Forbidden - insufficient permissions
            case NOT_FOUND -> 404;              // Not Found - resource doesn't exist
            case ALREADY_EXISTS -> 409;         // Conflict - resource already exists
            case ABORTED -> 409;                // Conflict - operation aborted due to conflict
            case FAILED_PRECONDITION -> 412;    // Precondition Failed - state doesn't permit operation
            case OUT_OF_RANGE -> 400;           // Bad Request - parameter out of valid range
            case CANCELLED -> 499;              // Client Closed Request - client cancelled operation
            case RESOURCE_EXHAUSTED -> 429;     // Too Many Requests - rate limit exceeded or quota exhausted
            case UNIMPLEMENTED -> 501;          // Not Implemented - feature not supported
            case INTERNAL -> 500;               // Internal Server Error - unexpected server error
            case UNAVAILABLE -> 503;            // Service Unavailable - service temporarily unavailable
            case DEADLINE_EXCEEDED -> 504;      // Gateway Timeout - operation timeout
            case DATA_LOSS -> 500;              // Internal Server Error - unrecoverable data loss
            case UNKNOWN -> 500;                // Internal Server Error - unknown error
            case OK -> 200;                     // OK - success (shouldn't normally reach error handler)
        };
    }

    private static int mapGrpcStatusToHttpStatus(final Status.Code grpcCode,
                                                 final com.google.rpc.@Nullable Status richStatus) {
        // Only FAILED_PRECONDITION is refined; every other code maps straight through.
        if (grpcCode == Status.Code.FAILED_PRECONDITION && isResourceInUsePrecondition(richStatus)) {
            return 409;
        }
        return mapGrpcStatusToHttpStatus(grpcCode);
    }

    private static boolean isResourceInUsePrecondition(final com.google.rpc.@Nullable Status richStatus) {
        if (richStatus == null) {
            return false;
        }
        // Returns true on the first RESOURCE_IN_USE violation in any PreconditionFailure detail.
        // Details of other types are skipped.
        for (final Any detail : richStatus.getDetailsList()) {
            if (!detail.is(PreconditionFailure.class)) {
                continue;
            }
            try {
                final PreconditionFailure failure = detail.unpack(PreconditionFailure.class);
                for (final PreconditionFailure.Violation violation : failure.getViolationsList()) {
                    if (PRECONDITION_TYPE_RESOURCE_IN_USE.equals(violation.getType())) {
                        return true;
                    }
                }
            } catch (final InvalidProtocolBufferException ignored) {
                // A PreconditionFailure that fails to unpack ends the scan with false, even if a
                // later detail would match.
                return false;
            }
        }
        return false;
    }

    private static @Nullable String extractExistingResourceId(final Status.Code grpcCode,
                                                              final com.google.rpc.@Nullable Status richStatus) {
        // Only ALREADY_EXISTS responses yield an existing resource ID. All other codes return null
        // without inspecting details.
        if (grpcCode != Status.Code.ALREADY_EXISTS || richStatus == null) {
            return null;
        }
        for (final Any detail : richStatus.getDetailsList()) {
            if (!detail.is(ErrorInfo.class)) {
                continue;
            }
            try {
                final ErrorInfo info = detail.unpack(ErrorInfo.class);
                // ErrorInfo details with any other reason are skipped, as are ones that fail to
                // unpack, and scanning continues with later details.
                if (!DUPLICATE_RESOURCE_REASON.equals(info.getReason())) {
                    continue;
                }
                final String resourceId = info.getMetadataMap().get(EXISTING_RESOURCE_ID_FIELD);
                // The first non-blank ID wins; a blank value keeps the scan going.
                if (resourceId != null && !resourceId.isBlank()) {
                    return resourceId;
                }
            } catch (final InvalidProtocolBufferException ignored) {
                // ignore and continue
            }
        }
        return null;
    }
    
    /**
     * Helper method to get a default error message based on gRPC status code.
     */
    private static String getDefaultErrorMessage(final Status.Code grpcCode) {
        // Exhaustive like the HTTP mapping. OK gets a generic message because a success code is
        // not expected here.
        return switch (grpcCode) {
            case NOT_FOUND -> "Resource not found";
            case INVALID_ARGUMENT -> "Invalid request parameters";
            case UNAUTHENTICATED -> "Authentication required";
            case PERMISSION_DENIED -> "Permission denied";
            case RESOURCE_EXHAUSTED -> "Request rate limit exceeded";
            case INTERNAL -> "Internal server error";
            case UNAVAILABLE -> "Service temporarily unavailable";
            case DEADLINE_EXCEEDED -> "Request timeout";
            case UNIMPLEMENTED -> "Feature not implemented";
            case ALREADY_EXISTS -> "Resource already exists";
            case FAILED_PRECONDITION -> "Request cannot be processed in current state";
            case OUT_OF_RANGE -> "Request parameter out of valid range";
            case CANCELLED -> "Request cancelled";
            case ABORTED -> "Request aborted due to conflict";
            case DATA_LOSS -> "Data corruption detected";
            case UNKNOWN -> "Unknown error occurred";
            case OK -> "Service error occurred";
        };
    }

    private static void applyRetryAfterHeader(final Context ctx, final @Nullable Metadata metadata) {
        if (metadata == null) {
            return;
        }
        // The trailer key comes from RateLimitInterceptor, and its value is forwarded trimmed. A
        // missing or blank value sends no header.
        final String retryAfter = metadata.get(RateLimitInterceptor.RETRY_AFTER_KEY);
        if (retryAfter == null || retryAfter.isBlank()) {
            return;
        }
        ctx.header("Retry-After", retryAfter.trim());
    }

    /**
     * Sets a standardized error response in the HTTP context.
     * 
     * @param ctx The Javalin context
     * @param httpStatus The HTTP status code
     * @param message The error message
     * @param existingResourceId The ID of an already existing resource, if any
     */
    private static void setErrorResponse(final Context ctx, 
                                       final int httpStatus, 
                                       final String message,
                                       final @Nullable String existingResourceId) {
        // Use LinkedHashMap to preserve insertion order for error response fields
        final Map<String, Object> errorResponse = new LinkedHashMap<>();
        errorResponse.put("error", message);
        errorResponse.put("status", httpStatus);
        // Milliseconds since the Unix epoch at the moment the response is built.
        errorResponse.put("timestamp", System.currentTimeMillis());
        // The key is omitted entirely unless an ID was found, so clients test for its presence.
        if (existingResourceId != null && !existingResourceId.isBlank()) {
            errorResponse.put(EXISTING_RESOURCE_ID_FIELD, existingResourceId);
        }

        ctx.status(httpStatus).json(errorResponse);
    }

    /**
     * Functional interface for gRPC operations that can throw exceptions.
     * 
     * This allows the result of the gRPC operation to be returned instead of void.
     * The execute method accepts generic exceptions for maximum flexibility.
     * 
     * @param <T> The type of result returned by the gRPC operation
     */
    @FunctionalInterface
    public interface GrpcCall<T> {
        /**
         * May return null. executeGrpcCall also returns null after an error, so a null result
         * alone does not show whether the call failed.
         */
        @Nullable T execute() throws Exception;
    }
    
    /**
     * Safely executes a gRPC operation and handles any exceptions.
     * 
     * This is useful for chaining operations or when you need the result of the operation.
     * 
     * Example usage:
     * <pre>{@code
     * String result = executeGrpcCall(ctx, () -> {
     *     Model model = client.getModel(request);
     *     return model.getResult();
     * }, "get model");
     * 
     * if (result != null) {
     *     // Use result
     * }
     * }</pre>
     * 
     * @param <T> The type of result
     * @param ctx The Javalin context
     * @param grpcOperation The gRPC operation to execute
     * @param operationName Description of the operation
     * @return The result of the operation, or null if an error occurred
     */
    public static <T> @Nullable T executeGrpcCall(final Context ctx,
                                                  final GrpcCall<T> grpcOperation,
                                                  final String operationName) {
        try {
            return grpcOperation.execute();
        } catch (Exception e) {
            // By the time null is returned, the HTTP status and body are already set on ctx, so
            // callers must not write a second response.
            handleGrpcException(ctx, e, operationName);
            return null;
        }
    }
}
