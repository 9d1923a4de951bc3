/*
 * Builds a jOOQ binding that moves DenseFloat32Vector values to and from PostgreSQL vector columns
 * through the pgvector PGvector type. A Converter maps between the two by passing the float array
 * across, and the binding's JDBC callbacks use it for ResultSet and CallableStatement reads and
 * PreparedStatement writes, rendering each parameter with a vector cast. Failures in those
 * callbacks are rethrown as RuntimeException naming the operation.
 */
package com.lanvivio.jdbc.binding;

import com.lanvivio.vector.DenseFloat32Vector;
import com.pgvector.PGvector;

import java.sql.Types;

import org.jooq.Binding;
import org.jooq.Converter;
import org.jspecify.annotations.Nullable;

public final class VectorBinding {
    private VectorBinding() {}

    public static Binding<Object, @Nullable DenseFloat32Vector> binding() {
        final Converter<Object, @Nullable DenseFloat32Vector> conv =
                Converter.of(
                        Object.class,
                        DenseFloat32Vector.class,
                        (@Nullable Object o) -> {
                            if (o == null) {
                                return null;
                            }
                            // Only a PGvector from the driver decodes, and any other object raises
                            // IllegalArgumentException, which the read callbacks wrap.
                            if (o instanceof PGvector pg) {
                                // The dense vector is rebuilt from the float array that PGvector
                                // returns, and writing goes the other way through toArray and the
                                // PGvector constructor.
                                return new DenseFloat32Vector(pg.toArray());
                            }
                            throw new IllegalArgumentException("Expected PGvector, got: " + o.getClass());
                        },
                        (@Nullable DenseFloat32Vector v) -> (v == null) ? null : new PGvector(v.toArray()));

        return Binding.of(
                conv,
                // SQL context: render cast
                ctx -> ctx.render().sql("?::vector"),
                // Result set
                ctx -> {
                    try {
                        final Object raw = ctx.resultSet().getObject(ctx.index());
                        // SQL NULL reads as null and passes through the converter unchanged.
                        @Nullable DenseFloat32Vector result = conv.from(raw);
                        ctx.value(result);
                    } catch (Exception e) {
                        throw new RuntimeException("Error getting vector from ResultSet", e);
                    }
                },
                // Prepared statement
                ctx -> {
                    try {
                        // A null vector is bound as SQL NULL with Types.OTHER, and a value of
                        // another type fails the cast and is wrapped like any other error here.
                        final Object vector = conv.to((DenseFloat32Vector) ctx.value());
                        if (vector == null) {
                            ctx.statement().setNull(ctx.index(), Types.OTHER);
                        } else {
                            ctx.statement().setObject(ctx.index(), vector);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Error setting vector on PreparedStatement", e);
                    }
                },
                // INOUT params
                ctx -> {
                    try {
                        ctx.statement().registerOutParameter(ctx.index(), Types.OTHER);
                    } catch (Exception e) {
                        throw new RuntimeException("Error registering vector output parameter", e);
                    }
                },
                // Callable statement
                ctx -> {
                    try {
                        final Object raw = ctx.statement().getObject(ctx.index());
                        @Nullable DenseFloat32Vector result = conv.from(raw);
                        ctx.value(result);
                    } catch (Exception e) {
                        throw new RuntimeException("Error getting vector from CallableStatement", e);
                    }
                },
                // SQLData / UDT not used here
                ctx -> {
                    // The SQLData/UDT callbacks throw UnsupportedOperationException directly,
                    // without the RuntimeException wrapping used above.
                    throw new UnsupportedOperationException("SQLData / UDT not used for pgvector");
                },
                ctx -> {
                    throw new UnsupportedOperationException("SQLData / UDT not used for pgvector");
                }
        );
    }
}
