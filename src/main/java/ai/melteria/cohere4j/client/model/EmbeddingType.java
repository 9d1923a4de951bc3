/*
 * Names the embedding number formats a request may ask for. FLOAT is the only one, matching the
 * float key read back in EmbedByTypeResponseEmbeddings. The Gson adapter writes and reads the wire
 * string, not the constant name.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The number format of the embeddings returned.
 */

@JsonAdapter(EmbeddingType.Adapter.class)
public enum EmbeddingType {
    
  FLOAT("float");

  private String value;

  EmbeddingType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  public static EmbeddingType fromValue(String value) {
        for (EmbeddingType b : EmbeddingType.values()) {
          // Case-sensitive: only "float" maps to FLOAT; any other string, including "FLOAT",
          // throws IllegalArgumentException.
          if (b.value.equals(value)) {
            return b;
          }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
      }

  public static class Adapter extends TypeAdapter<EmbeddingType> {
    @Override
    public void write(final JsonWriter jsonWriter, final EmbeddingType enumeration) throws IOException {
      // Emits the string value, so a list [FLOAT] becomes ["float"] in the request.
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public EmbeddingType read(final JsonReader jsonReader) throws IOException {
      String value = jsonReader.nextString();
      return EmbeddingType.fromValue(value);
    }
  }
}
