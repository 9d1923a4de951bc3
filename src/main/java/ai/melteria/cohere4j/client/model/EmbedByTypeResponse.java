package ai.melteria.cohere4j.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST /v2/embed: the embeddings, grouped by embedding type.
 */
public class EmbedByTypeResponse {
  public static final String SERIALIZED_NAME_EMBEDDINGS = "embeddings";
  @SerializedName(SERIALIZED_NAME_EMBEDDINGS)
  private EmbedByTypeResponseEmbeddings embeddings;

  public EmbedByTypeResponseEmbeddings getEmbeddings() {
    return embeddings;
  }
}
