/*
 * Binds one entry of an embeddings answer: a position index, an optional object tag and a single
 * Embedding value. Callers read the vector through getEmbedding. validateJsonElement checks raw
 * JSON first: it must be an object holding index and embedding, and embedding must be either an
 * array or a primitive.
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

/**
 * One embedding of the answer: a single vector for the input at index.
 */
public class SingleEmbeddingData {
  public static final String SERIALIZED_NAME_OBJECT = "object";
  @SerializedName(SERIALIZED_NAME_OBJECT)
  private String object;

  public static final String SERIALIZED_NAME_INDEX = "index";
  @SerializedName(SERIALIZED_NAME_INDEX)
  private Integer index;

  public static final String SERIALIZED_NAME_EMBEDDING = "embedding";
  /**
   * The validation below accepts both an array and a primitive here, so the Embedding type must be
   * able to bind either shape.
   */
  @SerializedName(SERIALIZED_NAME_EMBEDDING)
  private Embedding embedding;

  public Embedding getEmbedding() {
    return embedding;
  }

  /**
   * Public and mutable. Every validation call iterates this set, so names added to it become
   * required.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("index");
    openapiRequiredFields.add("embedding");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to SingleEmbeddingData
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Rejects a null argument, arrays, primitives and JsonNull with IllegalArgumentException
      // rather than IOException.
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for SingleEmbeddingData but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      for (String requiredField : SingleEmbeddingData.openapiRequiredFields) {
        // Presence only: an absent key fails here, while "embedding": null passes as JsonNull and
        // is then caught by the shape check.
        if (jsonObj.get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
      // Any primitive passes, numbers and booleans as well as strings, so
      // {"index":0,"embedding":true} gets through. An object or JSON null is rejected, with its
      // JSON text, such as null, in the message.
      if (!jsonObj.get("embedding").isJsonArray() && !jsonObj.get("embedding").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `embedding` to be an array or a string in the JSON string but got `%s`", jsonObj.get("embedding").toString()));
      }
  }
}
