/*
 * Produces one vector per input text through a single embeddings call on the OpenAI SDK client,
 * passing the model and, when configured, a dimension count. Failures come back as Result2
 * failures instead of exceptions; only a null list throws. SDK exceptions are mapped to an
 * ErrorCode by exception type, and an UnexpectedStatusCodeException by its HTTP status in
 * toStatusError. Most mapped errors keep the SDK exception as their cause, which
 * StatusErrorFactory reads back to recover the status. INVALID_ARGUMENT failures are what
 * DimensionFallbackEmbedder inspects for a rejected dimensions parameter.
 */
package com.lanvivio.embedding.openai;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.embed.EmbeddingClient;
import com.lanvivio.vector.DenseFloat32Vector;

import com.openai.client.OpenAIClient;
import com.openai.errors.BadRequestException;
import com.openai.errors.InternalServerException;
import com.openai.errors.NotFoundException;
import com.openai.errors.OpenAIServiceException;
import com.openai.errors.PermissionDeniedException;
import com.openai.errors.RateLimitException;
import com.openai.errors.UnauthorizedException;
import com.openai.errors.UnexpectedStatusCodeException;
import com.openai.errors.UnprocessableEntityException;
import com.openai.models.embeddings.CreateEmbeddingResponse;
import com.openai.models.embeddings.Embedding;
import com.openai.models.embeddings.EmbeddingCreateParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * EmbeddingClient implementation backed by the OpenAI Java SDK.
 */
final class OpenAiEmbedder implements EmbeddingClient {
    private final OpenAIClient client;
    private final String model;
    /**
     * Null leaves the dimensions parameter out of the request entirely.
     */
    private final Integer dimensions;

    OpenAiEmbedder(OpenAIClient client, String model, @Nullable Integer dimensions) {
        this.client = Objects.requireNonNull(client, "client");
        this.model = Objects.requireNonNull(model, "model");
        this.dimensions = dimensions;
    }

