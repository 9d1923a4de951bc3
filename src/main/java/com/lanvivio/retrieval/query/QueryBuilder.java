/*
 * Builds a jOOQ vector-similarity select over a chunk pointer table, narrowed by embedder IDs,
 * space IDs and a metadata filter expression. buildSelect picks the pointer table for the
 * requested kind in the default schema, then hands off to buildSelectForModel. buildSelectForModel
 * projects the row columns plus a distance score, orders by it, and pages the results. Filter
 * paths are collected by compileFilters, which also adds a lateral md join. toCondition then
 * builds the WHERE condition from that same collector and alias, so compileFilters must run on the
 * query first.
 */
package com.lanvivio.retrieval.query;

import static com.lanvivio.jdbc.binding.PgTypes.VECTOR;
import static java.util.Objects.requireNonNull;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.lateral;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.val;

import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.jooq.JooqQueryPartBuilder;
import com.lanvivio.retrieval.jooq.PathCollector;
import com.lanvivio.retrieval.jooq.SlotRegistry;
import com.lanvivio.vector.DenseFloat32Vector;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Param;
import org.jooq.Record;
import org.jooq.SelectQuery;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public final class QueryBuilder {
  /**
   * Pairs the collected path slots with the metadata alias they were gathered against; both are
   * handed to JooqQueryPartBuilder.
   */
  public record CompiledFilters(PathCollector slots, String alias) {}

  /**
   * A null or empty ID list, or a null limit or offset, adds no clause to the query.
   */
  public record SearchOptions(
      EmbeddingKind kind,
      List<UUID> spaceIds,
      List<UUID> embedderIds,
      Integer limit,
      Integer offset) {}

  public CompiledFilters compileFilters(
      SelectQuery<Record> q, String metadataAlias, String metadataColumn, Collection<Expression> filters) {
    PathCollector jc = new PathCollector();
    // Null collections and null elements are skipped; each remaining expression is walked to
    // gather its JSON path slots.
    if (filters != null)
      for (Expression e : filters) if (e != null) jc.visitNode(e);
    // The lateral join is added only when a path was collected, so filters with no metadata paths
    // leave the FROM clause unchanged.
    if (!jc.allSlots().isEmpty()) {
      addJsonPathJoin(q, metadataAlias, metadataColumn, jc);
    }
    return new CompiledFilters(jc, metadataAlias);
  }

  public Condition toCondition(CompiledFilters joins, Expression node) {
    return new JooqQueryPartBuilder(joins.slots(), joins.alias()).toCondition(node);
  }

  private void addJsonPathJoin(
      SelectQuery<Record> q, String metadataAlias, String metadataColumn, SlotRegistry jc) {

    var fields = new ArrayList<Field<?>>();
    Field<JSONB> meta = DSL.field(DSL.name(metadataAlias, metadataColumn), SQLDataType.JSONB);
    for (var slot : jc.allSlots()) {
      // Each slot becomes one jsonb_path_query_first call on the metadata column. The path is
      // bound as a parameter and cast to jsonpath, and the result is named after the slot's
      // column.
      fields.add(DSL.field("jsonb_path_query_first({0}, {1}::jsonpath)", SQLDataType.JSONB, meta, val(slot.path()))
          .as(slot.column()));
    }
    if (!fields.isEmpty()) {
      Table<?> lateral = lateral(select(fields)).as("md");
      q.addJoin(lateral); // no ON needed
    }
  }

  public SelectQuery<Record> buildSelect(
      DSLContext ctx, DenseFloat32Vector query, Expression filters, SearchOptions opts) {
    // Unlike compileFilters, this path rejects null filters, since List.of throws on a null
    // element.
    requireNonNull(filters, "filterAst");
    requireNonNull(opts, "opts");

    var modelKind = requireNonNull(opts.kind(), "modelKind");
    // This always targets the lanvivio schema; use buildSelectForModel for another schema.
    PointerTable pointerTable = PointerTable.forKind(modelKind);
    return buildSelectForModel(ctx, query, filters, opts, pointerTable);
  }

  public SelectQuery<Record> buildSelectForModel(
      DSLContext ctx,
      DenseFloat32Vector query,
      Expression filters,
      SearchOptions opts,
      PointerTable pointerTable) {

    SelectQuery<Record> q = ctx.selectQuery();
    q.addFrom(table(name(pointerTable.schema(), pointerTable.table())).as(pointerTable.alias()));

    // 1. embedding_vector column
    Field<DenseFloat32Vector> pv =
        field(name(pointerTable.alias(), "embedding_vector"), VECTOR);

    // 2. scalar distance
    String op = pointerTable.metric().getOperator();
    Param<DenseFloat32Vector> qv = val(query, VECTOR);
    // The metric's operator is spliced into the SQL text, while the query vector is bound as a
    // VECTOR parameter.
    Field<Double> distExpr =
        field("{0} " + op + " {1}", Double.class, pv, qv); // ordering by raw distance

    // 3. SELECT / ORDER / LIMIT / OFFSET
    q.addSelect(field(name(pointerTable.alias(), "pointer_id"), UUID.class));
    q.addSelect(field(name(pointerTable.alias(), "embedder_id"), UUID.class));
    q.addSelect(field(name(pointerTable.alias(), "space_id"), UUID.class));
    q.addSelect(field(name(pointerTable.alias(), "chunk_id"), UUID.class));
    q.addSelect(pv.as("embedding_vector"));
    q.addSelect(field(name(pointerTable.alias(), "metadata"))); // JSONB
    q.addSelect(field(name(pointerTable.alias(), "created_at"), Timestamp.class));
    q.addSelect(field(name(pointerTable.alias(), "updated_at"), Timestamp.class));
    q.addSelect(field(name(pointerTable.alias(), "created_by_id"), UUID.class));
    q.addSelect(field(name(pointerTable.alias(), "updated_by_id"), UUID.class));
    // Select the raw distance as the relevance score.
    q.addSelect(distExpr.as("relevance_score"));

    Collection<Expression> filterList = List.of(filters);
    // Collecting paths here adds the md join before the WHERE conditions exist, because
    // toCondition needs this result.
    var joins = compileFilters(q, pointerTable.alias(), "metadata", filterList);

    // Ascending order puts the smallest raw distance first; limit and offset page over that order.
    q.addOrderBy(DSL.field("relevance_score").asc());
    if (opts.limit() != null) q.addLimit(opts.limit());
    if (opts.offset() != null) q.addOffset(opts.offset());

    // 4. WHERE clauses
    if (opts.embedderIds() != null && !opts.embedderIds().isEmpty()) {
      q.addConditions(
          field(name(pointerTable.alias(), "embedder_id"), UUID.class).in(opts.embedderIds()));
    }
    if (opts.spaceIds() != null && !opts.spaceIds().isEmpty()) {
      q.addConditions(
          field(name(pointerTable.alias(), "space_id"), UUID.class).in(opts.spaceIds()));
    }
    // The filter condition is always added, and jOOQ ANDs it with any embedder and space IN
    // conditions.
    q.addConditions(toCondition(joins, filters));

    return q;
  }
}
