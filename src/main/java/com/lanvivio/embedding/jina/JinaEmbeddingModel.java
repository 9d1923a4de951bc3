/*
 * Turns a batch of strings into dense float vectors by calling the Jina embeddings endpoint
 * through the generated SearchFoundationModelsApi client. embed asks buildRequest for a request
 * shape chosen by the configured model name, sends it, and walks the returned list, converting
 * each entry through fromSingleEmbeddingData or fromMap and then fromNumbers. Failures come back
 * as Result2 failures rather than thrown exceptions. Rejected model names become INVALID_ARGUMENT,
 * ApiException is mapped by HTTP status in toStatus, and malformed payloads become INTERNAL.
 * Instance fields are final, and the static ObjectMapper is used only to read 422 error bodies.
 */
package com.lanvivio.embedding.jina;

import ai.melteria.jina4j.client.ApiException;
import ai.melteria.jina4j.client.api.SearchFoundationModelsApi;
import ai.melteria.jina4j.client.model.CodeEmbeddings1500MRequest;
import ai.melteria.jina4j.client.model.CodeEmbeddings500MRequest;
import ai.melteria.jina4j.client.model.Data;
import ai.melteria.jina4j.client.model.Embedding;
import ai.melteria.jina4j.client.model.EmbeddingRequest;
import ai.melteria.jina4j.client.model.EmbeddingsV2Request;
import ai.melteria.jina4j.client.model.EmbeddingsV3Request;
import ai.melteria.jina4j.client.model.EmbeddingsV4Request;
import ai.melteria.jina4j.client.model.Input2;
import ai.melteria.jina4j.client.model.Input2AnyOfInner;
import ai.melteria.jina4j.client.model.Input4;
import ai.melteria.jina4j.client.model.Input6;
import ai.melteria.jina4j.client.model.InputAnyOfInner;
import ai.melteria.jina4j.client.model.MultiEmbeddingData;
import ai.melteria.jina4j.client.model.SingleEmbeddingData;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.embed.EmbeddingClient;
import com.lanvivio.vector.DenseFloat32Vector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Implementation of {@link EmbeddingClient} backed by the Jina AI embeddings API. */
final class JinaEmbeddingModel implements EmbeddingClient {

