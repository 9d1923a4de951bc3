/*
 * Maps the fixed set of dataset type strings used in JSON to enum constants and back. Gson picks
 * up the nested Adapter through the JsonAdapter annotation. Writing emits a constant's string.
 * Reading passes the string to fromValue, which scans every constant and throws
 * IllegalArgumentException for an unknown value. validateJsonElement uses the same lookup to
 * reject strings that are not known dataset types.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The dataset type.
 */

@JsonAdapter(DatasetType.Adapter.class)
public enum DatasetType {
    
  EMBED_INPUT("embed-input"),
    
  EMBED_RESULT("embed-result"),
    
  CLUSTER_RESULT("cluster-result"),
    
  CLUSTER_OUTLIERS("cluster-outliers"),
    
  RERANKER_FINETUNE_INPUT("reranker-finetune-input"),
    
  SINGLE_LABEL_CLASSIFICATION_FINETUNE_INPUT("single-label-classification-finetune-input"),
    
  CHAT_FINETUNE_INPUT("chat-finetune-input"),
    
  MULTI_LABEL_CLASSIFICATION_FINETUNE_INPUT("multi-label-classification-finetune-input");

  /**
   * The exact string used on the wire, for example "embed-input" for EMBED_INPUT.
   */
  private String value;

  DatasetType(String value) {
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
   * Linear, case-sensitive scan, so "Embed-Input" or null finds no match and throws.
   */
  public static DatasetType fromValue(String value) {
        for (DatasetType b : DatasetType.values()) {
          if (b.value.equals(value)) {
            return b;
          }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
      }

  public static class Adapter extends TypeAdapter<DatasetType> {
    @Override
    public void write(final JsonWriter jsonWriter, final DatasetType enumeration) throws IOException {
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public DatasetType read(final JsonReader jsonReader) throws IOException {
      String value = jsonReader.nextString();
      return DatasetType.fromValue(value);
    }
  }

  /**
   * Validates that the given JSON element holds a known DatasetType value
   *
   * @param jsonElement The JSON element to validate
   * @throws IOException if the JSON Element is not a valid DatasetType
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException{
    // An unknown string surfaces as IllegalArgumentException from fromValue rather than
    // IOException.
    String result = jsonElement.getAsString();
    DatasetType.fromValue(result);

  }

}
