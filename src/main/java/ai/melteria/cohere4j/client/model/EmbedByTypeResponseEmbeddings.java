/*
 * Receives the per-type lists under embeddings; only the float key is mapped, so Gson skips any
 * other type key while reading.
 */
package ai.melteria.cohere4j.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The embeddings of one answer, one list per requested type; a type that was not requested is
 * null.
 */
public class EmbedByTypeResponseEmbeddings {
  public static final String SERIALIZED_NAME_FLOAT = "float";
  @SerializedName(SERIALIZED_NAME_FLOAT)
  private List<List<Double>> _float;

  /**
   * One float embedding per text, in input order.
   *
   * @return _float
   */
  public List<List<Double>> getFloat() {
    return _float;
  }
}
