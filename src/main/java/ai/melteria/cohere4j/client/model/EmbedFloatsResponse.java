/*
 * Maps the flat embed answer, where embeddings is a plain array of vectors next to the id and the
 * embedded texts, and checks that shape in JSON form.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Embed answer with float embeddings only: one list of numbers per text ("embeddings_floats").
 */
public class EmbedFloatsResponse {
  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private String id;

  public static final String SERIALIZED_NAME_EMBEDDINGS = "embeddings";
  @SerializedName(SERIALIZED_NAME_EMBEDDINGS)
  private List<List<Double>> embeddings;

  public static final String SERIALIZED_NAME_TEXTS = "texts";
  @SerializedName(SERIALIZED_NAME_TEXTS)
  private List<String> texts;

 /**
  * Validates the JSON Element and throws an exception if issues found: "embeddings" must be an
  * array (the by-type answer holds an object there).
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to EmbedFloatsResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Null or non-object input fails with IllegalArgumentException.
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for EmbedFloatsResponse but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Only embeddings is checked, for being an array; id and texts may be missing.
      // {"embeddings":[[0.5]]} passes, {"embeddings":{"float":[[0.5]]}} fails.
      if (jsonObj.get("embeddings") == null || !jsonObj.get("embeddings").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `embeddings` to be an array in the JSON string but got `%s`", jsonElement.toString()));
      }
  }
}
