/*
 * Request body for dense embeddings, built by chaining the fluent setters; Gson writes each field
 * under its serialized name.
 */
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /embed. Unset fields are left out, so the server applies its defaults.
 */
public class EmbedRequest {
  public static final String SERIALIZED_NAME_DIMENSIONS = "dimensions";
  @SerializedName(SERIALIZED_NAME_DIMENSIONS)
  private Integer dimensions;

  public static final String SERIALIZED_NAME_INPUTS = "inputs";
  @SerializedName(SERIALIZED_NAME_INPUTS)
  private Input inputs;

  public static final String SERIALIZED_NAME_NORMALIZE = "normalize";
  @SerializedName(SERIALIZED_NAME_NORMALIZE)
  private Boolean normalize;

  public static final String SERIALIZED_NAME_TRUNCATE = "truncate";
  @SerializedName(SERIALIZED_NAME_TRUNCATE)
  private Boolean truncate;

  /**
   * Fluent setters return this so a whole request can be built in one expression; passing null
   * unsets the field again.
   */
  public EmbedRequest dimensions(Integer dimensions) {
    this.dimensions = dimensions;
    return this;
  }

  /**
   * Unlike the other setters this returns void, so inputs cannot be set inside a chain.
   */
  public void setInputs(Input inputs) {
    this.inputs = inputs;
  }

  public EmbedRequest normalize(Boolean normalize) {
    this.normalize = normalize;
    return this;
  }

  public EmbedRequest truncate(Boolean truncate) {
    this.truncate = truncate;
    return this;
  }
}
