/*
 * Lists the input kinds an embed request accepts, each tied to a lowercase wire string. Its Gson
 * adapter writes and reads that string instead of the constant name.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Tells the model what the texts are for: documents to be searched, or search queries.
 */

@JsonAdapter(EmbedInputType.Adapter.class)
public enum EmbedInputType {
    
  SEARCH_DOCUMENT("search_document"),
    
  SEARCH_QUERY("search_query");

  private String value;

  EmbedInputType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Prints the wire string, e.g. SEARCH_DOCUMENT as "search_document".
    return String.valueOf(value);
  }

  public static EmbedInputType fromValue(String value) {
        for (EmbedInputType b : EmbedInputType.values()) {
          // Exact, case-sensitive match on the wire string: "search_query" gives SEARCH_QUERY,
          // while "SEARCH_QUERY" or an unknown string throws IllegalArgumentException.
          if (b.value.equals(value)) {
            return b;
          }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
      }

  public static class Adapter extends TypeAdapter<EmbedInputType> {
    @Override
    public void write(final JsonWriter jsonWriter, final EmbedInputType enumeration) throws IOException {
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public EmbedInputType read(final JsonReader jsonReader) throws IOException {
      String value = jsonReader.nextString();
      return EmbedInputType.fromValue(value);
    }
  }
}
