/*
 * Holds one "image" string for Gson binding. The static validateJsonElement checks raw JSON before
 * binding: it must be an object that contains every key in openapiRequiredFields, which here is
 * only "image".
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

/**
 * An image input given as a document: a URL or base64 image.
 */
public class ImageDoc {
  public static final String SERIALIZED_NAME_IMAGE = "image";
  @SerializedName(SERIALIZED_NAME_IMAGE)
  private String image;

  public static HashSet<String> openapiRequiredFields;

  static {
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("image");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to ImageDoc
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // A null argument or any non-object fails with IllegalArgumentException rather than the
      // declared IOException.
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for ImageDoc but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      for (String requiredField : ImageDoc.openapiRequiredFields) {
        // Only presence is tested. {"image": 42} and {"image": null} both pass, because an
        // explicit null comes back as JsonNull and not as Java null, and extra keys are ignored.
        if (jsonObj.get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
  }
}
