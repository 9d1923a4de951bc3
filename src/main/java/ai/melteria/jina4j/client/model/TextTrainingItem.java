/*
 * Checks that a parsed JSON value can stand for a labelled training example: it must be a JSON
 * object holding both a "text" and a "label" member, otherwise validateJsonElement throws
 * IllegalArgumentException naming the first missing field it meets.
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

/**
 * A labelled text example for training a classifier.
 */
public class TextTrainingItem {
  public static final String SERIALIZED_NAME_TEXT = "text";
  @SerializedName(SERIALIZED_NAME_TEXT)
  private String text;

  public static final String SERIALIZED_NAME_LABEL = "label";
  @SerializedName(SERIALIZED_NAME_LABEL)
  private String label;

  /**
   * Both names are required; validation walks this set on each call, so its contents decide what a
   * valid item is.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("text");
    openapiRequiredFields.add("label");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to TextTrainingItem
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for TextTrainingItem but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // HashSet order is unspecified, so when both fields are missing, which one the message names
      // is not fixed.
      for (String requiredField : TextTrainingItem.openapiRequiredFields) {
        if (jsonObj.get(requiredField) == null) {
          // An explicit JSON null counts as present, since only an absent member makes get return
          // null.
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
  }
}
