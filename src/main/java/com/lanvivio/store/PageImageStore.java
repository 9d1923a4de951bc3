/*
 * Static data-access helpers for the PostgreSQL table lanvivio.memory_page_image, which holds
 * image renditions of memory pages keyed by memory, page index, dpi and content type. Reads are
 * built as jOOQ select queries that can swap the image bytes for a NULL column. Each row then
 * passes through readPageImage into a PageImage, and SQL and jOOQ failures come back as Result2
 * failures instead of exceptions. Writes use plain JDBC statements: save writes one row, and
 * saveAll batches rows either under its own transaction or under a savepoint inside the caller's.
 * syncMemoryState nests saveAll, recounts the memory's rows and updates the parent lanvivio.memory
 * row, all in one unit. Content types are trimmed and lower-cased before being stored or used as
 * filters, so lookups and the upsert conflict key compare normalized values.
 */
package com.lanvivio.store;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.table;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.SelectFieldOrAsterisk;
import org.jooq.Table;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * jOOQ DAO for lanvivio.memory_page_image.
 *
 * Stores image renditions of memory pages.
 */
public final class PageImageStore {
  /**
   * Every member is static, so the class is never instantiated.
   */
  private PageImageStore() {}

  /**
   * Schema-qualified table used by every jOOQ query here; the raw SQL strings below spell out the
   * same table and columns by hand, so a rename must touch both.
   */
  private static final Table<?> TABLE = table(name("lanvivio", "memory_page_image"));

  private static final Field<UUID> PAGE_IMAGE_ID = field(name("page_image_id"), UUID.class);
  private static final Field<UUID> MEMORY_ID = field(name("memory_id"), UUID.class);
  private static final Field<Integer> PAGE_INDEX = field(name("page_index"), Integer.class);
  private static final Field<Integer> DPI = field(name("dpi"), Integer.class);
  private static final Field<String> CONTENT_TYPE = field(name("content_type"), String.class);
  private static final Field<byte[]> IMAGE_CONTENT = field(name("image_content"), byte[].class);
  /**
   * The length and SHA-256 columns are selected and mapped but never bound by INSERT_SQL or
   * UPSERT_SQL.
   */
  private static final Field<Long> IMAGE_CONTENT_LENGTH =
      field(name("image_content_length"), Long.class);
  private static final Field<byte[]> IMAGE_CONTENT_SHA256 =
      field(name("image_content_sha256"), byte[].class);
  private static final Field<Timestamp> CREATED_AT = field(name("created_at"), Timestamp.class);
  private static final Field<Timestamp> UPDATED_AT = field(name("updated_at"), Timestamp.class);
  private static final Field<UUID> CREATED_BY_ID = field(name("created_by_id"), UUID.class);
  private static final Field<UUID> UPDATED_BY_ID = field(name("updated_by_id"), UUID.class);

  /**
   * saveAll flushes the JDBC batch each time this many rows are pending; for example, 2500 images
   * go out as batches of 1000, 1000 and 500.
   */
  private static final int BATCH_SIZE = 1000;

  /**
   * On a clash of (memory_id, page_index, dpi, content_type), only the image bytes and the update
   * audit pair are replaced. The stored page_image_id, created_at and created_by_id stay, so the
   * id of the incoming PageImage is dropped on update. PostgreSQL needs a unique index or
   * constraint on exactly these columns for this ON CONFLICT target.
   */
  private static final String UPSERT_SQL =
      """
      INSERT INTO lanvivio.memory_page_image
             (page_image_id, memory_id, page_index, dpi, content_type, image_content,
              created_at, updated_at, created_by_id, updated_by_id)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      ON CONFLICT(memory_id, page_index, dpi, content_type)
      DO UPDATE SET image_content = excluded.image_content,
                    updated_at    = excluded.updated_at,
                    updated_by_id = excluded.updated_by_id
      """;

  /**
   * Same ten parameters in the same order as UPSERT_SQL, so bindParams serves both; a duplicate
   * key here surfaces as an SQLException mapped through SqlErrors.
   */
  private static final String INSERT_SQL =
      """
      INSERT INTO lanvivio.memory_page_image
             (page_image_id, memory_id, page_index, dpi, content_type, image_content,
              created_at, updated_at, created_by_id, updated_by_id)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """;

  /**
   * updated_at comes from the database clock while updated_by_id comes from the caller;
   * updateMemoryState binds the four placeholders in this order.
   */
  private static final String UPDATE_MEMORY_STATE_SQL =
      """
      UPDATE lanvivio.memory
         SET page_image_status = ?,
             page_image_count = ?,
             updated_by_id = ?,
             updated_at = now()
       WHERE memory_id = ?
      """;

  // ---------- lookups ----------