  private final SearchFoundationModelsApi api;
  private final String modelName;
  /**
   * Optional output size. When null, the dimensions field is left unset on v3, v4 and code
   * requests; v2 requests never set it.
   */
  private final @Nullable Integer dimensions;
  /**
   * Shared by all instances and only used for readTree in extractValidationMessage.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  JinaEmbeddingModel(SearchFoundationModelsApi api, String modelName, @Nullable Integer dimensions) {
    this.api = Objects.requireNonNull(api, "embeddingsApi");
    this.modelName = Objects.requireNonNull(modelName, "model");
    this.dimensions = dimensions;
  }

  @Override
  public Result2<List<DenseFloat32Vector>> embed(List<String> texts) {
    Objects.requireNonNull(texts, "texts");
    // Empty input returns an empty list at once, without a network call.
    if (texts.isEmpty()) {
      return Result2.success(List.of());
    }

    try {
      // Throws IllegalArgumentException for model names buildRequest rejects, which the first
      // catch turns into INVALID_ARGUMENT.
      EmbeddingRequest request = buildRequest(texts);
      Data embeddings = api.embeddingsV1EmbeddingsPost(request).getData();
      if (embeddings == null) {
        return Result2.failure(
            ServiceError.create(ErrorCode.INTERNAL, "Jina response did not include embedding data"));
      }

      Object candidate = embeddings.getActualInstance();
      // The data field is a union. Only its list form is handled, and any other form, including an
      // unset instance, is an INTERNAL failure.
      if (!(candidate instanceof List<?> outputs)) {
        String detail = candidate == null ? "null" : candidate.getClass().getName();
        return Result2.failure(
            ServiceError.create(
                ErrorCode.INTERNAL, "Unexpected embedding payload type: " + detail));
      }

      // Vectors are returned by position, so a count mismatch is rejected rather than risking
      // vectors paired with the wrong texts.
      if (outputs.size() != texts.size()) {
        return Result2.failure(
            ServiceError.create(
                ErrorCode.INTERNAL,
                "Jina returned " + outputs.size() + " embeddings for " + texts.size() + " inputs"));
      }

      List<DenseFloat32Vector> vectors = new ArrayList<>(outputs.size());
      // Stops at the first entry that fails to convert, so callers get either every vector or no
      // list at all.
      for (Object output : outputs) {
        if (output instanceof SingleEmbeddingData single) {
          Result2<DenseFloat32Vector> converted = fromSingleEmbeddingData(single);
          if (converted.isError()) {
            return Result2.failure(converted.getError());
          }
          vectors.add(converted.getValue());
          continue;
        }
        if (output instanceof MultiEmbeddingData) {
          return Result2.failure(
              ServiceError.create(
                  ErrorCode.INTERNAL,
                  "Model " + modelName + " returned multi-vector embeddings, which are unsupported"));
        }
        // Entries left as plain maps by deserialization are read through their "embedding" key.
        if (output instanceof Map<?, ?> map) {
          Result2<DenseFloat32Vector> converted = fromMap(map);
          if (converted.isError()) {
            return Result2.failure(converted.getError());
          }
          vectors.add(converted.getValue());
          continue;
        }
        return Result2.failure(
            ServiceError.create(
                ErrorCode.INTERNAL,
                "Unexpected embedding payload type: " + output.getClass().getName()));
      }

      return Result2.success(vectors);
    } catch (IllegalArgumentException ex) {
      return Result2.failure(
          ServiceError.createWithCause(
              ErrorCode.INVALID_ARGUMENT,
              "Unsupported Jina embedding request configuration: " + ex.getMessage(),
              ex));
    } catch (ApiException ex) {
      // HTTP and transport failures from the client are classified by status code.
      return Result2.failure(toStatus(ex));
    } catch (Exception ex) {
      // Any other exception is wrapped unchanged into the failure.
      return Result2.failure(ex);
    }
  }

  private EmbeddingRequest buildRequest(List<String> texts) {
    // The name must match exactly. For example, "jina-embeddings-v3" routes to buildV3Request,
    // while "Jina-Embeddings-V3" falls to default and throws.
    return switch (modelName) {
      case "jina-embeddings-v2-base-en",
          "jina-embeddings-v2-base-zh",
          "jina-embeddings-v2-base-de",
          "jina-embeddings-v2-base-es",
          "jina-embeddings-v2-base-code" ->
          buildV2Request(texts);
      case "jina-embeddings-v3" -> buildV3Request(texts);
      case "jina-embeddings-v4" -> buildV4Request(texts);
      case "jina-code-embeddings-0.5b" -> buildCodeEmbeddings500MRequest(texts);
      case "jina-code-embeddings-1.5b" -> buildCodeEmbeddings1500MRequest(texts);
      // ColBERT models are refused before any call, because embed accepts only single-vector
      // output.
      case "jina-colbert-v1-en", "jina-colbert-v2" ->
          throw new IllegalArgumentException(
              "model " + modelName + " produces multi-vector embeddings and is not supported");
      default ->
          throw new IllegalArgumentException(
              "model "
                  + modelName
                  + " is not mapped by Exampleco's Jina request allowlist; add client-side mapping support before use");
    };
  }

  /**
   * v2 requests carry only model and input, with no task or dimensions, so a configured dimensions
   * value has no effect for these models.
   */
  private EmbeddingRequest buildV2Request(List<String> texts) {
    EmbeddingsV2Request request = new EmbeddingsV2Request();
    request.setModel(EmbeddingsV2Request.ModelEnum.fromValue(modelName));
    request.setInput(new Input4(toInput2Items(texts)));
    return new EmbeddingRequest(request);
  }

  private EmbeddingRequest buildV3Request(List<String> texts) {
    EmbeddingsV3Request request = new EmbeddingsV3Request();
    request.setModel(EmbeddingsV3Request.ModelEnum.fromValue(modelName));
    request.setInput(new Input4(toInput2Items(texts)));
    // v3 and v4 requests are always sent with task TEXT_MATCHING.
    request.setTask(EmbeddingsV3Request.TaskEnum.TEXT_MATCHING);
    if (dimensions != null) {
      request.setDimensions(dimensions);
    }
    return new EmbeddingRequest(request);
  }

  private EmbeddingRequest buildV4Request(List<String> texts) {
    EmbeddingsV4Request request = new EmbeddingsV4Request();
    request.setModel(EmbeddingsV4Request.ModelEnum.fromValue(modelName));
    // v4 wraps InputAnyOfInner items in Input6, unlike the other builders, which use
    // Input2AnyOfInner items.
    request.setInput(new Input6(toInputItems(texts)));
    request.setTask(EmbeddingsV4Request.TaskEnum.TEXT_MATCHING);
    if (dimensions != null) {
      request.setDimensions(dimensions);
    }
    return new EmbeddingRequest(request);
  }

