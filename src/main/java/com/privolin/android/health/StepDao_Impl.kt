/*
 * Implements StepDao on a RoomDatabase with hand-bound SQL for the step_entries table. Writes go
 * through one upsert adapter built in init: it inserts each entry and, when the insert conflicts
 * with an existing row, updates that row by id instead. Each read prepares a statement on a
 * connection lent by performSuspending or createFlow, binds arguments by 1-based position, and
 * resolves column indexes by name. It then maps each row into a StepEntry and closes the statement
 * in finally. observeRange is the only live query and the only read that hides soft-deleted rows;
 * byDate, changedSince and byUuid return them too.
 */
package com.privolin.android.health

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class StepDao_Impl(
  __db: RoomDatabase,
) : StepDao {
  /**
   * Database whose connections the upsert and every query run on; it is set once in init from the
   * constructor argument.
   */
  private val __db: RoomDatabase

  /**
   * Pairs the insert and update statements below: upsert tries the insert first and falls back to
   * the update for an entry whose row already exists.
   */
  private val __upsertAdapterOfStepEntry: EntityUpsertAdapter<StepEntry>
  init {
    this.__db = __db
    this.__upsertAdapterOfStepEntry = EntityUpsertAdapter<StepEntry>(object : EntityInsertAdapter<StepEntry>() {
      // nullif(?, 0) turns an id of 0, the StepEntry default, into NULL so SQLite assigns the next
      // rowid; any other id is inserted as given.
      protected override fun createQuery(): String =
          "INSERT INTO `step_entries` (`id`,`uuid`,`updatedAt`,`deleted`,`dateIso`,`steps`,`source`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Placeholder order must match the column list in the insert query, from 1 for id through 7
      // for source.
      protected override fun bind(statement: SQLiteStatement, entity: StepEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.updatedAt)
        // SQLite has no boolean type, so deleted is stored as 1 or 0; the readers turn any nonzero
        // value back into true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.dateIso)
        statement.bindLong(6, entity.steps)
        // source is the only nullable field, so a null value needs an explicit bindNull instead of
        // bindText.
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSource)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<StepEntry>() {
      // Rewrites every column, id included, on the row whose id matches, so after the update the
      // row equals the entity field for field.
      protected override fun createQuery(): String =
          "UPDATE `step_entries` SET `id` = ?,`uuid` = ?,`updatedAt` = ?,`deleted` = ?,`dateIso` = ?,`steps` = ?,`source` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StepEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.updatedAt)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.dateIso)
        statement.bindLong(6, entity.steps)
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSource)
        }
        // The eighth placeholder is the WHERE id; because it is the same id bound at position 1,
        // the primary key never changes here.
        statement.bindLong(8, entity.id)
      }
    })
  }

  /**
   * The arguments (false, true) ask for a writable connection inside one transaction, so the whole
   * list lands together and a failure partway rolls back the earlier entries.
   */
  public override suspend fun upsertAll(entries: List<StepEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfStepEntry.upsert(_connection, entries)
  }

  /**
   * Both bounds are inclusive and compared as text, so dates order correctly only when every value
   * uses the same fixed-width, zero-padded form.
   */
  public override fun observeRange(startIso: String, endIso: String): Flow<List<StepEntry>> {
    val _sql: String =
        "SELECT * FROM step_entries WHERE deleted = 0 AND dateIso >= ? AND dateIso <= ? ORDER BY dateIso"
    // The flow reruns this block whenever Room reports a change to step_entries, emitting a fresh
    // list each time; false means the read runs outside a transaction.
    return createFlow(__db, false, arrayOf("step_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, startIso)
        _argIndex = 2
        _stmt.bindText(_argIndex, endIso)
        // Indexes are resolved by name once before the loop rather than per row; a missing column
        // throws here instead of mapping wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDateIso: Int = getColumnIndexOrThrow(_stmt, "dateIso")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<StepEntry> = mutableListOf()
        // step() advances one row and returns false after the last, so a range with no live rows
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: StepEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDateIso: String
          _tmpDateIso = _stmt.getText(_columnIndexOfDateIso)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          // The null check must come first so that a NULL source maps to null instead of being
          // read as text.
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          _item = StepEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpDateIso,_tmpSteps,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row for the date, soft-deleted or not, because the query does not filter on
   * deleted; returns null when no row matches.
   */
  public override suspend fun byDate(dateIso: String): StepEntry? {
    val _sql: String = "SELECT * FROM step_entries WHERE dateIso = ? LIMIT 1"
    // The arguments (true, false) mean a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, dateIso)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDateIso: Int = getColumnIndexOrThrow(_stmt, "dateIso")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: StepEntry?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDateIso: String
          _tmpDateIso = _stmt.getText(_columnIndexOfDateIso)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          _result = StepEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpDateIso,_tmpSteps,_tmpSource)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict, so with since = 1000 a row stamped 1000 is skipped and one stamped
   * 1001 is returned. Deleted rows are included, so callers see removals as well as edits.
   */
  public override suspend fun changedSince(since: Long): List<StepEntry> {
    val _sql: String = "SELECT * FROM step_entries WHERE updatedAt > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDateIso: Int = getColumnIndexOrThrow(_stmt, "dateIso")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<StepEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: StepEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDateIso: String
          _tmpDateIso = _stmt.getText(_columnIndexOfDateIso)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          _item = StepEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpDateIso,_tmpSteps,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single row by uuid, soft-deleted rows included; returns null when none matches.
   */
  public override suspend fun byUuid(uuid: String): StepEntry? {
    val _sql: String = "SELECT * FROM step_entries WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfDateIso: Int = getColumnIndexOrThrow(_stmt, "dateIso")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: StepEntry?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpDateIso: String
          _tmpDateIso = _stmt.getText(_columnIndexOfDateIso)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          _result = StepEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpDateIso,_tmpSteps,_tmpSource)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every field maps directly to an INTEGER or TEXT column, with the
     * Boolean converted inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
