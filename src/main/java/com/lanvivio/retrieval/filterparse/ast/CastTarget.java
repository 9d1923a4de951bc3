/*
 * A plain value pair with no visitor methods; in the code shown, instances are created only in
 * FilterValidator's fixed table of cast names.
 */
package com.lanvivio.retrieval.filterparse.ast;

import org.jooq.DataType;

/**
 * The type of a CAST: its SQL name, as written into JSON_VALUE's RETURNING clause, and the jOOQ
 * data type of the result.
 */
public record CastTarget(String typeName, DataType<?> dataType) {

  public String getTypeName() {
    return typeName;
  }

  public DataType<?> getDataType() {
    return dataType;
  }
}