  private EmbeddingRequest buildCodeEmbeddings500MRequest(List<String> texts) {
    CodeEmbeddings500MRequest request = new CodeEmbeddings500MRequest();
    request.setModel(CodeEmbeddings500MRequest.ModelEnum.fromValue(modelName));
    request.setInput(new Input2(toInput2Items(texts)));
    // Both code-model builders always send task QA_QUERY.
    request.setTask(CodeEmbeddings500MRequest.TaskEnum.QA_QUERY);
    if (dimensions != null) {
      request.setDimensions(dimensions);
    }
    return new EmbeddingRequest(request);
  }

  private EmbeddingRequest buildCodeEmbeddings1500MRequest(List<String> texts) {
    CodeEmbeddings1500MRequest request = new CodeEmbeddings1500MRequest();
    request.setModel(CodeEmbeddings1500MRequest.ModelEnum.fromValue(modelName));
    request.setInput(new Input2(toInput2Items(texts)));
    request.setTask(CodeEmbeddings1500MRequest.TaskEnum.QA_QUERY);
    if (dimensions != null) {
      request.setDimensions(dimensions);
    }
    return new EmbeddingRequest(request);
  }

  /**
   * Wraps each string as one input item and keeps input order, so outputs line up with texts by
   * index.
   */
  private static List<Input2AnyOfInner> toInput2Items(List<String> texts) {
    List<Input2AnyOfInner> items = new ArrayList<>(texts.size());
    for (String text : texts) {
      items.add(new Input2AnyOfInner(text));
    }
    return items;
  }

  private static List<InputAnyOfInner> toInputItems(List<String> texts) {
    List<InputAnyOfInner> items = new ArrayList<>(texts.size());
    for (String text : texts) {
      items.add(new InputAnyOfInner(text));
    }
    return items;
  }

  /**
   * Unwraps the Embedding union. Only the list-of-numbers form converts; a missing embedding or
   * any other form fails as INTERNAL.
   */
  private static Result2<DenseFloat32Vector> fromSingleEmbeddingData(SingleEmbeddingData output) {
    Embedding embedding = output.getEmbedding();
    if (embedding == null) {
      return Result2.failure(
          ServiceError.create(ErrorCode.INTERNAL, "Jina embedding payload missing embedding value"));
    }
    Object value = embedding.getActualInstance();
    if (value instanceof List<?> nums) {
      return fromNumbers(nums);
    }
    String detail = value == null ? "null" : value.getClass().getName();
    return Result2.failure(
        ServiceError.create(ErrorCode.INTERNAL, "Unexpected embedding payload type: " + detail));
  }

  // Fallback for embedding entries that were deserialized as plain maps.
  private static Result2<DenseFloat32Vector> fromMap(Map<?, ?> payload) {
    Object embedding = payload.get("embedding");
    if (embedding instanceof List<?> nums) {
      return fromNumbers(nums);
    }
    return Result2.failure(
        ServiceError.create(ErrorCode.INTERNAL, "Jina embedding payload missing 'embedding' array"));
  }

  /**
   * Converts each element with floatValue, so a BigDecimal 0.125 becomes 0.125f and out-of-range
   * values become infinity. A null or non-numeric element fails and reports its index.
   */
  private static Result2<DenseFloat32Vector> fromNumbers(List<?> nums) {
    float[] data = new float[nums.size()];
    for (int i = 0; i < nums.size(); i++) {
      Object raw = nums.get(i);
      if (raw instanceof BigDecimal decimal) {
        data[i] = decimal.floatValue();
      } else if (raw instanceof Number number) {
        data[i] = number.floatValue();
      } else {
        return Result2.failure(
            ServiceError.create(
                ErrorCode.INTERNAL,
                "Embedding element is not numeric (index " + i + "): " + raw));
      }
    }
    return Result2.success(new DenseFloat32Vector(data));
  }

