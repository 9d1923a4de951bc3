/*
 * One sparse entry read from JSON: index is the position in the full vector and value is its
 * weight. Both fields are primitives, so a missing field reads as 0.
 */
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * One non-zero entry of a sparse embedding.
 */
public class SparseValue {
  public static final String SERIALIZED_NAME_INDEX = "index";
  @SerializedName(SERIALIZED_NAME_INDEX)
  private int index;

  public static final String SERIALIZED_NAME_VALUE = "value";
  @SerializedName(SERIALIZED_NAME_VALUE)
  private float value;

  public int getIndex() {
    return index;
  }

  public float getValue() {
    return value;
  }
}
