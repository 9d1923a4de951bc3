/*
 * Runs MemoryStore against a TestDatabase in one long test whose steps build on each other: a
 * space is inserted first, then memories are saved in it, read back, listed page by page with a
 * metadata filter, marked failed and deleted. Each assertion depends on the rows left by the steps
 * before it, so reordering or removing a step changes the counts that follow.
 */
package com.lanvivio.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.TestDatabase;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.retrieval.filterparse.FilterParsing;
import com.lanvivio.retrieval.filterparse.ast.FilterValidator;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The memory table's SQL: saving, metadata-filtered pages and deletes, status updates. */
class MemoryStoreTest {

  /**
   * Uses the category both as the metadata field and as the content bytes, so category "a" gives a
   * one-byte body; every record starts PENDING with a new random id.
   */
  private static MemoryRecord memory(UUID spaceId, String category, AuditInfo audit) {
    Struct metadata = Struct.newBuilder()
        .putFields("category", Value.newBuilder().setStringValue(category).build())
        .build();
    return new MemoryRecord(UUID.randomUUID(), spaceId, category.getBytes(StandardCharsets.UTF_8), null, null,
        null, "text/plain", metadata, null, MemoryRecord.ProcessingStatus.PENDING, audit);
  }

  @Test
  void memoriesAreSavedPagedFilteredAndDeleted() throws Exception {
    try (HikariDataSource dataSource = TestDatabase.create(); Connection connection = dataSource.getConnection()) {
      UUID owner = UUID.randomUUID();
      Instant now = Instant.now();
      AuditInfo audit = new AuditInfo(now, now, owner, owner);
      UUID spaceId = UUID.randomUUID();
      assertTrue(SpaceStore.insert(connection, new SpaceRecord(
          spaceId, owner, "s", null, ImmutableList.of(), false, null, audit)).isOk());

      MemoryRecord a = memory(spaceId, "a", audit);
      MemoryRecord b = memory(spaceId, "b", audit);
      MemoryRecord c = memory(spaceId, "a", audit);
      // The list holds a twice; the second copy at index 2 is the one reported as a conflict,
      // while b is saved.
      var saved = MemoryStore.saveAll(connection, List.of(a, b, a), ConflictMode.FAIL_ON_CONFLICT);
      assertEquals(Set.of(2), saved.getValue().conflicts());
      // a is already stored, so saving it alone again fails; c has category "a" as well but its
      // own id, so it is saved.
      assertEquals(ErrorCode.ALREADY_EXISTS,
          MemoryStore.save(connection, a, ConflictMode.FAIL_ON_CONFLICT).getError().getCode());
      assertTrue(MemoryStore.save(connection, c, ConflictMode.FAIL_ON_CONFLICT).isOk());

      MemoryRecord loaded = MemoryStore.findById(connection, a.getId()).getValue().orElseThrow();
      // One byte, the UTF-8 length of "a"; the hash is 32 bytes, the size of a SHA-256 digest.
      assertEquals(1L, loaded.getOriginalContentLength());
      assertEquals(32, loaded.getOriginalContentSha256().length);
      assertEquals("a", loaded.metadata().getFieldsOrThrow("category").getStringValue());

      // Matches a and c, whose category is "a", but not b.
      var filter = FilterValidator.validate(FilterParsing.parse("CAST(category AS text) = 'a'"));
      // Offset 0 with page size 1 returns one of the two matches; totalCount still counts both, so
      // the next offset is 1.
      var first = MemoryStore.listPage(connection, spaceId, null, filter, null, true, 0, 1, false).getValue();
      assertEquals(1, first.items().size());
      assertEquals(2, first.totalCount());
      assertEquals(1, first.nextOffset(0, 1));
      // Offset 1 with size 1 reaches the second and last match, so there is nothing more.
      var second = MemoryStore.listPage(connection, spaceId, null, filter, "CREATED_AT", true, 1, 1, false).getValue();
      assertFalse(second.hasMore(1, 1));
      // An order key the store does not know is refused as INVALID_ARGUMENT, not ignored.
      assertEquals(ErrorCode.INVALID_ARGUMENT,
          MemoryStore.listPage(connection, spaceId, null, null, "nosuch", true, 0, 1, false).getError().getCode());

      // Marks only b FAILED, so the status delete below removes exactly one row.
      assertEquals(1, MemoryStore.updateStatus(connection, b.getId(), MemoryRecord.ProcessingStatus.FAILED, owner).getValue());
      assertEquals(1, MemoryStore.deleteFiltered(connection, spaceId, MemoryRecord.ProcessingStatus.FAILED, null).getValue());
      // With b gone, the filter deletes a and c, leaving the space empty; findPairs for a and b
      // then finds nothing.
      assertEquals(2, MemoryStore.deleteFiltered(connection, spaceId, null, filter).getValue());
      assertTrue(MemoryStore.findPairs(connection, List.of(a.getId(), b.getId())).getValue().isEmpty());
    }
  }
}
