/*
 * Binds one entry of a multi-vector answer: a position index, an optional object tag and a list of
 * vectors, each a list of floats. validateJsonElement checks raw JSON before binding: it must be
 * an object with both keys from openapiRequiredFields, and embeddings must be a JSON array.
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * One embedding of the answer from a multi-vector model: several vectors for the input at index.
 */
public class MultiEmbeddingData {
  public static final String SERIALIZED_NAME_OBJECT = "object";
  @SerializedName(SERIALIZED_NAME_OBJECT)
  private String object;

  public static final String SERIALIZED_NAME_INDEX = "index";
  @SerializedName(SERIALIZED_NAME_INDEX)
  private Integer index;

  public static final String SERIALIZED_NAME_EMBEDDINGS = "embeddings";
  /**
   * The outer list has one entry per vector and the inner lists hold the float components.
   * Validation does not look at the inner shapes, so [[0.1,0.2],[]] passes.
   */
  @SerializedName(SERIALIZED_NAME_EMBEDDINGS)
  private List<List<Float>> embeddings;

  public static HashSet<String> openapiRequiredFields;

  static {
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("index");
    openapiRequiredFields.add("embeddings");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to MultiEmbeddingData
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // A null argument or any non-object fails with IllegalArgumentException, not the declared
      // IOException.
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for MultiEmbeddingData but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      for (String requiredField : MultiEmbeddingData.openapiRequiredFields) {
        // An explicit "embeddings": null yields JsonNull, passes this presence check and is then
        // rejected by the array test below. object is not required.
        if (jsonObj.get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
      // Only the outer array is tested. "embeddings": [1, 2] passes although its entries are not
      // lists, and index is never type-checked.
      if (!jsonObj.get("embeddings").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `embeddings` to be an array in the JSON string but got `%s`", jsonObj.get("embeddings").toString()));
      }
  }
}
