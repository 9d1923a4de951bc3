/*
 * Request body for sparse embeddings: the inputs, set through setInputs, and an optional truncate
 * flag, set through the chaining setter.
 */
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /embed_sparse.
 */
public class EmbedSparseRequest {
  public static final String SERIALIZED_NAME_INPUTS = "inputs";
  @SerializedName(SERIALIZED_NAME_INPUTS)
  private Input inputs;

  public static final String SERIALIZED_NAME_TRUNCATE = "truncate";
  @SerializedName(SERIALIZED_NAME_TRUNCATE)
  private Boolean truncate;

  public void setInputs(Input inputs) {
    this.inputs = inputs;
  }

  /**
   * Returns this for chaining; null unsets the flag.
   */
  public EmbedSparseRequest truncate(Boolean truncate) {
    this.truncate = truncate;
    return this;
  }
}