  /** Maps an HTTP-level Jina API exception to a {@link ServiceError}. */
  ServiceError toStatus(ApiException ex) {
    // A non-positive code is treated as having no HTTP status, which later maps to UNAVAILABLE as
    // a transport error.
    Integer statusCode = ex.getCode() > 0 ? Integer.valueOf(ex.getCode()) : null;
    String responseBody = ex.getResponseBody();
    // The response body is preferred as detail, and the exception message is used when the body is
    // null or blank.
    if (responseBody == null || responseBody.isBlank()) {
      responseBody = ex.getMessage();
    }
    String detail = responseBody != null ? responseBody : "HTTP " + statusCode;

    if (statusCode == null) {
      return ServiceError.createWithCause(ErrorCode.UNAVAILABLE, "Transport error: " + detail, ex);
    }

    return switch (statusCode) {
      case 400, 415 ->
          ServiceError.createWithCause(ErrorCode.INVALID_ARGUMENT, "Invalid request parameters: " + detail, ex);
      case 401 -> ServiceError.createWithCause(ErrorCode.UNAUTHENTICATED, "Authentication failed: " + detail, ex);
      case 402 ->
          ServiceError.createWithCause(ErrorCode.RESOURCE_EXHAUSTED, "Payment required or quota exhausted: " + detail, ex);
      case 403 -> ServiceError.createWithCause(ErrorCode.PERMISSION_DENIED, "Permission denied: " + detail, ex);
      case 404 -> ServiceError.createWithCause(ErrorCode.NOT_FOUND, "Resource not found: " + detail, ex);
      case 405 -> ServiceError.createWithCause(ErrorCode.UNIMPLEMENTED, "Method not allowed: " + detail, ex);
      case 406, 412, 413, 416, 431 ->
          ServiceError.createWithCause(ErrorCode.INVALID_ARGUMENT, "Invalid request: " + detail, ex);
      case 408 -> ServiceError.createWithCause(ErrorCode.DEADLINE_EXCEEDED, "Request timed out: " + detail, ex);
      case 409 -> ServiceError.createWithCause(ErrorCode.ABORTED, "Request conflict: " + detail, ex);
      // 422 bodies are parsed for a validation message. For example, detail
      // [{"loc":["body","input"],"msg":"field required"}] yields Validation error at
      // ["body","input"]: field required.
      case 422 ->
          ServiceError.createWithCause(
              ErrorCode.INVALID_ARGUMENT, "Invalid request parameters: " + extractValidationMessage(responseBody, detail), ex);
      // The Retry-After value, when present, is appended so callers can see when to retry.
      case 429 ->
          ServiceError.createWithCause(
              ErrorCode.RESOURCE_EXHAUSTED, "Rate limit exceeded: " + withRetryAfter(ex, detail), ex);
      case 500 -> ServiceError.createWithCause(ErrorCode.INTERNAL, "Embedding provider error: " + detail, ex);
      case 501 -> ServiceError.createWithCause(ErrorCode.UNIMPLEMENTED, "Not implemented: " + detail, ex);
      case 502, 503 -> ServiceError.createWithCause(ErrorCode.UNAVAILABLE, "Service unavailable: " + detail, ex);
      case 504 -> ServiceError.createWithCause(ErrorCode.DEADLINE_EXCEEDED, "Gateway timeout: " + detail, ex);
      default -> {
        // For unlisted codes, other 4xx become INVALID_ARGUMENT, 5xx and above become UNAVAILABLE,
        // and anything below 400 (for example 302) becomes UNKNOWN.
        if (statusCode >= 400 && statusCode < 500) {
          yield ServiceError.createWithCause(
              ErrorCode.INVALID_ARGUMENT, "Unexpected client error " + statusCode + ": " + detail, ex);
        }
        if (statusCode >= 500) {
          yield ServiceError.createWithCause(ErrorCode.UNAVAILABLE, "Upstream error " + statusCode + ": " + detail, ex);
        }
        yield ServiceError.createWithCause(ErrorCode.UNKNOWN, "Unexpected status " + statusCode + ": " + detail, ex);
      }
    };
  }

  /**
   * Reads only the first element of the detail array. A parse error, a missing or empty array, or
   * an empty msg returns the caller's fallback.
   */
  private String extractValidationMessage(@Nullable String body, String fallback) {
    if (body == null || body.isBlank()) {
      return fallback;
    }
    try {
      JsonNode root = objectMapper.readTree(body);
      JsonNode detail = root.path("detail");
      if (!detail.isArray() || detail.size() <= 0) {
        return fallback;
      }
      JsonNode first = detail.get(0);
      // An array loc is rendered as compact JSON text and a scalar loc as its plain text.
      String loc = first.path("loc").isArray() ? first.path("loc").toString() : first.path("loc").asText("");
      String msg = first.path("msg").asText("");
      if (msg.isEmpty()) {
        return fallback;
      }
      return "Validation error"
          + (loc.isEmpty() ? "" : " at " + loc)
          + ": "
          + msg;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Scans headers case-insensitively because the key casing is unknown. The first non-blank first
   * value among matching entries is appended, for example "... (retry after 30)"; otherwise detail
   * is returned unchanged.
   */
  private String withRetryAfter(ApiException ex, String detail) {
    Map<String, java.util.List<String>> headers = ex.getResponseHeaders();
    if (headers == null || headers.isEmpty()) {
      return detail;
    }
    for (Map.Entry<String, java.util.List<String>> entry : headers.entrySet()) {
      if ("retry-after".equalsIgnoreCase(entry.getKey())) {
        java.util.List<String> values = entry.getValue();
        String first = values == null || values.isEmpty() ? "" : values.get(0);
        if (first != null && !first.isBlank()) {
          return detail + " (retry after " + first + ")";
        }
      }
    }
    return detail;
  }
}
