/*
 * Holds statistics about a fine-tuning dataset: six counts and byte sizes held as BigDecimal, plus
 * three nested metric objects, all of which may be null. Gson maps each field to the snake_case
 * JSON key in its SERIALIZED_NAME constant. The nested CustomTypeAdapterFactory wraps Gson's next
 * adapter for the class. On read it validates the nested objects, builds the instance, then copies
 * every key missing from openapiFields into the additionalProperties map. On write it drops the
 * map's own entry and merges the map back in as top-level keys; fromJson and toJson run through
 * the shared Gson from JSON.getGson().
 */
package ai.melteria.cohere4j.client.model;

import ai.melteria.cohere4j.client.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class FinetuneDatasetMetrics {
  /**
   * Each SERIALIZED_NAME value must match its entry in openapiFields; if the two differed, reading
   * would fill the field and also copy the same key into additionalProperties.
   */
  public static final String SERIALIZED_NAME_TRAINABLE_TOKEN_COUNT = "trainable_token_count";
  /**
   * A JSON value such as 1200 or 1.2E3 is read into a BigDecimal, so counts are not limited to the
   * int or long range; the field stays null when the key is absent or holds JSON null.
   */
  @SerializedName(SERIALIZED_NAME_TRAINABLE_TOKEN_COUNT)
  @Nullable
  private BigDecimal trainableTokenCount;

  public static final String SERIALIZED_NAME_TOTAL_EXAMPLES = "total_examples";
  @SerializedName(SERIALIZED_NAME_TOTAL_EXAMPLES)
  @Nullable
  private BigDecimal totalExamples;

  public static final String SERIALIZED_NAME_TRAIN_EXAMPLES = "train_examples";
  @SerializedName(SERIALIZED_NAME_TRAIN_EXAMPLES)
  @Nullable
  private BigDecimal trainExamples;

  public static final String SERIALIZED_NAME_TRAIN_SIZE_BYTES = "train_size_bytes";
  @SerializedName(SERIALIZED_NAME_TRAIN_SIZE_BYTES)
  @Nullable
  private BigDecimal trainSizeBytes;

  public static final String SERIALIZED_NAME_EVAL_EXAMPLES = "eval_examples";
  @SerializedName(SERIALIZED_NAME_EVAL_EXAMPLES)
  @Nullable
  private BigDecimal evalExamples;

  public static final String SERIALIZED_NAME_EVAL_SIZE_BYTES = "eval_size_bytes";
  @SerializedName(SERIALIZED_NAME_EVAL_SIZE_BYTES)
  @Nullable
  private BigDecimal evalSizeBytes;

  /**
   * The three nested metric fields are the only parts of the JSON that validateJsonElement checks,
   * each through its own type's validateJsonElement.
   */
  public static final String SERIALIZED_NAME_RERANKER_DATA_METRICS = "reranker_data_metrics";
  @SerializedName(SERIALIZED_NAME_RERANKER_DATA_METRICS)
  @Nullable
  private RerankerDataMetrics rerankerDataMetrics;

  public static final String SERIALIZED_NAME_CHAT_DATA_METRICS = "chat_data_metrics";
  @SerializedName(SERIALIZED_NAME_CHAT_DATA_METRICS)
  @Nullable
  private ChatDataMetrics chatDataMetrics;

  public static final String SERIALIZED_NAME_CLASSIFY_DATA_METRICS = "classify_data_metrics";
  @SerializedName(SERIALIZED_NAME_CLASSIFY_DATA_METRICS)
  @Nullable
  private ClassifyDataMetrics classifyDataMetrics;

  /**
  * A container for additional, undeclared properties.
  */
  private Map<String, Object> additionalProperties;

  /**
   * Fluent setter that returns this so calls can be chained, e.g. new
   * FinetuneDatasetMetrics().totalExamples(BigDecimal.TEN).trainExamples(BigDecimal.valueOf(8));
   * it does no range check, so negative or fractional values are kept as given.
   */
  public FinetuneDatasetMetrics trainableTokenCount(@Nullable BigDecimal trainableTokenCount) {
    
    this.trainableTokenCount = trainableTokenCount;
    return this;
  }

   /**
   * The number of tokens of valid examples that can be used for training.
   * @return trainableTokenCount
  **/
  @Nullable
  public BigDecimal getTrainableTokenCount() {
    return trainableTokenCount;
  }


  /**
   * Same assignment as the fluent form but without chaining; passing null clears the value, and
   * Gson's reflective adapter then leaves the key out of the output.
   */
  public void setTrainableTokenCount(@Nullable BigDecimal trainableTokenCount) {
    this.trainableTokenCount = trainableTokenCount;
  }


  public FinetuneDatasetMetrics totalExamples(@Nullable BigDecimal totalExamples) {
    
    this.totalExamples = totalExamples;
    return this;
  }

   /**
   * The overall number of examples.
   * @return totalExamples
  **/
  @Nullable
  public BigDecimal getTotalExamples() {
    return totalExamples;
  }


  public void setTotalExamples(@Nullable BigDecimal totalExamples) {
    this.totalExamples = totalExamples;
  }


  public FinetuneDatasetMetrics trainExamples(@Nullable BigDecimal trainExamples) {
    
    this.trainExamples = trainExamples;
    return this;
  }

   /**
   * The number of training examples.
   * @return trainExamples
  **/
  @Nullable
  public BigDecimal getTrainExamples() {
    return trainExamples;
  }


  public void setTrainExamples(@Nullable BigDecimal trainExamples) {
    this.trainExamples = trainExamples;
  }


  public FinetuneDatasetMetrics trainSizeBytes(@Nullable BigDecimal trainSizeBytes) {
    
    this.trainSizeBytes = trainSizeBytes;
    return this;
  }

   /**
   * The size in bytes of all training examples.
   * @return trainSizeBytes
  **/
  @Nullable
  public BigDecimal getTrainSizeBytes() {
    return trainSizeBytes;
  }


  public void setTrainSizeBytes(@Nullable BigDecimal trainSizeBytes) {
    this.trainSizeBytes = trainSizeBytes;
  }


  public FinetuneDatasetMetrics evalExamples(@Nullable BigDecimal evalExamples) {
    
    this.evalExamples = evalExamples;
    return this;
  }

   /**
   * Number of evaluation examples.
   * @return evalExamples
  **/
  @Nullable
  public BigDecimal getEvalExamples() {
    return evalExamples;
  }


  public void setEvalExamples(@Nullable BigDecimal evalExamples) {
    this.evalExamples = evalExamples;
  }


  public FinetuneDatasetMetrics evalSizeBytes(@Nullable BigDecimal evalSizeBytes) {
    
    this.evalSizeBytes = evalSizeBytes;
    return this;
  }

   /**
   * The size in bytes of all eval examples.
   * @return evalSizeBytes
  **/
  @Nullable
  public BigDecimal getEvalSizeBytes() {
    return evalSizeBytes;
  }


  public void setEvalSizeBytes(@Nullable BigDecimal evalSizeBytes) {
    this.evalSizeBytes = evalSizeBytes;
  }


  /**
   * Stores the reference as given, so later changes to the passed object show through this one and
   * through equals and hashCode.
   */
  public FinetuneDatasetMetrics rerankerDataMetrics(@Nullable RerankerDataMetrics rerankerDataMetrics) {
    
    this.rerankerDataMetrics = rerankerDataMetrics;
    return this;
  }

  @Nullable
  public RerankerDataMetrics getRerankerDataMetrics() {
    return rerankerDataMetrics;
  }


  public void setRerankerDataMetrics(@Nullable RerankerDataMetrics rerankerDataMetrics) {
    this.rerankerDataMetrics = rerankerDataMetrics;
  }


  public FinetuneDatasetMetrics chatDataMetrics(@Nullable ChatDataMetrics chatDataMetrics) {
    
    this.chatDataMetrics = chatDataMetrics;
    return this;
  }

  @Nullable
  public ChatDataMetrics getChatDataMetrics() {
    return chatDataMetrics;
  }


  public void setChatDataMetrics(@Nullable ChatDataMetrics chatDataMetrics) {
    this.chatDataMetrics = chatDataMetrics;
  }


  public FinetuneDatasetMetrics classifyDataMetrics(@Nullable ClassifyDataMetrics classifyDataMetrics) {
    
    this.classifyDataMetrics = classifyDataMetrics;
    return this;
  }

  @Nullable
  public ClassifyDataMetrics getClassifyDataMetrics() {
    return classifyDataMetrics;
  }


  public void setClassifyDataMetrics(@Nullable ClassifyDataMetrics classifyDataMetrics) {
    this.classifyDataMetrics = classifyDataMetrics;
  }


  /**
  * Set the additional (undeclared) property with the specified name and value.
  * If the property does not already exist, create it otherwise replace it.
  *
  * @param key name of the property
  * @param value value of the property
  * @return the FinetuneDatasetMetrics instance itself
  */
  public FinetuneDatasetMetrics putAdditionalProperty(String key, Object value) {
    // The map is created lazily on the first put, so an instance with no extra keys keeps it null
    // rather than empty.
    if (this.additionalProperties == null) {
        this.additionalProperties = new HashMap<String, Object>();
    }
    // A repeated key replaces the earlier value, and HashMap also accepts a null key or value.
    this.additionalProperties.put(key, value);
    return this;
  }
 
  /**
  * Return the additional (undeclared) property.
  *
  * @return a map of objects
  */
  public Map<String, Object> getAdditionalProperties() {
    // Returns the live map itself, or null if nothing was ever put, so a caller's changes alter
    // this instance and what write later emits.
    return additionalProperties;
  }

  /**
  * Return the additional (undeclared) property with the specified name.
  *
  * @param key name of the property
  * @return an object
  */
  public Object getAdditionalProperty(String key) {
    // Without this check a lookup before any put would dereference the still-null map.
    if (this.additionalProperties == null) {
        return null;
    }
    return this.additionalProperties.get(key);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact class comparison means an instance of a subclass is never equal to a plain
    // instance, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FinetuneDatasetMetrics finetuneDatasetMetrics = (FinetuneDatasetMetrics) o;
    // BigDecimal.equals also compares scale, so 2.0 and 2.00 make two instances unequal; a null
    // map and an empty map are also unequal here.
    return Objects.equals(this.trainableTokenCount, finetuneDatasetMetrics.trainableTokenCount) &&
        Objects.equals(this.totalExamples, finetuneDatasetMetrics.totalExamples) &&
        Objects.equals(this.trainExamples, finetuneDatasetMetrics.trainExamples) &&
        Objects.equals(this.trainSizeBytes, finetuneDatasetMetrics.trainSizeBytes) &&
        Objects.equals(this.evalExamples, finetuneDatasetMetrics.evalExamples) &&
        Objects.equals(this.evalSizeBytes, finetuneDatasetMetrics.evalSizeBytes) &&
        Objects.equals(this.rerankerDataMetrics, finetuneDatasetMetrics.rerankerDataMetrics) &&
        Objects.equals(this.chatDataMetrics, finetuneDatasetMetrics.chatDataMetrics) &&
        Objects.equals(this.classifyDataMetrics, finetuneDatasetMetrics.classifyDataMetrics)&&
        Objects.equals(this.additionalProperties, finetuneDatasetMetrics.additionalProperties);
  }

  @Override
  public int hashCode() {
    // Hashes the same ten values that equals compares, which keeps equal instances on equal hash
    // codes.
    return Objects.hash(trainableTokenCount, totalExamples, trainExamples, trainSizeBytes, evalExamples, evalSizeBytes, rerankerDataMetrics, chatDataMetrics, classifyDataMetrics, additionalProperties);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FinetuneDatasetMetrics {\n");
    sb.append("    trainableTokenCount: ").append(toIndentedString(trainableTokenCount)).append("\n");
    sb.append("    totalExamples: ").append(toIndentedString(totalExamples)).append("\n");
    sb.append("    trainExamples: ").append(toIndentedString(trainExamples)).append("\n");
    sb.append("    trainSizeBytes: ").append(toIndentedString(trainSizeBytes)).append("\n");
    sb.append("    evalExamples: ").append(toIndentedString(evalExamples)).append("\n");
    sb.append("    evalSizeBytes: ").append(toIndentedString(evalSizeBytes)).append("\n");
    sb.append("    rerankerDataMetrics: ").append(toIndentedString(rerankerDataMetrics)).append("\n");
    sb.append("    chatDataMetrics: ").append(toIndentedString(chatDataMetrics)).append("\n");
    sb.append("    classifyDataMetrics: ").append(toIndentedString(classifyDataMetrics)).append("\n");
    sb.append("    additionalProperties: ").append(toIndentedString(additionalProperties)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents the continuation lines of a nested value's multi-line text, e.g. "class X {\n  a\n}"
    // becomes "class X {\n      a\n    }", so nested blocks line up under their label.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Read by the adapter to decide which incoming keys are declared fields and which go to
   * additionalProperties; since the set is public and mutable, adding a key here changes that
   * split.
   */
  public static HashSet<String> openapiFields;
  /**
   * Left empty, so the required-field check in validateJsonElement has nothing to enforce.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // These strings must stay in step with the SERIALIZED_NAME constants above.
    openapiFields.add("trainable_token_count");
    openapiFields.add("total_examples");
    openapiFields.add("train_examples");
    openapiFields.add("train_size_bytes");
    openapiFields.add("eval_examples");
    openapiFields.add("eval_size_bytes");
    openapiFields.add("reranker_data_metrics");
    openapiFields.add("chat_data_metrics");
    openapiFields.add("classify_data_metrics");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to FinetuneDatasetMetrics
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        // With openapiRequiredFields empty this condition is false, so no exception is raised in
        // this branch.
        if (!FinetuneDatasetMetrics.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in FinetuneDatasetMetrics is not found in the empty JSON string", FinetuneDatasetMetrics.openapiRequiredFields.toString()));
        }
      }

      // Gson's getAsJsonObject throws IllegalStateException when the element is not an object,
      // e.g. a JSON array, so that is how a non-object is rejected; the six numeric fields and any
      // unknown keys get no check here.
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // validate the optional field `reranker_data_metrics`
      if (jsonObj.get("reranker_data_metrics") != null && !jsonObj.get("reranker_data_metrics").isJsonNull()) {
        RerankerDataMetrics.validateJsonElement(jsonObj.get("reranker_data_metrics"));
      }
      // validate the optional field `chat_data_metrics`
      if (jsonObj.get("chat_data_metrics") != null && !jsonObj.get("chat_data_metrics").isJsonNull()) {
        ChatDataMetrics.validateJsonElement(jsonObj.get("chat_data_metrics"));
      }
      // validate the optional field `classify_data_metrics`
      if (jsonObj.get("classify_data_metrics") != null && !jsonObj.get("classify_data_metrics").isJsonNull()) {
        ClassifyDataMetrics.validateJsonElement(jsonObj.get("classify_data_metrics"));
      }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson to ask the next factory, so this adapter is used only for this
       // class and its subclasses.
       if (!FinetuneDatasetMetrics.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'FinetuneDatasetMetrics' and its subtypes
       }
       // The tree adapter lets both directions work on a whole JsonObject, which is needed to
       // remove, add and scan keys before or after the reflective step.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter for the class, so
       // calling it from inside this adapter does not come back here and recurse without end.
       final TypeAdapter<FinetuneDatasetMetrics> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(FinetuneDatasetMetrics.class));

       // nullSafe() writes a null value as JSON null and reads JSON null as null without calling
       // write or read, so validateJsonElement is not reached with a null element on this path.
       return (TypeAdapter<T>) new TypeAdapter<FinetuneDatasetMetrics>() {
           @Override
           public void write(JsonWriter out, FinetuneDatasetMetrics value) throws IOException {
             // The reflective tree holds the map under its Java field name when the map is
             // non-null, which is why that key is removed before the entries are merged.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             obj.remove("additionalProperties");
             // serialize additional properties
             if (value.getAdditionalProperties() != null) {
               // Each entry becomes a top-level key; because JsonObject replaces existing members,
               // an extra entry named "total_examples" overwrites the declared field's value in
               // the output.
               for (Map.Entry<String, Object> entry : value.getAdditionalProperties().entrySet()) {
                 if (entry.getValue() instanceof String)
                   obj.addProperty(entry.getKey(), (String) entry.getValue());
                 else if (entry.getValue() instanceof Number)
                   obj.addProperty(entry.getKey(), (Number) entry.getValue());
                 else if (entry.getValue() instanceof Boolean)
                   obj.addProperty(entry.getKey(), (Boolean) entry.getValue());
                 else if (entry.getValue() instanceof Character)
                   obj.addProperty(entry.getKey(), (Character) entry.getValue());
                 else {
                   // Values other than String, Number, Boolean and Character go through Gson. An
                   // array is added as an array, a null as a JSON null, and anything else is added
                   // as an object.
                   JsonElement jsonElement = gson.toJsonTree(entry.getValue());
                   // Gson's tree for the value decides the shape: a List gives an array, a null
                   // gives JsonNull, and a Map or bean gives an object.
                   if (jsonElement.isJsonArray()) {
                     obj.add(entry.getKey(), jsonElement.getAsJsonArray());
                   } else if (jsonElement.isJsonNull()) {
                     obj.add(entry.getKey(), jsonElement);
                   } else {
                     obj.add(entry.getKey(), jsonElement.getAsJsonObject());
                   }
                 }
               }
             }
             // Writes the merged tree in one step, so declared fields and extra keys come out as a
             // single JSON object.
             elementAdapter.write(out, obj);
           }

           @Override
           public FinetuneDatasetMetrics read(JsonReader in) throws IOException {
             // The full value is read into a tree first, because it must be validated and scanned
             // for unknown keys before and after the reflective adapter builds the instance.
             JsonElement jsonElement = elementAdapter.read(in);
             // Validation runs before construction, so a malformed nested object stops the read
             // before any instance is made.
             validateJsonElement(jsonElement);
             JsonObject jsonObj = jsonElement.getAsJsonObject();
             // Gson's reflective adapter ignores keys that match no field, so unknown keys are not
             // lost here only because the loop below copies them.
             FinetuneDatasetMetrics instance = thisAdapter.fromJsonTree(jsonObj);
             // store additional fields in the deserialized instance
             for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
               // Example: {"total_examples":5,"foo":"x"} sets totalExamples to 5 and stores "foo"
               // -> "x" as an additional property.
               if (!FinetuneDatasetMetrics.openapiFields.contains(entry.getKey())) {
                 // Strings, numbers and booleans are stored as plain Java values, so a round trip
                 // through write emits them again with addProperty.
                 if (entry.getValue().isJsonPrimitive()) { // primitive type
                   if (entry.getValue().getAsJsonPrimitive().isString())
                     instance.putAdditionalProperty(entry.getKey(), entry.getValue().getAsString());
                   else if (entry.getValue().getAsJsonPrimitive().isNumber())
                     instance.putAdditionalProperty(entry.getKey(), entry.getValue().getAsNumber());
                   else if (entry.getValue().getAsJsonPrimitive().isBoolean())
                     instance.putAdditionalProperty(entry.getKey(), entry.getValue().getAsBoolean());
                   else
                     throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` has unknown primitive type. Value: %s", entry.getKey(), entry.getValue().toString()));
                 } else if (entry.getValue().isJsonArray()) {
                     // An array is converted with the passed Gson's default mapping into a List,
                     // and its elements keep whatever types that mapping yields.
                     instance.putAdditionalProperty(entry.getKey(), gson.fromJson(entry.getValue(), List.class));
                 } else { // JSON object
                     // Anything that is neither a primitive nor an array is converted as a HashMap
                     // through the same Gson.
                     instance.putAdditionalProperty(entry.getKey(), gson.fromJson(entry.getValue(), HashMap.class));
                 }
               }
             }
             // The returned instance holds the declared fields from the reflective step and the
             // extra keys from the loop.
             return instance;
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of FinetuneDatasetMetrics given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of FinetuneDatasetMetrics
  * @throws IOException if the JSON string is invalid with respect to FinetuneDatasetMetrics
  */
  public static FinetuneDatasetMetrics fromJson(String jsonString) throws IOException {
    // Goes through the shared Gson, so the result depends on the adapters that instance has
    // registered for this class.
    return JSON.getGson().fromJson(jsonString, FinetuneDatasetMetrics.class);
  }

 /**
  * Convert an instance of FinetuneDatasetMetrics to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes with the same shared Gson as fromJson, so the two stay symmetric when that Gson
    // uses the factory above.
    return JSON.getGson().toJson(this);
  }
}
