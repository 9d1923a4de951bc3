/*
 * Maps the v2 embed answer, whose embeddings are grouped under one key per embedding type, and
 * offers a static check of that JSON shape.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Locale;

/**
 * Answer of POST /v2/embed: the embeddings, grouped by embedding type.
 */
public class EmbedByTypeResponse {
  public static final String SERIALIZED_NAME_EMBEDDINGS = "embeddings";
  @SerializedName(SERIALIZED_NAME_EMBEDDINGS)
  private EmbedByTypeResponseEmbeddings embeddings;

  /**
   * Returns the deserialized embeddings, or null when the answer had no embeddings field.
   */
  public EmbedByTypeResponseEmbeddings getEmbeddings() {
    return embeddings;
  }

 /**
  * Validates the JSON Element and throws an exception if issues found: "embeddings" must be an
  * object keyed by embedding type.
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to EmbedByTypeResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // A null element or a non-object fails with IllegalArgumentException, not the declared
      // IOException.
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for EmbedByTypeResponse but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // The object check tells this answer from the flat one: {"embeddings":{"float":[[0.1,0.2]]}}
      // passes, while {"embeddings":[[0.1,0.2]]}, which EmbedFloatsResponse accepts, fails here.
      if (jsonObj.get("embeddings") == null || !jsonObj.get("embeddings").isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `embeddings` to be an object in the JSON string but got `%s`", jsonElement.toString()));
      }
  }
}
