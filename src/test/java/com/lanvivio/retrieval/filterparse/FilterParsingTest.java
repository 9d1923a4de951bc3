/*
 * Covers the metadata filter language from text to SQL. FilterParsing.parse builds an expression
 * tree, FilterValidator.validate checks it, and QueryBuilder compiles it into a jOOQ condition
 * that runs on PostgreSQL. The tests run filters against two inserted memories, inspect the tree
 * for precedence, BETWEEN and field paths, and check parse errors with their positions. They also
 * check validator refusals, and that ListMemories over gRPC answers bad filters with
 * INVALID_ARGUMENT.
 */
package com.lanvivio.retrieval.filterparse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.GrpcTestServer;
import com.lanvivio.MemoryServiceImpl;
import com.lanvivio.TestDatabase;
import com.lanvivio.jobs.JobQueueStore;
import com.lanvivio.retrieval.filterparse.ast.ArrayElement;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation.BinaryOperator;
import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.filterparse.ast.FilterValidator;
import com.lanvivio.retrieval.filterparse.ast.FunctionCall;
import com.lanvivio.retrieval.filterparse.ast.Literal;
import com.lanvivio.retrieval.filterparse.ast.UnaryOperation;
import com.lanvivio.retrieval.query.QueryBuilder;
import com.zaxxer.hikari.HikariDataSource;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.pebbletemplates.pebble.PebbleEngine;

import java.sql.Connection;
import java.util.List;
import java.util.UUID;

import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.SelectQuery;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

class FilterParsingTest {

    /**
     * Parsing alone accepts any well-formed call or cast. validate is where unknown cast types and
     * a wrong argument count are refused, with IllegalStateException as a later test shows.
     */
    private static Expression tree(String filter) throws FilterParseException {
        return FilterValidator.validate(FilterParsing.parse(filter));
    }

    /**
     * Selects memory ids the way DenseChunkPointers filters its rows: the metadata paths joined
     * laterally by compileFilters, the condition from toCondition.
     */
    private static List<UUID> matching(Connection conn, String filter) throws FilterParseException {
        Expression expression = tree(filter);
        SelectQuery<Record> query = DSL.using(conn, SQLDialect.POSTGRES).selectQuery();
        // The alias m must match the alias passed to compileFilters, because the joined metadata
        // paths refer to it.
        query.addFrom(DSL.table(DSL.name("memory")).as("m"));
        query.addSelect(DSL.field(DSL.name("m", "memory_id"), UUID.class));
        QueryBuilder builder = new QueryBuilder();
        // compileFilters adds to the query the joins for the metadata paths the expression reads
        // and returns the result that toCondition needs. The condition must therefore be built
        // from this same compiled value.
        var compiled = builder.compileFilters(query, "m", "metadata", List.of(expression));
        query.addConditions(builder.toCondition(compiled, expression));
        // memory_id is the only selected column, at index 0. No order is imposed, but each
        // expected list below has at most one id.
        return query.fetch().getValues(0, UUID.class);
    }

    @Test
    void filtersSelectMemoriesByTheirMetadataInPostgres() throws Exception {
        UUID space = UUID.randomUUID();
        UUID news = UUID.randomUUID();
        UUID blog = UUID.randomUUID();
        try (HikariDataSource ds = TestDatabase.create(); Connection conn = ds.getConnection()) {
            // All four placeholders take the space id: it is the row's id, its owner and both
            // audit users.
            try (var insert = conn.prepareStatement("INSERT INTO space (space_id, owner_id, name, created_at,"
                    + " updated_at, created_by_id, updated_by_id) VALUES (?, ?, 's', now(), now(), ?, ?)")) {
                for (int i = 1; i <= 4; i++) {
                    insert.setObject(i, space);
                }
                insert.executeUpdate();
            }
            try (var insert = conn.prepareStatement("INSERT INTO memory (memory_id, space_id, content_type, metadata,"
                    + " created_at, updated_at, created_by_id, updated_by_id) VALUES (?, ?, 'text/plain', ?::jsonb,"
                    + " now(), now(), ?, ?)")) {
                // news has category news, year 2021, tags a and b and an author object, while blog
                // has category blog, year 2015, tag c and no author. Each filter below is meant to
                // pick out exactly one row or none.
                for (var row : List.of(
                        List.of(news, "{\"category\": \"news\", \"year\": 2021, \"tags\": [\"a\", \"b\"], \"author\": {\"name\": \"Ann\"}}"),
                        List.of(blog, "{\"category\": \"blog\", \"year\": 2015, \"tags\": [\"c\"]}"))) {
                    insert.setObject(1, row.get(0));
                    insert.setObject(2, space);
                    // The metadata goes in as text and is cast by the ?::jsonb in the statement.
                    insert.setString(3, (String) row.get(1));
                    insert.setObject(4, space);
                    insert.setObject(5, space);
                    insert.executeUpdate();
                }
            }
            // Indexes are zero-based: news has tags a and b, so tags[1] is b.
            assertEquals(List.of(news), matching(conn, "CAST(category AS text) = 'news' AND tags[1] = 'b'"));
            // Only blog passes both parts, since 2015 lies outside 2020 to 2022 and c is one of
            // its tags, while news fails both.
            assertEquals(List.of(blog), matching(conn, "CAST(year AS integer) NOT BETWEEN 2020 AND 2022 AND 'c' IN tags"));
            // CONTAINS tests whether the author value contains the object literal, and exists
            // takes a JSON path; only news has an author named Ann.
            assertEquals(List.of(news), matching(conn, "author CONTAINS {'name': 'Ann'} AND exists('$.author.name')"));
            // Neither row has tag x or y and neither has a missing key, so the OR matches nothing.
            assertEquals(List.of(), matching(conn, "tags OVERLAPS ['x', 'y'] OR exists('$.missing')"));
        }
    }

