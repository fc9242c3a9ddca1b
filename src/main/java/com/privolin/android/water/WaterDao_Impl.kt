/*
 * Stores and reads water entries in the water_entries table through Room's statement API. Two
 * insert adapters built in init serve insert, which aborts on conflict, and upsertAll, which
 * replaces on conflict; suspend reads and writes run through performSuspending, and
 * observeForRange returns a Flow that re-queries whenever the table changes. softDelete never
 * removes a row: it flags it and bumps updatedAt, changedSince reports every row touched after a
 * timestamp including those flags, and deleteOlderThan later purges old flagged rows. Every
 * prepared statement is closed in a finally block, even when binding or reading throws.
 */
package com.privolin.android.water

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements WaterDao over water_entries; every read maps the six columns back into a
 * WaterEntry in constructor order.
 */
@Suppress("UNCHECKED_CAST")
public class WaterDao_Impl(
  __db: RoomDatabase,
) : WaterDao {
  /**
   * Database every method runs its statements on; assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Used by insert: a conflicting row makes the statement abort and the call throw instead of
   * overwriting.
   */
  private val __insertAdapterOfWaterEntry: EntityInsertAdapter<WaterEntry>

  /**
   * Used by upsertAll: on a conflict SQLite deletes the existing row and writes the new one, so a
   * repeated key overwrites rather than fails.
   */
  private val __insertAdapterOfWaterEntry_1: EntityInsertAdapter<WaterEntry>

  init {
    this.__db = __db
    this.__insertAdapterOfWaterEntry = object : EntityInsertAdapter<WaterEntry>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity not yet saved gets its id from
      // SQLite if id is the table's integer primary key; any other id is written as given.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `water_entries` (`id`,`uuid`,`updatedAt`,`deleted`,`epochMs`,`amountMl`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WaterEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.updatedAt)
        // The Boolean is kept as 0 or 1; reads treat any nonzero value as true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.epochMs)
        statement.bindLong(6, entity.amountMl.toLong())
      }
    }
    this.__insertAdapterOfWaterEntry_1 = object : EntityInsertAdapter<WaterEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `water_entries` (`id`,`uuid`,`updatedAt`,`deleted`,`epochMs`,`amountMl`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Binds the same six values in the same order as the abort adapter; both must stay in step
      // with the column list in their INSERT.
      protected override fun bind(statement: SQLiteStatement, entity: WaterEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.updatedAt)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.epochMs)
        statement.bindLong(6, entity.amountMl.toLong())
      }
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, in-transaction true); a duplicate key
   * throws from the abort adapter.
   */
  public override suspend fun insert(entry: WaterEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaterEntry.insert(_connection, entry)
  }

  /**
   * Read-only and outside a transaction. With no ORDER BY, LIMIT 1 picks an unspecified row if
   * several share the uuid, soft-deleted rows are returned as well, and no match gives null.
   */
  public override suspend fun byUuid(uuid: String): WaterEntry? {
    val _sql: String = "SELECT * FROM water_entries WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        // Indexes are looked up by name on the SELECT * result, so a renamed or dropped column
        // throws here rather than reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfAmountMl: Int = getColumnIndexOrThrow(_stmt, "amountMl")
        val _result: WaterEntry?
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
          val _tmpEpochMs: Long
          _tmpEpochMs = _stmt.getLong(_columnIndexOfEpochMs)
          val _tmpAmountMl: Int
          _tmpAmountMl = _stmt.getLong(_columnIndexOfAmountMl).toInt()
          _result = WaterEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpAmountMl)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed even when binding or mapping throws, so the statement is not left open on the
        // connection.
        _stmt.close()
      }
    }
  }

  /**
   * The whole list goes in one transaction, so a failure partway leaves none of it written; an
   * empty list writes nothing.
   */
  public override suspend fun upsertAll(entries: List<WaterEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaterEntry_1.insert(_connection, entries)
  }

  public override suspend fun changedSince(since: Long): List<WaterEntry> {
    // Strictly greater: since = 500 skips a row stamped 500 and returns one stamped 501.
    // Soft-deleted rows are included, and with no ORDER BY the list comes back in whatever order
    // SQLite yields.
    val _sql: String = "SELECT * FROM water_entries WHERE updatedAt > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfAmountMl: Int = getColumnIndexOrThrow(_stmt, "amountMl")
        val _result: MutableList<WaterEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterEntry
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
          val _tmpEpochMs: Long
          _tmpEpochMs = _stmt.getLong(_columnIndexOfEpochMs)
          val _tmpAmountMl: Int
          _tmpAmountMl = _stmt.getLong(_columnIndexOfAmountMl).toInt()
          _item = WaterEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpAmountMl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeForRange(startEpochMs: Long, endEpochMs: Long): Flow<List<WaterEntry>> {
    // Half-open range: with start 1000 and end 2000 a row at 1000 is included and one at 2000 is
    // not, so adjacent ranges sharing a bound never count a row twice. Deleted rows are left out.
    val _sql: String = "SELECT * FROM water_entries WHERE deleted = 0 AND epochMs >= ? AND epochMs < ? ORDER BY epochMs ASC"
    // The Flow runs the query again and emits a new list each time water_entries is written, so a
    // softDelete drops the row from the next list.
    return createFlow(__db, false, arrayOf("water_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startEpochMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endEpochMs)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfAmountMl: Int = getColumnIndexOrThrow(_stmt, "amountMl")
        val _result: MutableList<WaterEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterEntry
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
          val _tmpEpochMs: Long
          _tmpEpochMs = _stmt.getLong(_columnIndexOfEpochMs)
          val _tmpAmountMl: Int
          _tmpAmountMl = _stmt.getLong(_columnIndexOfAmountMl).toInt()
          _item = WaterEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpAmountMl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the row and marks it deleted with updatedAt = now, so changedSince with any since below
   * now reports it while observeForRange stops showing it; an unknown id changes nothing and does
   * not throw.
   */
  public override suspend fun softDelete(id: Long, now: Long) {
    val _sql: String = "UPDATE water_entries SET deleted = 1, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(cutoffEpochMs: Long, syncedThrough: Long) {
    // Hard-deletes only rows already marked deleted whose epochMs is before cutoffEpochMs and
    // whose updatedAt is before syncedThrough. With cutoff 5000 and syncedThrough 9000, a deleted
    // row at epochMs 4000 updated at 8000 is removed, while the same row updated at 9000 stays and
    // remains visible to changedSince. Live rows are never touched.
    val _sql: String = "DELETE FROM water_entries WHERE deleted = 1 AND epochMs < ? AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoffEpochMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, syncedThrough)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field maps to a column directly through the bind and get calls above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
