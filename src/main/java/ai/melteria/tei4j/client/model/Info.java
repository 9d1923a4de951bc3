/*
 * Server info read from JSON; the primitive int stays 0 when the answer has no batch limit field.
 */
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET /info; only the batch limit is read.
 */
public class Info {
  public static final String SERIALIZED_NAME_MAX_CLIENT_BATCH_SIZE = "max_client_batch_size";
  @SerializedName(SERIALIZED_NAME_MAX_CLIENT_BATCH_SIZE)
  private int maxClientBatchSize;

  public int getMaxClientBatchSize() {
    return maxClientBatchSize;
  }
}