    @Test
    void andBindsTighterThanOrAndBetweenKeepsItsOwnAnd() throws Exception {
        // The expected tree has OR at the root with a IS NULL on the left. On the right is an AND
        // of the BETWEEN and NOT c IS NULL, and the AND inside BETWEEN 1 AND 2 belongs to BETWEEN
        // and does not split the expression.
        var or = (BinaryOperation) tree("a IS NULL OR b BETWEEN 1 AND 2 AND NOT c IS NULL");
        assertEquals(BinaryOperator.OR, or.operator());
        var and = (BinaryOperation) or.right();
        assertEquals(BinaryOperator.AND, and.operator());
        var between = (BinaryOperation) and.left();
        // BETWEEN becomes two comparisons, b >= 1 and b <= 2, as the left and right sides of a
        // node.
        assertEquals(BinaryOperator.GREATER_EQUAL, ((BinaryOperation) between.left()).operator());
        assertEquals(BinaryOperator.LESS_EQUAL, ((BinaryOperation) between.right()).operator());
        // NOT takes c IS NULL as its operand, giving a unary node.
        assertTrue(and.right() instanceof UnaryOperation);
    }

    @Test
    void fieldPathsReadMetadataThroughValWithTrailingIndexesAsArrayElements() throws Exception {
        // The dotted path turns into a val call over a quoted JSON path. Only the trailing [0] is
        // split off as an ArrayElement, while the inner [1] stays inside the path.
        var comparison = (BinaryOperation) tree("doc.parts[1].tags[0] = 'x'");
        var element = (ArrayElement) comparison.left();
        var val = (FunctionCall) element.array();
        assertTrue(val.named("val"));
        assertEquals("$.\"doc\".\"parts\"[1].\"tags\"", ((Literal) val.firstArgument()).value());
        assertEquals("0", ((Literal) element.index()).value());
        // A doubled single quote in a string literal stands for one quote, so 'it''s' reads as
        // it's.
        assertEquals("it's", ((Literal) ((BinaryOperation) tree("a = 'it''s'")).right()).value());
    }

    @Test
    void syntaxErrorsAreParseExceptionsWithTheirPosition() {
        // "category = " is 11 characters long, so position 11 points at its end, where a value is
        // missing.
        var e = assertThrows(FilterParseException.class, () -> FilterParsing.parse("category = "));
        assertTrue(e.getMessage().startsWith("Parse error at line 1, position 11"), e.getMessage());
        // Blank input is a parse error, not an empty filter.
        assertThrows(FilterParseException.class, () -> FilterParsing.parse("  "));
        // isValid reports a stray closing parenthesis by returning false instead of throwing.
        assertFalse(FilterParsing.isValid("a = 1 ) OR"));
    }

    @Test
    void validatorRejectsUnknownFunctionsAndCastTypes() throws Exception {
        // isValid accepts known functions such as upper and exists, and it rejects an unknown
        // function name, so it applies the validator's checks too.
        assertTrue(FilterParsing.isValid("upper(category) = 'A' AND exists('$.x')"));
        assertFalse(FilterParsing.isValid("nosuch(category) = 1"));
        // tree lets the validator's IllegalStateException through: an unsupported cast type and a
        // four-argument substring are both refused.
        assertThrows(IllegalStateException.class, () -> tree("CAST(a AS money) = 1"));
        assertThrows(IllegalStateException.class, () -> tree("substring(a, 1, 2, 3) = 'x'"));
    }

    @Test
    void listMemoriesAnswersBadFiltersWithInvalidArgument() throws Exception {
        // The service context gets only the data source, a Pebble engine, a JobQueueStore and a
        // PageRange of 1536 and 524288; the other collaborators are null.
        try (HikariDataSource ds = TestDatabase.create();
             GrpcTestServer server = GrpcTestServer.start(ds, new MemoryServiceImpl(new MemoryServiceImpl.ServiceContext(
                     ds, new PebbleEngine.Builder().build(), null, new JobQueueStore(ds, new SimpleMeterRegistry()),
                     null, null, null, null, null, null,
                     new MemoryServiceImpl.PageRange(1536, 524288))))) {
            // initializeSystem on the fresh database returns the root API key, which every later
            // stub sends.
            String key = UserServiceGrpc.newBlockingStub(server.channel())
                    .initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance()).getRootApiKey();
            var space = GrpcTestServer.withApiKey(SpaceServiceGrpc.newBlockingStub(server.channel()), key)
                    .createSpace(SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("s").build()).getSpaceId();
            var memories = GrpcTestServer.withApiKey(MemoryServiceGrpc.newBlockingStub(server.channel()), key);
            // A valid filter over a new, empty space returns an empty list rather than an error.
            assertTrue(memories.listMemories(MemoryOuterClass.ListMemoriesRequest.newBuilder()
                    .setSpaceId(space).setFilter("exists('$.x')").build()).getMemoriesList().isEmpty());
            // One syntax error and one unknown function: both must reach the client as
            // INVALID_ARGUMENT, named in the assertion message by the filter text.
            for (String filter : List.of("category = ", "nosuch(category) = 1")) {
                var e = assertThrows(StatusRuntimeException.class, () -> memories.listMemories(
                        MemoryOuterClass.ListMemoriesRequest.newBuilder().setSpaceId(space).setFilter(filter).build()));
                assertEquals(Status.Code.INVALID_ARGUMENT, e.getStatus().getCode(), filter);
            }
        }
    }
}
