/*
 * Holds a chat context document as a free-form map plus an optional id, with a static check of the
 * JSON shape it needs.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * A document given to chat as context: its fields as key/value pairs, with an optional id.
 */
public class Document {
  public static final String SERIALIZED_NAME_DATA = "data";
  @SerializedName(SERIALIZED_NAME_DATA)
  private Map<String, Object> data;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private String id;

 /**
  * Validates the JSON Element and throws an exception if issues found: it must be an object with
  * an object-valued "data".
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to Document
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Failures come as unchecked IllegalArgumentException, although IOException is declared; a
      // null element or a JSON array fails here.
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for Document but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Only data is checked, and it must be an object: {"data":{"title":"a"}} passes, {"id":"x"}
      // and {"data":"a"} fail, and id is never looked at.
      if (jsonObj.get("data") == null || !jsonObj.get("data").isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `data` is not found or not an object in the JSON string: %s", jsonElement.toString()));
      }
  }
}
