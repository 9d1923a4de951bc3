/*
 * One reranking result read from JSON: the index of a text in the request and the score of that
 * text.
 */
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the /rerank answer: the position of a text in the request and its score.
 */
public class Rank {
  public static final String SERIALIZED_NAME_INDEX = "index";
  @SerializedName(SERIALIZED_NAME_INDEX)
  private Integer index;

  public static final String SERIALIZED_NAME_SCORE = "score";
  @SerializedName(SERIALIZED_NAME_SCORE)
  private Float score;

  /**
   * The fields are boxed, so both getters return null when the answer leaves a field out.
   */
  public Integer getIndex() {
    return index;
  }

  public Float getScore() {
    return score;
  }
}
