/*
 * Stores and reads weight entries in weight_entries through Room's statement API. insert and
 * upsertAll write through two adapters built in init that differ only in conflict handling, abort
 * versus replace; observeAll and observeLatest return Flows that re-query whenever the table
 * changes, while changedSince and byUuid are one-off suspend reads. softDelete keeps the row and
 * flags it, so reads that skip deleted rows drop it while changedSince still reports it. Weights
 * are Float in the entity and are bound and read as double, widened on write and narrowed on read.
 */
package com.privolin.android.weight

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements WeightDao over weight_entries; every read maps the six columns back into a
 * WeightEntry in constructor order.
 */
@Suppress("UNCHECKED_CAST")
public class WeightDao_Impl(
  __db: RoomDatabase,
) : WeightDao {
  /**
   * Database all statements and Flows run against; assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Backs insert: a constraint conflict aborts the statement and the call throws.
   */
  private val __insertAdapterOfWeightEntry: EntityInsertAdapter<WeightEntry>

  /**
   * Backs upsertAll: a conflicting existing row is deleted and replaced by the incoming one.
   */
  private val __insertAdapterOfWeightEntry_1: EntityInsertAdapter<WeightEntry>

  init {
    this.__db = __db
    this.__insertAdapterOfWeightEntry = object : EntityInsertAdapter<WeightEntry>() {
      // An id of 0 is bound through nullif as NULL, leaving SQLite to pick the id if id is the
      // integer primary key; nonzero ids are stored as given, which is what lets upsertAll replace
      // a row by id.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `weight_entries` (`id`,`uuid`,`updatedAt`,`deleted`,`epochMs`,`weightKg`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WeightEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.updatedAt)
        // Stored as 0 or 1; reads turn any nonzero value back into true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.epochMs)
        // Float widens to double exactly, e.g. 70.3f is stored as 70.30000305175781 and narrows
        // back to 70.3f on read, so a value written here reads back unchanged.
        statement.bindDouble(6, entity.weightKg.toDouble())
      }
    }
    this.__insertAdapterOfWeightEntry_1 = object : EntityInsertAdapter<WeightEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `weight_entries` (`id`,`uuid`,`updatedAt`,`deleted`,`epochMs`,`weightKg`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Same bindings as the abort adapter; both must follow the column order of their INSERT
      // lists.
      protected override fun bind(statement: SQLiteStatement, entity: WeightEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.updatedAt)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.epochMs)
        statement.bindDouble(6, entity.weightKg.toDouble())
      }
    }
  }

  public override fun observeAll(): Flow<List<WeightEntry>> {
    // Live rows only, oldest epochMs first; rows sharing an epochMs come back in no fixed order.
    val _sql: String = "SELECT * FROM weight_entries WHERE deleted = 0 ORDER BY epochMs ASC"
    // The Flow re-runs the query and emits a new list after each write to weight_entries,
    // including softDelete and upsertAll.
    return createFlow(__db, false, arrayOf("weight_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        // Looked up by name on the SELECT * result, so a missing column throws instead of mapping
        // the wrong value.
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _result: MutableList<WeightEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: WeightEntry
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
          val _tmpWeightKg: Float
          // Narrowed from the stored double, reversing the widening in the insert adapters.
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg).toFloat()
          _item = WeightEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpWeightKg)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLatest(): Flow<WeightEntry?> {
    // Newest live row by epochMs, or null when the table has no undeleted rows; a soft-deleted
    // newest row is skipped and the one before it is emitted.
    val _sql: String = "SELECT * FROM weight_entries WHERE deleted = 0 ORDER BY epochMs DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("weight_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _result: WeightEntry?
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
          val _tmpWeightKg: Float
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg).toFloat()
          _result = WeightEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpWeightKg)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun changedSince(since: Long): List<WeightEntry> {
    // Rows with updatedAt strictly after since, deleted ones included, sorted ascending so the
    // last element carries the highest updatedAt; since = 500 skips a row stamped 500. Read-only
    // and outside a transaction.
    val _sql: String = "SELECT * FROM weight_entries WHERE updatedAt > ? ORDER BY updatedAt ASC"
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
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _result: MutableList<WeightEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: WeightEntry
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
          val _tmpWeightKg: Float
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg).toFloat()
          _item = WeightEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpWeightKg)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No ORDER BY, so if several rows share the uuid the one returned is unspecified; no match gives
   * null. Deleted rows are returned too, with deleted = true.
   */
  public override suspend fun byUuid(uuid: String): WeightEntry? {
    val _sql: String = "SELECT * FROM weight_entries WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _result: WeightEntry?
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
          val _tmpWeightKg: Float
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg).toFloat()
          _result = WeightEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpWeightKg)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed on every path, so an exception while mapping does not leave the statement open.
        _stmt.close()
      }
    }
  }

  /**
   * A single row in a write transaction; a duplicate key throws rather than replacing.
   */
  public override suspend fun insert(entry: WeightEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWeightEntry.insert(_connection, entry)
  }

  /**
   * All entries are written in one transaction, so an error partway rolls back the whole list.
   */
  public override suspend fun upsertAll(entries: List<WeightEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWeightEntry_1.insert(_connection, entries)
  }

  /**
   * Flags the row and stamps updatedAt = now, so observeAll and observeLatest drop it on their
   * next emission and changedSince with since below now reports it; an id with no row is a no-op.
   */
  public override suspend fun softDelete(id: Long, now: Long) {
    val _sql: String = "UPDATE weight_entries SET deleted = 1, updatedAt = ? WHERE id = ?"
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

  public companion object {
    /**
     * Empty: each field is converted by the bind and get calls above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
