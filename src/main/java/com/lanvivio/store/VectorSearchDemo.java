/*
 * Command-line example that builds, but never runs, a jOOQ nearest-neighbour query over the
 * dense_chunk_pointer table. It opens a PostgreSQL connection and makes a random 1536-dimension
 * query vector. It then composes a distance expression with the pgvector operator, filters by one
 * embedder, orders by that distance, limits to topK rows and prints the rendered SQL.
 */
package com.lanvivio.store;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.jdbc.binding.PgTypes;
import com.lanvivio.vector.DenseFloat32Vector;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/** Demonstrates PGvector similarity search with JOOQ. */
public class VectorSearchDemo {

  public static void main(String[] args) throws SQLException {
    // Connection settings are fixed in code, and the connection is used only to create the DSL
    // context.
    final String url = "jdbc:postgresql://localhost:5432/lanvivio_db";
    final String user = "lanvivio_admin";
    final String password = "<db-password>";

    final DSLContext dsl =
        DSL.using(DriverManager.getConnection(url, user, password), SQLDialect.POSTGRES);

    // Random query vector of dimension 1536. Change as needed.
    final DenseFloat32Vector queryVector = DenseFloat32Vector.randomGaussian(1536);
    final UUID embedderId = IdGenerator.newId(); // replace with a real embedder id
    // Number of nearest rows kept by the LIMIT.
    final int topK = 10;

    // Distance operator
    final String operator = "<->";

    // Fields
    Field<UUID> pointerId = DSL.field(DSL.name("pointer_id"), UUID.class);
    // Column names are unqualified, so they resolve against the single table added in FROM.
    Field<UUID> outEmbedderId = DSL.field(DSL.name("embedder_id"), UUID.class);
    Field<UUID> spaceId = DSL.field(DSL.name("space_id"), UUID.class);
    Field<UUID> chunkId = DSL.field(DSL.name("chunk_id"), UUID.class);
    Field<DenseFloat32Vector> embedding =
        DSL.field(DSL.name("embedding_vector"), PgTypes.VECTOR);
    Field<Object> metadata = DSL.field(DSL.name("metadata"));
    Field<Timestamp> createdAt = DSL.field(DSL.name("created_at"), Timestamp.class);
    Field<Timestamp> updatedAt = DSL.field(DSL.name("updated_at"), Timestamp.class);
    Field<UUID> createdById = DSL.field(DSL.name("created_by_id"), UUID.class);
    Field<UUID> updatedById = DSL.field(DSL.name("updated_by_id"), UUID.class);

    // Distance expression: embedding OP query vector
    Field<Double> relevanceScore = DSL.field("{0} " + operator + " {1}",
        Double.class,
        embedding,
        DSL.val(queryVector, PgTypes.VECTOR));

    var select = dsl.selectQuery();
    // The vector column is aliased to its own name, and the distance expression to
    // relevance_score.
    select.addSelect(pointerId, outEmbedderId, spaceId, chunkId,
        embedding.as("embedding_vector"),
        metadata,
        createdAt, updatedAt,
        createdById, updatedById,
        relevanceScore.as("relevance_score"));
    select.addFrom(DSL.table(DSL.name("dense_chunk_pointer")));
    select.addConditions(DSL.field(DSL.name("embedder_id"), UUID.class).eq(DSL.val(embedderId)));
    // Sorting ascending on the distance puts the closest vectors first, so with topK of 10 the
    // query keeps the ten nearest rows. The relevance_score column is therefore a distance, where
    // smaller means more similar.
    select.addOrderBy(relevanceScore);
    select.addLimit(topK);
    select.addSelect(DSL.field(DSL.name("next_id"), UUID.class));
    // Print SQL for quick validation
    System.out.println(select);
    System.out.println("DONE");
  }
}