    @Override
    public Result2<List<DenseFloat32Vector>> embed(List<String> texts) {
        // A null list throws NullPointerException rather than producing a failure result.
        Objects.requireNonNull(texts, "texts");

        // An empty list returns an empty success without any network call.
        if (texts.isEmpty()) {
            return Result2.success(List.of());
        }

        try {
            EmbeddingCreateParams.Builder builder = EmbeddingCreateParams.builder()
                    .model(model);

            if (dimensions != null) {
                // The builder takes a long, so the boxed int is widened here.
                builder.dimensions(dimensions.longValue());
            }

            // One text is sent as a plain string input and several as an array; either way, one
            // request carries the whole list.
            if (texts.size() == 1) {
                builder.input(texts.getFirst());
            } else {
                builder.inputOfArrayOfStrings(texts);
            }

            CreateEmbeddingResponse response = client.embeddings().create(builder.build());
            List<Embedding> data = response.data();
            // Vectors follow the order of response.data(); the loop does not sort the items.
            List<DenseFloat32Vector> vectors = new ArrayList<>(data.size());
            for (Embedding item : data) {
                vectors.add(new DenseFloat32Vector(item.embedding()));
            }
            return Result2.success(vectors);
        } catch (UnauthorizedException unauthorized) {
            // Specific SDK exceptions come before OpenAIServiceException below, since a superclass
            // catch placed first would make them unreachable. No exception is attached here, so
            // StatusErrorFactory finds no status for this error.
            return Result2.failure(ServiceError.unauthenticated(
                    "Authentication failed: " + unauthorized.getMessage()));
        } catch (PermissionDeniedException forbidden) {
            // As in the 401 case, no cause is kept for this error.
            return Result2.failure(ServiceError.permissionDenied(
                    "Permission denied for model access: " + forbidden.getMessage()));
        } catch (RateLimitException rateLimit) {
            // Keeping the exception as cause lets StatusErrorFactory read its status, for example
            // 429, when picking a batch strategy.
            return Result2.failure(ServiceError.createWithCause(
                    ErrorCode.RESOURCE_EXHAUSTED,
                    "Rate limit exceeded: " + rateLimit.getMessage(),
                    rateLimit));
        } catch (BadRequestException badRequest) {
            // DimensionFallbackEmbedder checks INVALID_ARGUMENT failures, and the prefix added
            // here does not hide words like "unrecognized" and "dimensions" from its substring
            // test.
            return Result2.failure(ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Invalid request parameters: " + badRequest.getMessage(),
                    badRequest));
        } catch (NotFoundException notFound) {
            return Result2.failure(ServiceError.createWithCause(
                    ErrorCode.NOT_FOUND,
                    "Model not found: " + notFound.getMessage(),
                    notFound));
        } catch (UnprocessableEntityException unprocessable) {
            // A 422 also maps to INVALID_ARGUMENT, so it is checked for a rejected dimensions
            // parameter in the same way.
            return Result2.failure(ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Request cannot be processed: " + unprocessable.getMessage(),
                    unprocessable));
        } catch (InternalServerException serverError) {
            return Result2.failure(ServiceError.createWithCause(
                    ErrorCode.INTERNAL,
                    "Embedding provider error: " + serverError.getMessage(),
                    serverError));
        } catch (UnexpectedStatusCodeException unexpectedStatus) {
            // Statuses without their own SDK exception type are classified by number in
            // toStatusError.
            return Result2.failure(toStatusError(unexpectedStatus));
        } catch (OpenAIServiceException service) {
            // Any other service exception is treated as the provider being unavailable.
            return Result2.failure(ServiceError.createWithCause(
                    ErrorCode.UNAVAILABLE,
                    "Embedding service unavailable: " + service.getMessage(),
                    service));
        } catch (Exception ex) {
            // Non-service failures, such as the OpenAIIoException thrown by OpenAiHttpClient, are
            // passed through as the raw exception.
            return Result2.failure(ex);
        }
    }

    /**
     * Builds a message of the form "<status> <text>", stripping a leading "<status>: " from the
     * SDK message. Example: status 402 with "402: Insufficient credit" gives "Payment required by
     * embedding provider: 402 Insufficient credit". A null or empty message gives "402 HTTP status
     * 402".
     */
    private ServiceError toStatusError(UnexpectedStatusCodeException exception) {
        int statusCode = exception.statusCode();
        String rawMessage = exception.getMessage();
        String normalized = rawMessage != null ? rawMessage : "";
        String prefix = statusCode + ": ";
        if (normalized.startsWith(prefix)) {
            // trim() also removes spaces left after the prefix; a message that is only the prefix
            // ends up empty.
            normalized = normalized.substring(prefix.length()).trim();
        }
        if (normalized.isEmpty()) {
            normalized = "HTTP status " + statusCode;
        }
        String displayMessage = statusCode + " " + normalized;

        // Each listed status maps to the closest ErrorCode and keeps the exception as cause; for
        // example, 408 becomes DEADLINE_EXCEEDED and 409 becomes ABORTED.
        return switch (statusCode) {
            case 402 -> ServiceError.createWithCause(
                    ErrorCode.PERMISSION_DENIED,
                    "Payment required by embedding provider: " + displayMessage,
                    exception);
            case 405 -> ServiceError.createWithCause(
                    ErrorCode.UNIMPLEMENTED,
                    "HTTP method not allowed by embedding provider: " + displayMessage,
                    exception);
            case 406 -> ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Embedding provider cannot produce acceptable response: " + displayMessage,
                    exception);
            case 407 -> ServiceError.createWithCause(
                    ErrorCode.UNAUTHENTICATED,
                    "Proxy authentication required by embedding provider: " + displayMessage,
                    exception);
            case 408 -> ServiceError.createWithCause(
                    ErrorCode.DEADLINE_EXCEEDED,
                    "Embedding request timed out: " + displayMessage,
                    exception);
            case 409 -> ServiceError.createWithCause(
                    ErrorCode.ABORTED,
                    "Embedding provider reported a conflict: " + displayMessage,
                    exception);
            case 410 -> ServiceError.createWithCause(
                    ErrorCode.NOT_FOUND,
                    "Embedding resource no longer available: " + displayMessage,
                    exception);
            case 411 -> ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Content length required by embedding provider: " + displayMessage,
                    exception);
            case 412 -> ServiceError.createWithCause(
                    ErrorCode.FAILED_PRECONDITION,
                    "Precondition failed while calling embedding provider: " + displayMessage,
                    exception);
            // A 413 here may have been set by ErrorResponseNormalizer, which rewrites any error
            // whose body mentions payload size to 413.
            case 413 -> ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Payload too large for embedding provider: " + displayMessage,
                    exception);
            case 414 -> ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Request URI too long for embedding provider: " + displayMessage,
                    exception);
            case 415 -> ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Unsupported media type for embedding provider: " + displayMessage,
                    exception);
            case 416 -> ServiceError.createWithCause(
                    ErrorCode.OUT_OF_RANGE,
                    "Requested range not satisfiable by embedding provider: " + displayMessage,
                    exception);
            case 417 -> ServiceError.createWithCause(
                    ErrorCode.FAILED_PRECONDITION,
                    "Expectation failed while calling embedding provider: " + displayMessage,
                    exception);
            case 418 -> ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Embedding provider rejected request: " + displayMessage,
                    exception);
            case 421 -> ServiceError.createWithCause(
                    ErrorCode.FAILED_PRECONDITION,
                    "Misdirected request to embedding provider: " + displayMessage,
                    exception);
            case 423 -> ServiceError.createWithCause(
                    ErrorCode.PERMISSION_DENIED,
                    "Embedding provider reports resource is locked: " + displayMessage,
                    exception);
            case 424 -> ServiceError.createWithCause(
                    ErrorCode.FAILED_PRECONDITION,
                    "Embedding provider dependency failure: " + displayMessage,
                    exception);
            case 425 -> ServiceError.createWithCause(
                    ErrorCode.FAILED_PRECONDITION,
                    "Embedding request was sent too early: " + displayMessage,
                    exception);
            case 426 -> ServiceError.createWithCause(
                    ErrorCode.FAILED_PRECONDITION,
                    "Protocol upgrade required by embedding provider: " + displayMessage,
                    exception);
            case 428 -> ServiceError.createWithCause(
                    ErrorCode.FAILED_PRECONDITION,
                    "Precondition required by embedding provider: " + displayMessage,
                    exception);
            case 431 -> ServiceError.createWithCause(
                    ErrorCode.INVALID_ARGUMENT,
                    "Request headers too large for embedding provider: " + displayMessage,
                    exception);
            case 451 -> ServiceError.createWithCause(
                    ErrorCode.PERMISSION_DENIED,
                    "Embedding request blocked for legal reasons: " + displayMessage,
                    exception);
            // Any status not listed, for example 499 or 420, is reported as UNAVAILABLE.
            default -> ServiceError.createWithCause(
                    ErrorCode.UNAVAILABLE,
                    "Embedding provider returned unexpected status " + displayMessage,
                    exception);
        };
    }
}
