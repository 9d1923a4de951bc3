/*
 * Builds a jOOQ binding that moves SparseFloat32Vector values to and from PostgreSQL sparsevec
 * columns through the pgvector PGsparsevec type. A single Converter does the object mapping, and
 * each JDBC callback of the binding delegates to it: reads pass the driver's object through from,
 * writes pass the domain value through to. Errors in the read, write and registration callbacks
 * are rethrown as RuntimeException with a message naming the operation.
 */
package com.lanvivio.jdbc.binding;

import com.lanvivio.vector.SparseFloat32Vector;
import com.pgvector.PGsparsevec;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.jooq.Binding;
import org.jooq.Converter;
import org.jspecify.annotations.Nullable;

public final class SparseVectorBinding {
    private SparseVectorBinding() {}

    public static Binding<Object, @Nullable SparseFloat32Vector> binding() {
        final Converter<Object, @Nullable SparseFloat32Vector> conv = Converter.of(
                Object.class,
                SparseFloat32Vector.class,
                (@Nullable Object o) -> {
                    if (o == null) {
                        return null;
                    }
                    // Decoding only succeeds when the driver returns a PGsparsevec object, and any
                    // other type raises IllegalArgumentException, which the read callbacks wrap.
                    if (o instanceof PGsparsevec pgSparseVec) {
                        final int[] indices = pgSparseVec.getIndices();
                        final float[] values = pgSparseVec.getValues();
                        final int dimensions = pgSparseVec.getDimensions();
                        return new SparseFloat32Vector(indices, values, dimensions);
                    }
                    throw new IllegalArgumentException("Expected PGsparsevec, got: " + o.getClass());
                },
                (@Nullable SparseFloat32Vector sparseVector) -> {
                    if (sparseVector == null) {
                        return null;
                    }
                    final Map<Integer, Float> indexValueMap = new HashMap<>();
                    final int[] indices = sparseVector.getIndices();
                    final float[] values = sparseVector.getValues();
                    // Indices and values are paired by position, so values must be at least as
                    // long as indices, and a repeated index keeps the last value put into the map.
                    for (int i = 0; i < indices.length; i++) {
                        indexValueMap.put(indices[i], values[i]);
                    }

                    return new PGsparsevec(indexValueMap, sparseVector.dimension());
                }
        );

        // The rendered cast "?::sparsevec" makes PostgreSQL treat each bound parameter as
        // sparsevec instead of inferring its type from the JDBC value.
        return Binding.of(
                conv,
                // SQL context: render cast
                ctx -> ctx.render().sql("?::sparsevec"),
                // Result set
                ctx -> {
                    try {
                        final Object raw = ctx.resultSet().getObject(ctx.index());
                        // A SQL NULL comes back as null from getObject and stays null through the
                        // converter.
                        @Nullable SparseFloat32Vector result = conv.from(raw);
                        ctx.value(result);
                    } catch (Exception e) {
                        throw new RuntimeException("Error getting sparse vector from ResultSet", e);
                    }
                },
                // Prepared statement
                ctx -> {
                    try {
                        // The cast expects a SparseFloat32Vector, and a null value is bound as a
                        // typed SQL NULL using Types.OTHER.
                        final Object vector = conv.to((SparseFloat32Vector) ctx.value());
                        if (vector == null) {
                            ctx.statement().setNull(ctx.index(), Types.OTHER);
                        } else {
                            ctx.statement().setObject(ctx.index(), vector);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Error setting sparse vector on PreparedStatement", e);
                    }
                },
                // INOUT params
                ctx -> {
                    try {
                        // Registered as Types.OTHER, the same type used when binding nulls.
                        ctx.statement().registerOutParameter(ctx.index(), Types.OTHER);
                    } catch (Exception e) {
                        throw new RuntimeException("Error registering sparse vector output parameter", e);
                    }
                },
                // Callable statement
                ctx -> {
                    try {
                        final Object raw = ctx.statement().getObject(ctx.index());
                        @Nullable SparseFloat32Vector result = conv.from(raw);
                        ctx.value(result);
                    } catch (Exception e) {
                        throw new RuntimeException("Error getting sparse vector from CallableStatement", e);
                    }
                },
                // SQLData / UDT not used here
                ctx -> {
                    // These two callbacks throw at once and are not wrapped, so any use through
                    // SQLData or UDT handling fails with UnsupportedOperationException.
                    throw new UnsupportedOperationException("SQLData / UDT not used for pgvector");
                },
                ctx -> {
                    throw new UnsupportedOperationException("SQLData / UDT not used for pgvector");
                }
        );
    }
}
