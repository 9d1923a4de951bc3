/*
 * Receives the embeddings response body through Gson field binding. Only data has a getter; model,
 * usage and the JSON "object" key, held in _object, are filled but cannot be read from here.
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST /v1/embeddings: the embeddings with the model name and token usage.
 */
public class ModelEmbeddingOutput {
  public static final String SERIALIZED_NAME_MODEL = "model";
  @SerializedName(SERIALIZED_NAME_MODEL)
  private String model;

  public static final String SERIALIZED_NAME_OBJECT = "object";
  @SerializedName(SERIALIZED_NAME_OBJECT)
  private String _object;

  public static final String SERIALIZED_NAME_USAGE = "usage";
  @SerializedName(SERIALIZED_NAME_USAGE)
  private Usage usage;

  public static final String SERIALIZED_NAME_DATA = "data";
  @SerializedName(SERIALIZED_NAME_DATA)
  private Data data;

  public Data getData() {
    return data;
  }
}