  public static Result2<Optional<PageImage>> findById(Connection connection, UUID pageImageId) {
    // Default lookup returns the image bytes as well.
    return findById(connection, pageImageId, true);
  }

  public static Result2<Optional<PageImage>> findById(
      Connection connection, UUID pageImageId, boolean includeImageContent) {
    // The DSLContext runs on the caller's connection, so commit and transaction state stay with
    // the caller.
    DSLContext create = DSL.using(connection, SQLDialect.POSTGRES);
    try {
      var select = create.selectQuery();
      select.addFrom(TABLE);
      // With includeImageContent false the same column list is kept and only the bytes become
      // NULL, so readPageImage works for both shapes.
      select.addSelect(selectColumns(includeImageContent));
      select.addConditions(PAGE_IMAGE_ID.eq(pageImageId));

      // Only the first row is read; the result set is closed by try-with-resources.
      try (ResultSet resultSet = select.fetchResultSet()) {
        if (resultSet.next()) {
          var readResult = readPageImage(resultSet);
          if (readResult.isError()) {
            return Result2.failure(readResult.getError());
          }
          return Result2.success(Optional.of(readResult.getValue()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException e) {
      // SQLException comes from JDBC ResultSet calls and DataAccessException from jOOQ execution;
      // both end as failures.
      return SqlErrors.failed(e);
    } catch (DataAccessException e) {
      return fromDataAccess(e);
    }
  }

  public static Result2<Optional<PageImage>> findByMemoryPage(
      Connection connection, UUID memoryId, int pageIndex, int dpi, String contentType) {
    // Default lookup returns the image bytes as well.
    return findByMemoryPage(connection, memoryId, pageIndex, dpi, contentType, true);
  }

  public static Result2<Optional<PageImage>> findByMemoryPage(
      Connection connection,
      UUID memoryId,
      int pageIndex,
      int dpi,
      String contentType,
      boolean includeImageContent) {
    // Strict variant: dpi and content type are both required, and content type is normalized
    // first, so " Image/PNG " matches a row stored as "image/png".
    var validation = validatePageKey(pageIndex, dpi, contentType);
    if (validation.isError()) {
      return Result2.failure(validation.getError());
    }
    PageKey key = validation.getValue();
    // With every key column fixed, the unique conflict key allows at most one row, so the
    // ambiguity check in queryRenditions cannot fire on this path.
    return queryRenditions(
        connection,
        memoryId,
        new PageFilter(key.pageIndex(), key.dpi(), key.contentType()),
        includeImageContent);
  }

  public static Result2<Optional<PageImage>> findByMemoryPage(
      Connection connection,
      UUID memoryId,
      int pageIndex,
      @Nullable Integer dpi,
      @Nullable String contentType,
      boolean includeImageContent) {
    // Lenient variant: a null dpi or content type leaves that column unconstrained, which can
    // match several renditions of the page.
    var filterValidation = validatePageFilter(pageIndex, dpi, contentType);
    if (filterValidation.isError()) {
      return Result2.failure(filterValidation.getError());
    }
    return queryRenditions(connection, memoryId, filterValidation.getValue(), includeImageContent);
  }

  /**
   * Shared by both findByMemoryPage variants; it returns empty when nothing matches and fails when
   * more than one row matches.
   */
  private static Result2<Optional<PageImage>> queryRenditions(
      Connection connection, UUID memoryId, PageFilter filter, boolean includeImageContent) {
    DSLContext create = DSL.using(connection, SQLDialect.POSTGRES);
    try {
      var select = create.selectQuery();
      select.addFrom(TABLE);
      select.addSelect(selectColumns(includeImageContent));
      select.addConditions(MEMORY_ID.eq(memoryId));
      select.addConditions(PAGE_INDEX.eq(filter.pageIndex()));
      if (filter.dpi() != null) {
        select.addConditions(DPI.eq(filter.dpi()));
      }
      if (filter.contentType() != null) {
        select.addConditions(CONTENT_TYPE.eq(filter.contentType()));
      }
      // Deterministic ordering; two rows are fetched so an ambiguous match can be detected.
      select.addOrderBy(DPI.asc(), CONTENT_TYPE.asc(), PAGE_IMAGE_ID.asc());
      // For example, if page 3 has renditions at 150 and 300 dpi and dpi is null, the second row
      // is seen and an invalidArgument error is returned instead of picking one.
      select.addLimit(2);

      try (ResultSet resultSet = select.fetchResultSet()) {
        if (!resultSet.next()) {
          return Result2.success(Optional.empty());
        }
        var readResult = readPageImage(resultSet);
        if (readResult.isError()) {
          return Result2.failure(readResult.getError());
        }
        // The second row is only probed after the first row has been read successfully.
        if (resultSet.next()) {
          return Result2.failure(
              ServiceError.invalidArgument(
                  "Multiple page-image renditions matched; specify dpi and/or content_type"));
        }
        return Result2.success(Optional.of(readResult.getValue()));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    } catch (DataAccessException e) {
      return fromDataAccess(e);
    }
  }

  public static Result2<List<PageImage>> listByMemory(Connection connection, UUID memoryId) {
    // Listing defaults to metadata only, leaving image_content null in each PageImage.
    return listByMemory(connection, memoryId, false);
  }

  public static Result2<List<PageImage>> listByMemory(
      Connection connection, UUID memoryId, boolean includeImageContent) {
    DSLContext create = DSL.using(connection, SQLDialect.POSTGRES);
    try {
      var select = create.selectQuery();
      select.addFrom(TABLE);
      select.addSelect(selectColumns(includeImageContent));
      select.addConditions(MEMORY_ID.eq(memoryId));
      addDefaultOrder(select);

      try (ResultSet resultSet = select.fetchResultSet()) {
        // readList fails the whole call if any one row fails to map.
        return readList(resultSet);
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    } catch (DataAccessException e) {
      return fromDataAccess(e);
    }
  }

  public static Result2<PageImagePage> listPage(
      Connection connection,
      UUID memoryId,
      @Nullable Integer startPageIndexInclusive,
      @Nullable Integer endPageIndexInclusive,
      @Nullable Integer dpi,
      @Nullable String contentType,
      int offset,
      int limit,
      boolean includeImageContent) {
    // Every argument check runs before any database work, so a bad request never touches the
    // connection.
    if (offset < 0) {
      return Result2.failure(ServiceError.invalidArgument("offset must be >= 0"));
    }
    if (limit < 0) {
      return Result2.failure(ServiceError.invalidArgument("limit must be >= 0"));
    }
    if (startPageIndexInclusive != null && startPageIndexInclusive < 0) {
      return Result2.failure(
          ServiceError.invalidArgument("startPageIndexInclusive must be >= 0"));
    }
    if (endPageIndexInclusive != null && endPageIndexInclusive < 0) {
      return Result2.failure(
          ServiceError.invalidArgument("endPageIndexInclusive must be >= 0"));
    }
    if (startPageIndexInclusive != null
        && endPageIndexInclusive != null
        && startPageIndexInclusive > endPageIndexInclusive) {
      return Result2.failure(
          ServiceError.invalidArgument(
              "startPageIndexInclusive must be <= endPageIndexInclusive"));
    }
    if (dpi != null && dpi <= 0) {
      return Result2.failure(ServiceError.invalidArgument("dpi must be > 0"));
    }
    // The content type is normalized the same way as stored values; a blank string is rejected
    // rather than treated as no filter.
    String normalizedContentType = null;
    if (contentType != null) {
      var contentTypeResult = normalizeContentType(contentType);
      if (contentTypeResult.isError()) {
        return Result2.failure(contentTypeResult.getError());
      }
      normalizedContentType = contentTypeResult.getValue();
    }

    DSLContext create = DSL.using(connection, SQLDialect.POSTGRES);
    // One Condition is built and reused by both the page query and the fallback count, so the
    // total always describes the same filter.
    Condition where = MEMORY_ID.eq(memoryId);
    if (startPageIndexInclusive != null) {
      where = where.and(PAGE_INDEX.ge(startPageIndexInclusive));
    }
    if (endPageIndexInclusive != null) {
      where = where.and(PAGE_INDEX.le(endPageIndexInclusive));
    }
    if (dpi != null) {
      where = where.and(DPI.eq(dpi));
    }
    if (normalizedContentType != null) {
      where = where.and(CONTENT_TYPE.eq(normalizedContentType));
    }

    try {
      // The window count is computed over all matching rows before LIMIT and OFFSET; for example,
      // with 37 matches, offset 20 and limit 10, each of the 10 rows carries total_count 37.
      Field<Integer> totalCountField = DSL.count().over().as("total_count");
      var select = create.selectQuery();
      select.addFrom(TABLE);
      select.addSelect(selectColumns(includeImageContent));
      select.addSelect(totalCountField);
      select.addConditions(where);
      addDefaultOrder(select);
      // A limit of 0 yields no rows, which is why the count fallback below covers limit == 0.
      select.addLimit(limit);
      select.addOffset(offset);

      try (ResultSet resultSet = select.fetchResultSet()) {
        List<PageImage> records = new ArrayList<>();
        long totalCount = 0L;
        while (resultSet.next()) {
          var readResult = readPageImage(resultSet);
          if (readResult.isError()) {
            return Result2.failure(readResult.getError());
          }
          records.add(readResult.getValue());
          // Every row carries the same window value, so it is read only once; later rows skip the
          // column.
          if (totalCount == 0L) {
            long value = resultSet.getLong("total_count");
            if (!resultSet.wasNull()) {
              totalCount = value;
            }
          }
        }
        // No rows means no window count; query the total separately.
        if (records.isEmpty() && (offset > 0 || limit == 0)) {
          Long count =
              create
                  .selectCount()
                  .from(TABLE)
                  .where(where)
                  .fetchOne(0, Long.class);
          // fetchOne yields null if no row comes back, which is mapped to 0.
          totalCount = count == null ? 0L : count;
        }
        return Result2.success(new PageImagePage(records, totalCount));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    } catch (DataAccessException e) {
      return fromDataAccess(e);
    }
  }

  // ---------- validation ----------

  public static Result2<PageKey> validatePageKey(
      int pageIndex, int dpi, @Nullable String contentType) {
    // Requires a non-negative page index, a positive dpi and a non-blank content type, and returns
    // the normalized key.
    if (pageIndex < 0) {
      return Result2.failure(ServiceError.invalidArgument("page_index must be >= 0"));
    }
    if (dpi <= 0) {
      return Result2.failure(ServiceError.invalidArgument("dpi must be > 0"));
    }
    var contentTypeResult = normalizeContentType(contentType);
    if (contentTypeResult.isError()) {
      return Result2.failure(contentTypeResult.getError());
    }
    return Result2.success(new PageKey(pageIndex, dpi, contentTypeResult.getValue()));
  }

  /**
   * A null dpi or content type is allowed and kept as null; a blank content type is reported with
   * its own message instead of the "required" one from normalizeContentType.
   */
  public static Result2<PageFilter> validatePageFilter(
      int pageIndex, @Nullable Integer dpi, @Nullable String contentType) {
    if (pageIndex < 0) {
      return Result2.failure(ServiceError.invalidArgument("page_index must be >= 0"));
    }
    if (dpi != null && dpi <= 0) {
      return Result2.failure(ServiceError.invalidArgument("dpi must be > 0"));
    }
    @Nullable String normalizedContentType = null;
    if (contentType != null) {
      var contentTypeResult = normalizeContentType(contentType);
      if (contentTypeResult.isError()) {
        return Result2.failure(
            ServiceError.invalidArgument("content_type must be non-blank when provided"));
      }
      normalizedContentType = contentTypeResult.getValue();
    }
    return Result2.success(new PageFilter(pageIndex, dpi, normalizedContentType));
  }

  // ---------- writes ----------

  public static Result2<Integer> save(Connection connection, PageImage pageImage) {
    // A plain save upserts by default.
    return save(connection, pageImage, ConflictMode.UPSERT);
  }

  public static Result2<Integer> save(
      Connection connection, PageImage pageImage, ConflictMode saveMode) {
    var validateResult = validateForSave(pageImage);
    if (validateResult.isError()) {
      return Result2.failure(validateResult.getError());
    }
    String normalizedContentType = validateResult.getValue();
    // Any mode other than FAIL_ON_CONFLICT uses the upsert statement.
    String sql = saveMode == ConflictMode.FAIL_ON_CONFLICT ? INSERT_SQL : UPSERT_SQL;
    // Runs directly on the caller's connection with no transaction handling of its own; in
    // auto-commit mode the row is committed at once.
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      bindParams(ps, pageImage, normalizedContentType);
      return Result2.success(ps.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  public static Result2<Integer> saveAll(
      Connection connection, @Nullable Iterable<@Nullable PageImage> pageImages) {
    return saveAll(connection, pageImages, ConflictMode.UPSERT);
  }

  public static Result2<Integer> saveAll(
      Connection connection,
      @Nullable Iterable<@Nullable PageImage> pageImages,
      ConflictMode saveMode) {
    // A null iterable is a no-op that leaves auto-commit untouched; an empty one still goes
    // through the transaction setup below and reports 0.
    if (pageImages == null) {
      return Result2.success(0);
    }
    String sql = saveMode == ConflictMode.FAIL_ON_CONFLICT ? INSERT_SQL : UPSERT_SQL;
    int affected = 0;
    int pending = 0;
    // These two flags record how this call must undo its work: roll back the transaction it
    // opened, or roll back to its own savepoint inside the caller's transaction.
    boolean autoCommitChanged = false;
    Savepoint savepoint = null;
    Result2<Integer> outcome = null;
    try {
      // Turning auto-commit off makes all batches commit together, so a failure in a later batch
      // also undoes rows sent in earlier batches.
      if (connection.getAutoCommit()) {
        connection.setAutoCommit(false);
        autoCommitChanged = true;
      } else {
        savepoint = connection.setSavepoint("memory_page_image_save_all");
      }
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        // Each element is checked just before it is bound; the first null or invalid element stops
        // the loop, and the failure path below rolls back batches already executed.
        for (PageImage pageImage : pageImages) {
          if (pageImage == null) {
            outcome =
                Result2.failure(
                    ServiceError.invalidArgument("pageImages must not contain null elements"));
            break;
          }
          var validateResult = validateForSave(pageImage);
          if (validateResult.isError()) {
            outcome = Result2.failure(validateResult.getError());
            break;
          }
          bindParams(ps, pageImage, validateResult.getValue());
          ps.addBatch();
          pending++;
          // Flushing mid-loop bounds the statement's pending parameter sets at BATCH_SIZE.
          if (pending >= BATCH_SIZE) {
            var batchResult = summarizeBatch(ps.executeBatch());
            if (batchResult.isError()) {
              outcome = Result2.failure(batchResult.getError());
              break;
            }
            affected += batchResult.getValue();
            pending = 0;
          }
        }
        // The remainder is flushed only if nothing failed, so a failed run never sends its partial
        // last batch.
        if (outcome == null && pending > 0) {
          var batchResult = summarizeBatch(ps.executeBatch());
          if (batchResult.isError()) {
            outcome = Result2.failure(batchResult.getError());
          } else {
            affected += batchResult.getValue();
          }
        }
      }
      if (outcome == null) {
        outcome = Result2.success(affected);
      }
      if (outcome.isOk()) {
        if (autoCommitChanged) {
          connection.commit();
        } else if (savepoint != null) {
          try {
            connection.releaseSavepoint(savepoint);
          } catch (SQLException ignored) {
            Logger.warn(ignored, "Failed to release memory_page_image saveAll savepoint");
          }
        }
      } else {
        if (autoCommitChanged) {
          connection.rollback();
        } else if (savepoint != null) {
          connection.rollback(savepoint);
        } else {
          Logger.warn(
              "saveAll failed but no savepoint was available; caller-managed transaction was not rolled back");
        }
      }
      return outcome;
    } catch (SQLException e) {
      if (autoCommitChanged) {
        try {
          connection.rollback();
        } catch (SQLException rollbackErr) {
          e.addSuppressed(rollbackErr);
        }
      } else if (savepoint != null) {
        try {
          connection.rollback(savepoint);
        } catch (SQLException rollbackErr) {
          e.addSuppressed(rollbackErr);
        }
      }
      return SqlErrors.failed(e);
    } finally {
      // Auto-commit is restored only when this call turned it off, and only after commit or
      // rollback has run.
      if (autoCommitChanged) {
        try {
          connection.setAutoCommit(true);
        } catch (SQLException resetErr) {
          Logger.warn(resetErr, "Failed to restore autoCommit after memory_page_image batch save");
        }
      }
    }
  }

  /**
   * Transaction-composable helper that persists page-image renditions and updates memory state.
   *
   * <p>Runs in its own transaction when the connection is in auto-commit mode; otherwise it works
   * inside the caller's transaction under a savepoint.
   */
  public static Result2<Integer> syncMemoryState(
      Connection connection,
      UUID memoryId,
      @Nullable List<@Nullable PageImage> pageImages,
      ConflictMode saveMode,
      MemoryRecord.ProcessingStatus pageImageStatus,
      UUID updatedById) {
    // A status must be chosen explicitly, because it is written straight into the memory row.
    if (pageImageStatus == MemoryRecord.ProcessingStatus.UNSPECIFIED) {
      return Result2.failure(ServiceError.invalidArgument("pageImageStatus must be specified"));
    }
    // All elements are checked before any transaction work. saveAll does not compare memoryId, so
    // this check keeps rows of other memories out of the recount; a null memoryId on an element
    // also fails here.
    if (pageImages != null) {
      for (PageImage pageImage : pageImages) {
        if (pageImage == null) {
          return Result2.failure(
              ServiceError.invalidArgument("pageImages must not contain null elements"));
        }
        if (!memoryId.equals(pageImage.memoryId())) {
          return Result2.failure(
              ServiceError.invalidArgument("All pageImages must belong to the provided memoryId"));
        }
      }
    }

    boolean autoCommitChanged = false;
    Savepoint savepoint = null;
    try {
      // In auto-commit mode the whole sync becomes one transaction; otherwise a savepoint scopes
      // it inside the caller's transaction.
      if (connection.getAutoCommit()) {
        connection.setAutoCommit(false);
        autoCommitChanged = true;
      } else {
        savepoint = connection.setSavepoint("memory_page_image_state_sync");
      }

      // The connection is now never in auto-commit, so saveAll sets its own nested savepoint, and
      // the outer rollback below can still undo its committed-to-savepoint work.
      var saveResult = saveAll(connection, pageImages, saveMode);
      if (saveResult.isError()) {
        rollbackState(connection, autoCommitChanged, savepoint);
        return Result2.failure(saveResult.getError());
      }

      // Counting inside the same transaction sees the rows just written, plus any rows saved
      // earlier for this memory.
      var countResult = countByMemory(connection, memoryId);
      if (countResult.isError()) {
        rollbackState(connection, autoCommitChanged, savepoint);
        return Result2.failure(countResult.getError());
      }

      // If no memory row matches, updateMemoryState fails with notFound and the saved images are
      // rolled back too.
      var updateStateResult =
          updateMemoryState(
              connection, memoryId, pageImageStatus, countResult.getValue(), updatedById);
      if (updateStateResult.isError()) {
        rollbackState(connection, autoCommitChanged, savepoint);
        return Result2.failure(updateStateResult.getError());
      }

      if (autoCommitChanged) {
        connection.commit();
      } else if (savepoint != null) {
        try {
          connection.releaseSavepoint(savepoint);
        } catch (SQLException ignored) {
          Logger.warn(ignored, "Failed to release memory_page_image_state_sync savepoint");
        }
      }
      // Returns the row count from saveAll, not from the memory update.
      return Result2.success(saveResult.getValue());
    } catch (SQLException e) {
      try {
        // rollbackState can itself throw; that error is attached to the original one.
        rollbackState(connection, autoCommitChanged, savepoint);
      } catch (SQLException rollbackErr) {
        e.addSuppressed(rollbackErr);
      }
      return SqlErrors.failed(e);
    } finally {
      if (autoCommitChanged) {
        try {
          connection.setAutoCommit(true);
        } catch (SQLException resetErr) {
          Logger.warn(resetErr, "Failed to restore autoCommit after memory_page_image state sync");
        }
      }
    }
  }

  // ---------- counts / deletes ----------

  /**
   * Counts rows in {@code lanvivio.memory_page_image} for the given memory.
   */
  public static Result2<Integer> countByMemory(Connection connection, UUID memoryId) {
    // Only DataAccessException is caught, since jOOQ wraps JDBC errors from this query.
    DSLContext create = DSL.using(connection, SQLDialect.POSTGRES);
    try {
      Integer count =
          create
              .selectCount()
              .from(TABLE)
              .where(MEMORY_ID.eq(memoryId))
              .fetchOne(0, Integer.class);
      // A missing count row is reported as 0.
      return Result2.success(count == null ? 0 : count);
    } catch (DataAccessException e) {
      return fromDataAccess(e);
    }
  }

  public static Result2<Integer> deleteById(Connection connection, UUID pageImageId) {
    DSLContext create = DSL.using(connection, SQLDialect.POSTGRES);
    try {
      // Returns 0 when no row has that id, rather than a notFound error.
      int count = create.deleteFrom(TABLE).where(PAGE_IMAGE_ID.eq(pageImageId)).execute();
      return Result2.success(count);
    } catch (DataAccessException e) {
      return fromDataAccess(e);
    }
  }

  public static Result2<Integer> deleteByMemory(Connection connection, UUID memoryId) {
    DSLContext create = DSL.using(connection, SQLDialect.POSTGRES);
    try {
      // Removes every rendition of the memory and returns how many rows went; the memory row's
      // page_image_count is not changed here.
      int count = create.deleteFrom(TABLE).where(MEMORY_ID.eq(memoryId)).execute();
      return Result2.success(count);
    } catch (DataAccessException e) {
      return fromDataAccess(e);
    }
  }

  // ---------- result mapping ----------

  private static List<SelectFieldOrAsterisk> selectColumns(boolean includeImageContent) {
    // Column order and labels must match what readPageImage reads by name. When bytes are
    // excluded, a PostgreSQL NULL::bytea cast keeps the image_content label present so getBytes
    // returns null instead of failing.
    return List.of(
        PAGE_IMAGE_ID,
        MEMORY_ID,
        PAGE_INDEX,
        DPI,
        CONTENT_TYPE,
        includeImageContent
            ? IMAGE_CONTENT.as("image_content")
            : DSL.field("NULL::bytea", byte[].class).as("image_content"),
        IMAGE_CONTENT_LENGTH,
        IMAGE_CONTENT_SHA256,
        CREATED_AT,
        UPDATED_AT,
        CREATED_BY_ID,
        UPDATED_BY_ID);
  }

  private static void addDefaultOrder(
      org.jooq.SelectQuery<org.jooq.Record> select) {
    // page_image_id as the last sort key makes the order total, so offset paging does not repeat
    // or skip rows between calls.
    select.addOrderBy(PAGE_INDEX.asc(), DPI.asc(), CONTENT_TYPE.asc(), PAGE_IMAGE_ID.asc());
  }

  private static Result2<List<PageImage>> readList(ResultSet resultSet) throws SQLException {
    List<PageImage> results = new ArrayList<>();
    while (resultSet.next()) {
      var readResult = readPageImage(resultSet);
      if (readResult.isError()) {
        return Result2.failure(readResult.getError());
      }
      results.add(readResult.getValue());
    }
    // The returned list is immutable.
    return Result2.success(ImmutableList.copyOf(results));
  }

  /**
   * Columns are read by label. Identity, page key and audit columns must be present and non-null,
   * or the row is an internal error; image bytes, length and hash may be null.
   */
  private static Result2<PageImage> readPageImage(ResultSet resultSet) throws SQLException {
    var idResult = TimestampConverter.readUuid(resultSet, "page_image_id");
    if (idResult.isError()) {
      return Result2.failure(idResult.getError());
    }
    var memoryIdResult = TimestampConverter.readUuid(resultSet, "memory_id");
    if (memoryIdResult.isError()) {
      return Result2.failure(memoryIdResult.getError());
    }
    int pageIndex = resultSet.getInt("page_index");
    if (resultSet.wasNull()) {
      return Result2.failure(ServiceError.internal("NULL page_index returned from memory_page_image"));
    }
    int dpi = resultSet.getInt("dpi");
    if (resultSet.wasNull()) {
      return Result2.failure(ServiceError.internal("NULL dpi returned from memory_page_image"));
    }
    String contentType = resultSet.getString("content_type");
    if (contentType == null) {
      return Result2.failure(
          ServiceError.internal("NULL content_type returned from memory_page_image"));
    }
    byte[] imageContent = resultSet.getBytes("image_content");
    Long imageContentLength = null;
    // getLong returns 0 for SQL NULL, so wasNull is what separates a missing length from a real 0.
    long lengthValue = resultSet.getLong("image_content_length");
    if (!resultSet.wasNull()) {
      imageContentLength = lengthValue;
    }
    byte[] imageContentSha256 = resultSet.getBytes("image_content_sha256");

    var createdAtResult = TimestampConverter.readTimestamp(resultSet, "created_at");
    if (createdAtResult.isError()) {
      return Result2.failure(createdAtResult.getError());
    }
    var updatedAtResult = TimestampConverter.readTimestamp(resultSet, "updated_at");
    if (updatedAtResult.isError()) {
      return Result2.failure(updatedAtResult.getError());
    }
    var createdByResult = TimestampConverter.readUuid(resultSet, "created_by_id");
    if (createdByResult.isError()) {
      return Result2.failure(createdByResult.getError());
    }
    var updatedByResult = TimestampConverter.readUuid(resultSet, "updated_by_id");
    if (updatedByResult.isError()) {
      return Result2.failure(updatedByResult.getError());
    }

    // Audit fields are grouped into one AuditInfo held by the PageImage.
    AuditInfo auditInfo =
        new AuditInfo(
            createdAtResult.getValue(),
            updatedAtResult.getValue(),
            createdByResult.getValue(),
            updatedByResult.getValue());

    return Result2.success(
        new PageImage(
            idResult.getValue(),
            memoryIdResult.getValue(),
            pageIndex,
            dpi,
            contentType,
            imageContent,
            imageContentLength,
            imageContentSha256,
            auditInfo));
  }

  // ---------- utils ----------

  private static Result2<String> normalizeContentType(@Nullable String contentType) {
    if (contentType == null) {
      return Result2.failure(ServiceError.invalidArgument("content_type is required"));
    }
    // Locale.ROOT keeps lower-casing independent of the default locale; under a Turkish locale,
    // "IMAGE" would otherwise lower-case with a dotless i.
    String normalized = contentType.trim().toLowerCase(Locale.ROOT);
    if (normalized.isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("content_type is required"));
    }
    return Result2.success(normalized);
  }

  private static Result2<String> validateForSave(PageImage pageImage) {
    // Returns the normalized content type, which bindParams writes instead of the caller's raw
    // value.
    var keyResult = validatePageKey(pageImage.pageIndex(), pageImage.dpi(), pageImage.contentType());
    if (keyResult.isError()) {
      return Result2.failure(keyResult.getError());
    }
    // Empty byte arrays are rejected just like null ones.
    if (pageImage.imageContent() == null || pageImage.imageContent().length == 0) {
      return Result2.failure(
          ServiceError.invalidArgument("imageContent must be non-null and non-empty"));
    }
    return Result2.success(keyResult.getValue().contentType());
  }

  private static Result2<Integer> updateMemoryState(
      Connection connection,
      UUID memoryId,
      MemoryRecord.ProcessingStatus pageImageStatus,
      int pageImageCount,
      UUID updatedById) {
    try (PreparedStatement ps = connection.prepareStatement(UPDATE_MEMORY_STATE_SQL)) {
      // The status is sent as its enum constant name with Types.OTHER, leaving the server to
      // convert the text to the column's declared type.
      ps.setObject(1, pageImageStatus.name(), java.sql.Types.OTHER);
      ps.setInt(2, pageImageCount);
      ps.setObject(3, updatedById);
      ps.setObject(4, memoryId);
      int updated = ps.executeUpdate();
      // Zero updated rows means no memory row has this id.
      if (updated == 0) {
        return Result2.failure(
            ServiceError.notFound("Memory not found while updating page-image state: " + memoryId));
      }
      return Result2.success(updated);
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Undoes either the whole transaction this code opened or only the work since its savepoint,
   * leaving earlier work in the caller's transaction intact.
   */
  private static void rollbackState(
      Connection connection, boolean autoCommitChanged, @Nullable Savepoint savepoint)
      throws SQLException {
    if (autoCommitChanged) {
      connection.rollback();
    } else if (savepoint != null) {
      connection.rollback(savepoint);
    } else {
      Logger.warn(
          "Atomic memory_page_image state helper failed without savepoint in caller-managed transaction");
    }
  }

  private static void bindParams(
      PreparedStatement ps, PageImage pageImage, String normalizedContentType) throws SQLException {
    // Positions 1 to 10 follow the column list shared by INSERT_SQL and UPSERT_SQL.
    ps.setObject(1, pageImage.id());
    ps.setObject(2, pageImage.memoryId());
    ps.setInt(3, pageImage.pageIndex());
    ps.setInt(4, pageImage.dpi());
    ps.setString(5, normalizedContentType);
    ps.setBytes(6, pageImage.imageContent());
    // On an upsert conflict, only positions 6, 8 and 10 affect the stored row.
    ps.setTimestamp(7, TimestampConverter.toSqlTimestamp(pageImage.auditInfo().getCreatedAt()));
    ps.setTimestamp(8, TimestampConverter.toSqlTimestamp(pageImage.auditInfo().getUpdatedAt()));
    ps.setObject(9, pageImage.auditInfo().getCreatedById());
    ps.setObject(10, pageImage.auditInfo().getUpdatedById());
  }

  /**
   * Any EXECUTE_FAILED entry fails the whole batch. SUCCESS_NO_INFO counts as one row; for
   * example, [1, SUCCESS_NO_INFO, 1] sums to 3.
   */
  private static Result2<Integer> summarizeBatch(int[] results) {
    int affected = 0;
    for (int result : results) {
      if (result == java.sql.Statement.EXECUTE_FAILED) {
        return Result2.failure(
            ServiceError.internal("Failed to execute memory_page_image batch"));
      }
      if (result == java.sql.Statement.SUCCESS_NO_INFO) {
        affected += 1;
      } else if (result > 0) {
        affected += result;
      }
    }
    return Result2.success(affected);
  }

  /**
   * Unwraps jOOQ's exception so JDBC errors get the same mapping as the plain JDBC paths;
   * otherwise the exception itself becomes the failure.
   */
  private static <T> Result2<T> fromDataAccess(DataAccessException e) {
    if (e.getCause() instanceof SQLException sqlException) {
      return SqlErrors.failed(sqlException);
    }
    return Result2.failure(e);
  }

  /**
   * One page of listPage results plus the total match count, used to work out paging links.
   */
  public static class PageImagePage {
    private final List<PageImage> pageImages;
    private final long totalCount;

    public PageImagePage(List<PageImage> pageImages, long totalCount) {
      // Copied into a Guava ImmutableList, which rejects null elements.
      this.pageImages = ImmutableList.copyOf(pageImages);
      this.totalCount = totalCount;
    }

    public List<PageImage> pageImages() {
      return pageImages;
    }

    public long totalCount() {
      return totalCount;
    }

    /**
     * True while rows remain past this page; for example, offset 20, 10 rows and total 37 give 30
     * < 37, so true.
     */
    public boolean hasMore(int offset, int limit) {
      if (limit <= 0) {
        return false;
      }
      return offset + pageImages.size() < totalCount;
    }

    /**
     * Returns the offset of the next page or -1; the same example gives 20 + min(10, 10) = 30.
     */
    public int nextOffset(int offset, int limit) {
      if (limit <= 0) {
        return -1;
      }
      if (hasMore(offset, limit)) {
        return offset + Math.min(limit, pageImages.size());
      }
      return -1;
    }
  }

  /**
   * Fully specified rendition key with the content type already normalized.
   */
  public record PageKey(int pageIndex, int dpi, String contentType) {}

  /**
   * A null dpi or contentType means that column is not filtered.
   */
  public record PageFilter(
      int pageIndex, @Nullable Integer dpi, @Nullable String contentType) {}
}
