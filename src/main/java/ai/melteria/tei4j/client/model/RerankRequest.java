/*
 * Request body for reranking, built by chaining the three fluent setters.
 */
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of POST /rerank: one query and the texts to score against it.
 */
public class RerankRequest {
  public static final String SERIALIZED_NAME_QUERY = "query";
  @SerializedName(SERIALIZED_NAME_QUERY)
  private String query;

  public static final String SERIALIZED_NAME_RETURN_TEXT = "return_text";
  @SerializedName(SERIALIZED_NAME_RETURN_TEXT)
  private Boolean returnText;

  public static final String SERIALIZED_NAME_TEXTS = "texts";
  @SerializedName(SERIALIZED_NAME_TEXTS)
  private List<String> texts;

  public RerankRequest query(String query) {
    this.query = query;
    return this;
  }

  public RerankRequest returnText(Boolean returnText) {
    this.returnText = returnText;
    return this;
  }

  /**
   * Keeps the caller's list itself, not a copy, so changes made to that list before sending show
   * up in the request; the indices in the Rank results refer to positions in it.
   */
  public RerankRequest texts(List<String> texts) {
    this.texts = texts;
    return this;
  }
}
