/*
 * jOOQ data types for pgvector dense and sparse columns, built on SQLDataType.OTHER and carrying
 * the custom bindings so fields read and write the vector types.
 */
package com.lanvivio.jdbc.binding;

import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import org.jooq.DataType;
import org.jooq.impl.SQLDataType;

public final class PgTypes {
    private PgTypes() {}

    public static final DataType<DenseFloat32Vector> VECTOR =
            SQLDataType.OTHER.asConvertedDataType(VectorBinding.binding());

    public static final DataType<SparseFloat32Vector> SPARSE_VECTOR =
            SQLDataType.OTHER.asConvertedDataType(SparseVectorBinding.binding());
}
