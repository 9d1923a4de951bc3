/*
 * Builds the JSON body of a jina-code-embeddings-0.5b embedding request. The model, an Input2
 * input, an optional task and an optional dimension count are set one by one. Each enum carries a
 * Gson adapter that writes its wire string and parses through an exact lookup, so unknown strings
 * throw. The static validator takes a JSON tree and requires an object with model and input keys.
 * It then confirms that the model names this model, and nothing else is inspected.
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

/**
 * Embedding request for jina-code-embeddings-0.5b.
 */
public class CodeEmbeddings500MRequest {
  /**
   * The name of the model to use.
   */
  @JsonAdapter(ModelEnum.Adapter.class)
  public enum ModelEnum {
      JINA_CODE_EMBEDDINGS_0_5B("jina-code-embeddings-0.5b");

    private String value;

    ModelEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Matching is exact; an unknown value throws IllegalArgumentException.
     */
    public static ModelEnum fromValue(String value) {
      // Exact, case-sensitive match over the single constant. "jina-code-embeddings-0.5b"
      // succeeds, while "jina-code-embeddings-1.5b" or null throws.
      for (ModelEnum b : ModelEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    /**
     * Serialises the constant as its wire string and deserialises via fromValue, so a model name
     * from another request type fails instead of mapping.
     */
    public static class Adapter extends TypeAdapter<ModelEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final ModelEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public ModelEnum read(final JsonReader jsonReader) throws IOException {
        String value = jsonReader.nextString();
        return ModelEnum.fromValue(value);
      }
    }

    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      ModelEnum.fromValue(value);
    }
  }

  public static final String SERIALIZED_NAME_MODEL = "model";
  @SerializedName(SERIALIZED_NAME_MODEL)
  private ModelEnum model;

  public static final String SERIALIZED_NAME_INPUT = "input";
  @SerializedName(SERIALIZED_NAME_INPUT)
  private Input2 input;

  /**
   * The downstream task the embeddings are made for.
   */
  @JsonAdapter(TaskEnum.Adapter.class)
  public enum TaskEnum {
      /**
       * Sole accepted task value; every other task string is rejected by fromValue and by the
       * adapter.
       */
      QA_QUERY("qa.query");

    private String value;

    TaskEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Matching is exact; an unknown value throws IllegalArgumentException.
     */
    public static TaskEnum fromValue(String value) {
      // "qa.query" maps to QA_QUERY; a different case, an unknown task or null ends in
      // IllegalArgumentException.
      for (TaskEnum b : TaskEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    public static class Adapter extends TypeAdapter<TaskEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final TaskEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public TaskEnum read(final JsonReader jsonReader) throws IOException {
        String value = jsonReader.nextString();
        return TaskEnum.fromValue(value);
      }
    }

    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      TaskEnum.fromValue(value);
    }
  }

  public static final String SERIALIZED_NAME_TASK = "task";
  @SerializedName(SERIALIZED_NAME_TASK)
  private TaskEnum task;

  public static final String SERIALIZED_NAME_DIMENSIONS = "dimensions";
  /**
   * Kept as Integer so that an unset count stays null. The setter takes any number, zero and
   * negatives included, without a check.
   */
  @SerializedName(SERIALIZED_NAME_DIMENSIONS)
  private Integer dimensions;

  /**
   * Plain stores with no checks; none of these setters rejects null or out-of-range values.
   */
  public void setModel(ModelEnum model) {
    this.model = model;
  }

  public void setInput(Input2 input) {
    this.input = input;
  }

  public void setTask(TaskEnum task) {
    this.task = task;
  }

  public void setDimensions(Integer dimensions) {
    this.dimensions = dimensions;
  }

  /**
   * Keys the validator demands; task and dimensions are deliberately absent. Because the set is
   * public, editing it alters validation for every later call. HashSet order decides which missing
   * key is named.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("model");
    openapiRequiredFields.add("input");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found: the required fields must
  * be present and the model must be one of this request's models.
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to CodeEmbeddings500MRequest
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null || !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for CodeEmbeddings500MRequest but got `%s`", jsonElement));
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      for (String requiredField : CodeEmbeddings500MRequest.openapiRequiredFields) {
        if (jsonObj.get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
      // The model key is guaranteed present here. Only its value is checked against the enum;
      // input, task and dimensions are left as they are.
      ModelEnum.validateJsonElement(jsonObj.get("model"));
  }
}
