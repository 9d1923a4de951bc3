/*
 * Maps one predicted label and its score, and checks in JSON form that both names are present.
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

/**
 * One predicted label with its score.
 */
public class ClassificationPredictionLabel {
  public static final String SERIALIZED_NAME_LABEL = "label";
  @SerializedName(SERIALIZED_NAME_LABEL)
  private String label;

  public static final String SERIALIZED_NAME_SCORE = "score";
  @SerializedName(SERIALIZED_NAME_SCORE)
  private Double score;

  /**
   * Public and shared; the validator treats every name in it as required.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("score");
    openapiRequiredFields.add("label");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to ClassificationPredictionLabel
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for ClassificationPredictionLabel but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // HashSet order is unspecified, so when both fields are missing the message may name either
      // one; only the first one found is reported per call.
      for (String requiredField : ClassificationPredictionLabel.openapiRequiredFields) {
        if (jsonObj.get(requiredField) == null) {
          // Checks presence only: {"label":"spam","score":"high"} passes although score is not a
          // number. A null or non-object element fails earlier with IllegalArgumentException.
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
  }
}
