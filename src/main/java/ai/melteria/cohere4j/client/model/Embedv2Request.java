/*
 * Collects the v2 embed parameters through chained setters, each of which stores its argument and
 * returns this. A request is built as new Embedv2Request().texts(list).model(name) and then passed
 * to DefaultApi.embedv2. Gson writes each field under its SERIALIZED_NAME key, and enum fields go
 * through their own adapters to their wire strings.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Body of POST /v2/embed. Unset fields are left out, so the API applies its defaults.
 */
public class Embedv2Request {
  public static final String SERIALIZED_NAME_TEXTS = "texts";
  @SerializedName(SERIALIZED_NAME_TEXTS)
  private List<String> texts;

  public static final String SERIALIZED_NAME_MODEL = "model";
  @SerializedName(SERIALIZED_NAME_MODEL)
  private String model;

  public static final String SERIALIZED_NAME_INPUT_TYPE = "input_type";
  @SerializedName(SERIALIZED_NAME_INPUT_TYPE)
  private EmbedInputType inputType;

  public static final String SERIALIZED_NAME_OUTPUT_DIMENSION = "output_dimension";
  @SerializedName(SERIALIZED_NAME_OUTPUT_DIMENSION)
  private Integer outputDimension;

  public static final String SERIALIZED_NAME_MAX_TOKENS = "max_tokens";
  @SerializedName(SERIALIZED_NAME_MAX_TOKENS)
  private Integer maxTokens;

  public static final String SERIALIZED_NAME_EMBEDDING_TYPES = "embedding_types";
  @SerializedName(SERIALIZED_NAME_EMBEDDING_TYPES)
  private List<EmbeddingType> embeddingTypes;

  /**
   * How texts longer than the model's limit are shortened; END drops the end of the text.
   */
  @JsonAdapter(TruncateEnum.Adapter.class)
  public enum TruncateEnum {
    /**
     * Unlike the other enums here, the wire string is uppercase and is written as "END".
     */
    END("END");

    private String value;

    TruncateEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    public static TruncateEnum fromValue(String value) {
      for (TruncateEnum b : TruncateEnum.values()) {
        // Exact match only; "end" throws IllegalArgumentException.
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    public static class Adapter extends TypeAdapter<TruncateEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final TruncateEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public TruncateEnum read(final JsonReader jsonReader) throws IOException {
        String value = jsonReader.nextString();
        return TruncateEnum.fromValue(value);
      }
    }
  }

  public static final String SERIALIZED_NAME_TRUNCATE = "truncate";
  @SerializedName(SERIALIZED_NAME_TRUNCATE)
  private TruncateEnum truncate;

  /**
   * Passing null clears the field, so it is left out of the body.
   */
  public Embedv2Request texts(List<String> texts) {
    this.texts = texts;
    return this;
  }

  public Embedv2Request model(String model) {
    this.model = model;
    return this;
  }

  public Embedv2Request inputType(EmbedInputType inputType) {
    this.inputType = inputType;
    return this;
  }

  public Embedv2Request outputDimension(Integer outputDimension) {
    this.outputDimension = outputDimension;
    return this;
  }

  public Embedv2Request maxTokens(Integer maxTokens) {
    this.maxTokens = maxTokens;
    return this;
  }

  public Embedv2Request embeddingTypes(List<EmbeddingType> embeddingTypes) {
    this.embeddingTypes = embeddingTypes;
    return this;
  }

  public Embedv2Request truncate(TruncateEnum truncate) {
    this.truncate = truncate;
    return this;
  }
}
