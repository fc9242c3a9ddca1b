/*
 * Maps the meal_entries table to MealEntry objects for the MealDao interface, using Room's
 * connection helpers on the shared RoomDatabase. The writes (insert, upsertAll, softDelete,
 * deleteOlderThan) run through performSuspending on a writable connection inside a transaction.
 * The one-shot reads run read-only without a transaction, and observeForRange wraps its query in a
 * Flow that runs again whenever meal_entries changes. Each read prepares its SQL, binds arguments
 * by 1-based position, looks up every column index by name, steps through the rows to build
 * MealEntry values, and closes the statement in a finally block. Deletion has two phases:
 * softDelete marks a row as a tombstone with a fresh updatedAt, and deleteOlderThan later removes
 * tombstones that are old enough and no newer than a given sync point.
 */
package com.privolin.android.diary

import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences unchecked-cast warnings for the whole class.
 */
@Suppress("UNCHECKED_CAST")
public class MealDao_Impl(
  __db: RoomDatabase,
) : MealDao {
  /**
   * The database that every method passes to performSuspending or createFlow; connections and
   * transactions come from it per call, and none is held between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert; it writes one MealEntry through whatever connection
   * it is handed.
   */
  private val __insertAdapterOfMealEntry: EntityInsertAdapter<MealEntry>

  /**
   * Pairs an insert adapter with an update adapter; Room's EntityUpsertAdapter tries the insert
   * first and runs the update for that entity only when the insert fails on a unique or primary
   * key conflict.
   */
  private val __upsertAdapterOfMealEntry: EntityUpsertAdapter<MealEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfMealEntry = MealEntryInsertAdapter()
    // The argument order matters: the first adapter is the insert attempt and the second is the
    // fallback update used on conflict.
    this.__upsertAdapterOfMealEntry = EntityUpsertAdapter<MealEntry>(MealEntryUpsertInsertAdapter(), MealEntryUpsertUpdateAdapter())
  }

  /**
   * Runs in a write transaction (read-only false, transaction true), so the row is committed when
   * the call returns or rolled back if the adapter throws; the outcome on a key conflict is
   * decided by MealEntryInsertAdapter.
   */
  public override suspend fun insert(entry: MealEntry): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfMealEntry.insert(_connection, entry)
  }

  /**
   * Every entry is upserted inside one transaction, so an exception part way through also rolls
   * back the entries already written by this call. An empty list writes nothing. Each entry is
   * handled on its own: one that conflicts is updated, and the others are inserted.
   */
  public override suspend fun upsertAll(entries: List<MealEntry>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfMealEntry.upsert(_connection, entries)
  }

  /**
   * Returns a Flow, not a list; the query runs when the Flow is collected and again after each
   * write to meal_entries, and each run emits a fresh full list.
   */
  public override fun observeForRange(startEpochMs: Long, endEpochMs: Long):
      Flow<List<MealEntry>> {
    // The range is half-open. With start 1000 and end 2000, a row at epochMs 1000 is included and
    // one at 2000 is not, so adjacent ranges such as 1000 to 2000 and 2000 to 3000 never share a
    // row. Tombstones are excluded, and the newest entry comes first.
    val _sql: String =
        "SELECT * FROM meal_entries WHERE deleted = 0 AND epochMs >= ? AND epochMs < ? ORDER BY epochMs DESC"
    // The table-name array drives re-emission; if the query is changed to read another table, that
    // table must be added here or changes to it will not trigger a new list.
    return createFlow(__db, false, arrayOf("meal_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement whether the mapping succeeds or throws, so
      // no statement outlives one emission.
      try {
        // Bind positions are 1-based and follow the order of the ? marks in _sql; swapping the two
        // binds would turn the range into epochMs >= end AND epochMs < start, which returns
        // nothing whenever start is below end.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startEpochMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endEpochMs)
        // Column positions are looked up by name once per query, not once per row.
        // getColumnIndexOrThrow throws when a column is missing from the result set, so renaming a
        // schema column fails here loudly instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfFood: Int = getColumnIndexOrThrow(_stmt, "food")
        val _columnIndexOfGrams: Int = getColumnIndexOrThrow(_stmt, "grams")
        val _columnIndexOfKcal: Int = getColumnIndexOrThrow(_stmt, "kcal")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfCarbsG: Int = getColumnIndexOrThrow(_stmt, "carbsG")
        val _columnIndexOfFiberG: Int = getColumnIndexOrThrow(_stmt, "fiberG")
        val _columnIndexOfSugarG: Int = getColumnIndexOrThrow(_stmt, "sugarG")
        val _columnIndexOfNetCarbsG: Int = getColumnIndexOrThrow(_stmt, "netCarbsG")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        // Stays empty when no row matches, so callers receive an empty list and never null.
        val _result: MutableList<MealEntry> = mutableListOf()
        // step moves to the next row and returns false once the result set is exhausted, which
        // ends the loop.
        while (_stmt.step()) {
          val _item: MealEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // deleted is stored as an integer and read back as a Boolean: any nonzero value maps to
          // true, so 1 becomes true and 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpEpochMs: Long
          _tmpEpochMs = _stmt.getLong(_columnIndexOfEpochMs)
          val _tmpFood: String
          _tmpFood = _stmt.getText(_columnIndexOfFood)
          val _tmpGrams: Double
          _tmpGrams = _stmt.getDouble(_columnIndexOfGrams)
          val _tmpKcal: Double
          _tmpKcal = _stmt.getDouble(_columnIndexOfKcal)
          val _tmpProteinG: Double
          _tmpProteinG = _stmt.getDouble(_columnIndexOfProteinG)
          val _tmpFatG: Double
          _tmpFatG = _stmt.getDouble(_columnIndexOfFatG)
          val _tmpCarbsG: Double
          _tmpCarbsG = _stmt.getDouble(_columnIndexOfCarbsG)
          val _tmpFiberG: Double
          _tmpFiberG = _stmt.getDouble(_columnIndexOfFiberG)
          val _tmpSugarG: Double
          _tmpSugarG = _stmt.getDouble(_columnIndexOfSugarG)
          val _tmpNetCarbsG: Double
          _tmpNetCarbsG = _stmt.getDouble(_columnIndexOfNetCarbsG)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpMealType: String
          _tmpMealType = _stmt.getText(_columnIndexOfMealType)
          // source and imageUrl are the only columns checked for NULL before they are read,
          // matching their nullable types in MealEntry; every other column is read directly.
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          // Arguments are passed by position, so their order must follow MealEntry's constructor.
          // Many neighbouring parameters share the Double type (grams, kcal, proteinG and the
          // rest), so reordering those in MealEntry would still compile and silently store values
          // in the wrong fields.
          _item = MealEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpFood,_tmpGrams,_tmpKcal,_tmpProteinG,_tmpFatG,_tmpCarbsG,_tmpFiberG,_tmpSugarG,_tmpNetCarbsG,_tmpPhotoPath,_tmpMealType,_tmpSource,_tmpImageUrl)
          _result.add(_item)
        }
        // The list is the block's value, and createFlow emits it.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 500 live entries whose mealType equals the argument, newest first; any matches
   * beyond the 500th are dropped.
   */
  public override suspend fun recentForType(mealType: String): List<MealEntry> {
    val _sql: String =
        "SELECT * FROM meal_entries WHERE deleted = 0 AND mealType = ? ORDER BY epochMs DESC LIMIT 500"
    // Read-only and without a transaction, because a single SELECT needs no atomic grouping.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The value is bound to a parameter instead of being joined into _sql, so quotes or other
        // SQL characters in mealType stay literal data.
        _stmt.bindText(_argIndex, mealType)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfFood: Int = getColumnIndexOrThrow(_stmt, "food")
        val _columnIndexOfGrams: Int = getColumnIndexOrThrow(_stmt, "grams")
        val _columnIndexOfKcal: Int = getColumnIndexOrThrow(_stmt, "kcal")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfCarbsG: Int = getColumnIndexOrThrow(_stmt, "carbsG")
        val _columnIndexOfFiberG: Int = getColumnIndexOrThrow(_stmt, "fiberG")
        val _columnIndexOfSugarG: Int = getColumnIndexOrThrow(_stmt, "sugarG")
        val _columnIndexOfNetCarbsG: Int = getColumnIndexOrThrow(_stmt, "netCarbsG")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        // The row mapping below matches observeForRange column for column, so a schema change has
        // to be applied to every copy in this class.
        val _result: MutableList<MealEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealEntry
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
          val _tmpFood: String
          _tmpFood = _stmt.getText(_columnIndexOfFood)
          val _tmpGrams: Double
          _tmpGrams = _stmt.getDouble(_columnIndexOfGrams)
          val _tmpKcal: Double
          _tmpKcal = _stmt.getDouble(_columnIndexOfKcal)
          val _tmpProteinG: Double
          _tmpProteinG = _stmt.getDouble(_columnIndexOfProteinG)
          val _tmpFatG: Double
          _tmpFatG = _stmt.getDouble(_columnIndexOfFatG)
          val _tmpCarbsG: Double
          _tmpCarbsG = _stmt.getDouble(_columnIndexOfCarbsG)
          val _tmpFiberG: Double
          _tmpFiberG = _stmt.getDouble(_columnIndexOfFiberG)
          val _tmpSugarG: Double
          _tmpSugarG = _stmt.getDouble(_columnIndexOfSugarG)
          val _tmpNetCarbsG: Double
          _tmpNetCarbsG = _stmt.getDouble(_columnIndexOfNetCarbsG)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpMealType: String
          _tmpMealType = _stmt.getText(_columnIndexOfMealType)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          _item = MealEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpFood,_tmpGrams,_tmpKcal,_tmpProteinG,_tmpFatG,_tmpCarbsG,_tmpFiberG,_tmpSugarG,_tmpNetCarbsG,_tmpPhotoPath,_tmpMealType,_tmpSource,_tmpImageUrl)
          _result.add(_item)
        }
        // Empty when the type has no live entries.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose updatedAt is greater than since. Tombstones are included because the
   * query has no deleted filter.
   */
  public override suspend fun changedSince(since: Long): List<MealEntry> {
    // The comparison is strict: with since 500, a row with updatedAt 500 is left out and one with
    // 501 is returned, so passing the largest updatedAt already seen does not return that row
    // again. There is no ORDER BY, so the row order is whatever SQLite produces.
    val _sql: String = "SELECT * FROM meal_entries WHERE updatedAt > ?"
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
        val _columnIndexOfFood: Int = getColumnIndexOrThrow(_stmt, "food")
        val _columnIndexOfGrams: Int = getColumnIndexOrThrow(_stmt, "grams")
        val _columnIndexOfKcal: Int = getColumnIndexOrThrow(_stmt, "kcal")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfCarbsG: Int = getColumnIndexOrThrow(_stmt, "carbsG")
        val _columnIndexOfFiberG: Int = getColumnIndexOrThrow(_stmt, "fiberG")
        val _columnIndexOfSugarG: Int = getColumnIndexOrThrow(_stmt, "sugarG")
        val _columnIndexOfNetCarbsG: Int = getColumnIndexOrThrow(_stmt, "netCarbsG")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        // The same mapping as observeForRange, so the deleted flag in each result tells a
        // tombstone apart from a live row.
        val _result: MutableList<MealEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealEntry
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
          val _tmpFood: String
          _tmpFood = _stmt.getText(_columnIndexOfFood)
          val _tmpGrams: Double
          _tmpGrams = _stmt.getDouble(_columnIndexOfGrams)
          val _tmpKcal: Double
          _tmpKcal = _stmt.getDouble(_columnIndexOfKcal)
          val _tmpProteinG: Double
          _tmpProteinG = _stmt.getDouble(_columnIndexOfProteinG)
          val _tmpFatG: Double
          _tmpFatG = _stmt.getDouble(_columnIndexOfFatG)
          val _tmpCarbsG: Double
          _tmpCarbsG = _stmt.getDouble(_columnIndexOfCarbsG)
          val _tmpFiberG: Double
          _tmpFiberG = _stmt.getDouble(_columnIndexOfFiberG)
          val _tmpSugarG: Double
          _tmpSugarG = _stmt.getDouble(_columnIndexOfSugarG)
          val _tmpNetCarbsG: Double
          _tmpNetCarbsG = _stmt.getDouble(_columnIndexOfNetCarbsG)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpMealType: String
          _tmpMealType = _stmt.getText(_columnIndexOfMealType)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          _item = MealEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpFood,_tmpGrams,_tmpKcal,_tmpProteinG,_tmpFatG,_tmpCarbsG,_tmpFiberG,_tmpSugarG,_tmpNetCarbsG,_tmpPhotoPath,_tmpMealType,_tmpSource,_tmpImageUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up by uuid with no deleted filter, so a soft-deleted row is still returned, with deleted
   * set to true.
   */
  public override suspend fun byUuid(uuid: String): MealEntry? {
    // LIMIT 1 stops after the first match; if several rows shared a uuid, the query does not fix
    // which one comes back.
    val _sql: String = "SELECT * FROM meal_entries WHERE uuid = ? LIMIT 1"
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
        val _columnIndexOfFood: Int = getColumnIndexOrThrow(_stmt, "food")
        val _columnIndexOfGrams: Int = getColumnIndexOrThrow(_stmt, "grams")
        val _columnIndexOfKcal: Int = getColumnIndexOrThrow(_stmt, "kcal")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfCarbsG: Int = getColumnIndexOrThrow(_stmt, "carbsG")
        val _columnIndexOfFiberG: Int = getColumnIndexOrThrow(_stmt, "fiberG")
        val _columnIndexOfSugarG: Int = getColumnIndexOrThrow(_stmt, "sugarG")
        val _columnIndexOfNetCarbsG: Int = getColumnIndexOrThrow(_stmt, "netCarbsG")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        // Assigned exactly once on each branch: the mapped row when step finds one, and null
        // otherwise.
        val _result: MealEntry?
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
          val _tmpFood: String
          _tmpFood = _stmt.getText(_columnIndexOfFood)
          val _tmpGrams: Double
          _tmpGrams = _stmt.getDouble(_columnIndexOfGrams)
          val _tmpKcal: Double
          _tmpKcal = _stmt.getDouble(_columnIndexOfKcal)
          val _tmpProteinG: Double
          _tmpProteinG = _stmt.getDouble(_columnIndexOfProteinG)
          val _tmpFatG: Double
          _tmpFatG = _stmt.getDouble(_columnIndexOfFatG)
          val _tmpCarbsG: Double
          _tmpCarbsG = _stmt.getDouble(_columnIndexOfCarbsG)
          val _tmpFiberG: Double
          _tmpFiberG = _stmt.getDouble(_columnIndexOfFiberG)
          val _tmpSugarG: Double
          _tmpSugarG = _stmt.getDouble(_columnIndexOfSugarG)
          val _tmpNetCarbsG: Double
          _tmpNetCarbsG = _stmt.getDouble(_columnIndexOfNetCarbsG)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpMealType: String
          _tmpMealType = _stmt.getText(_columnIndexOfMealType)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          _result = MealEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpFood,_tmpGrams,_tmpKcal,_tmpProteinG,_tmpFatG,_tmpCarbsG,_tmpFiberG,_tmpSugarG,_tmpNetCarbsG,_tmpPhotoPath,_tmpMealType,_tmpSource,_tmpImageUrl)
        } else {
          // A uuid with no matching row gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks non-deleted recognized entries that still have no image URL. A limit of 0 gives an
   * empty list. SQLite treats a negative LIMIT as no limit.
   */
  public override suspend fun withoutProvenance(limit: Int): List<MealEntry> {
    // LIKE matches any source that starts with recognized:, and SQLite's default LIKE ignores
    // ASCII case. A NULL source never satisfies LIKE, so those rows are skipped. A NULL imageUrl
    // and an empty one both count as missing. There is no ORDER BY, so when more rows qualify than
    // the limit allows, which ones are returned is not fixed.
    val _sql: String =
        "SELECT * FROM meal_entries WHERE source LIKE 'recognized:%' AND (imageUrl IS NULL OR imageUrl = '') AND deleted = 0 LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int limit is widened to Long for binding, and every Int value fits.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfFood: Int = getColumnIndexOrThrow(_stmt, "food")
        val _columnIndexOfGrams: Int = getColumnIndexOrThrow(_stmt, "grams")
        val _columnIndexOfKcal: Int = getColumnIndexOrThrow(_stmt, "kcal")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfCarbsG: Int = getColumnIndexOrThrow(_stmt, "carbsG")
        val _columnIndexOfFiberG: Int = getColumnIndexOrThrow(_stmt, "fiberG")
        val _columnIndexOfSugarG: Int = getColumnIndexOrThrow(_stmt, "sugarG")
        val _columnIndexOfNetCarbsG: Int = getColumnIndexOrThrow(_stmt, "netCarbsG")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        // The same column mapping as observeForRange, so the returned rows carry their source and
        // imageUrl exactly as stored.
        val _result: MutableList<MealEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealEntry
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
          val _tmpFood: String
          _tmpFood = _stmt.getText(_columnIndexOfFood)
          val _tmpGrams: Double
          _tmpGrams = _stmt.getDouble(_columnIndexOfGrams)
          val _tmpKcal: Double
          _tmpKcal = _stmt.getDouble(_columnIndexOfKcal)
          val _tmpProteinG: Double
          _tmpProteinG = _stmt.getDouble(_columnIndexOfProteinG)
          val _tmpFatG: Double
          _tmpFatG = _stmt.getDouble(_columnIndexOfFatG)
          val _tmpCarbsG: Double
          _tmpCarbsG = _stmt.getDouble(_columnIndexOfCarbsG)
          val _tmpFiberG: Double
          _tmpFiberG = _stmt.getDouble(_columnIndexOfFiberG)
          val _tmpSugarG: Double
          _tmpSugarG = _stmt.getDouble(_columnIndexOfSugarG)
          val _tmpNetCarbsG: Double
          _tmpNetCarbsG = _stmt.getDouble(_columnIndexOfNetCarbsG)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpMealType: String
          _tmpMealType = _stmt.getText(_columnIndexOfMealType)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          _item = MealEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpFood,_tmpGrams,_tmpKcal,_tmpProteinG,_tmpFatG,_tmpCarbsG,_tmpFiberG,_tmpSugarG,_tmpNetCarbsG,_tmpPhotoPath,_tmpMealType,_tmpSource,_tmpImageUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same predicate as deleteOlderThan, so it returns exactly the rows that call would
   * remove, given no writes in between. syncedThrough is inclusive: a row with updatedAt equal to
   * it is included. Only soft-deleted rows are returned.
   */
  public override suspend fun findOlderThan(cutoffEpochMs: Long, syncedThrough: Long):
      List<MealEntry> {
    // deleted = 1 matches only rows that store exactly 1, which is the value softDelete writes.
    // The cutoff binds to the first placeholder and syncedThrough to the second.
    val _sql: String = "SELECT * FROM meal_entries WHERE deleted = 1 AND epochMs < ? AND updatedAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoffEpochMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, syncedThrough)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEpochMs: Int = getColumnIndexOrThrow(_stmt, "epochMs")
        val _columnIndexOfFood: Int = getColumnIndexOrThrow(_stmt, "food")
        val _columnIndexOfGrams: Int = getColumnIndexOrThrow(_stmt, "grams")
        val _columnIndexOfKcal: Int = getColumnIndexOrThrow(_stmt, "kcal")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfCarbsG: Int = getColumnIndexOrThrow(_stmt, "carbsG")
        val _columnIndexOfFiberG: Int = getColumnIndexOrThrow(_stmt, "fiberG")
        val _columnIndexOfSugarG: Int = getColumnIndexOrThrow(_stmt, "sugarG")
        val _columnIndexOfNetCarbsG: Int = getColumnIndexOrThrow(_stmt, "netCarbsG")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfMealType: Int = getColumnIndexOrThrow(_stmt, "mealType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        // The same mapping as observeForRange; every returned entry has deleted set to true
        // because of the WHERE clause.
        val _result: MutableList<MealEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealEntry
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
          val _tmpFood: String
          _tmpFood = _stmt.getText(_columnIndexOfFood)
          val _tmpGrams: Double
          _tmpGrams = _stmt.getDouble(_columnIndexOfGrams)
          val _tmpKcal: Double
          _tmpKcal = _stmt.getDouble(_columnIndexOfKcal)
          val _tmpProteinG: Double
          _tmpProteinG = _stmt.getDouble(_columnIndexOfProteinG)
          val _tmpFatG: Double
          _tmpFatG = _stmt.getDouble(_columnIndexOfFatG)
          val _tmpCarbsG: Double
          _tmpCarbsG = _stmt.getDouble(_columnIndexOfCarbsG)
          val _tmpFiberG: Double
          _tmpFiberG = _stmt.getDouble(_columnIndexOfFiberG)
          val _tmpSugarG: Double
          _tmpSugarG = _stmt.getDouble(_columnIndexOfSugarG)
          val _tmpNetCarbsG: Double
          _tmpNetCarbsG = _stmt.getDouble(_columnIndexOfNetCarbsG)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpMealType: String
          _tmpMealType = _stmt.getText(_columnIndexOfMealType)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          _item = MealEntry(_tmpId,_tmpUuid,_tmpUpdatedAt,_tmpDeleted,_tmpEpochMs,_tmpFood,_tmpGrams,_tmpKcal,_tmpProteinG,_tmpFatG,_tmpCarbsG,_tmpFiberG,_tmpSugarG,_tmpNetCarbsG,_tmpPhotoPath,_tmpMealType,_tmpSource,_tmpImageUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks a row as a tombstone instead of removing it, so the row keeps its uuid and can still be
   * found by byUuid and changedSince.
   */
  public override suspend fun softDelete(id: Long, now: Long): Unit {
    // Setting updatedAt to now in the same statement makes the deletion count as a change, so
    // changedSince returns the row for any since below now. Calling it again on a tombstone moves
    // updatedAt forward again. An id that matches no row updates nothing and raises no error.
    val _sql: String = "UPDATE meal_entries SET deleted = 1, updatedAt = ? WHERE id = ?"
    // Runs in a write transaction, so the flag and the timestamp change together; afterwards,
    // collectors of observeForRange receive a list without this row.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // One step runs the UPDATE; its return value is not needed because the method returns
        // Unit.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Physically removes tombstones older than the cutoff whose last change is at or before syncedThrough.
   * Rows changed after syncedThrough stay, even when they are old. With a cutoff of 1000 and
   * syncedThrough of 500, a row at epochMs 900 with updatedAt 600 is kept. Live rows are never
   * removed.
   */
  public override suspend fun deleteOlderThan(cutoffEpochMs: Long, syncedThrough: Long): Unit {
    // Any edit to this WHERE clause has to be copied to findOlderThan, whose results are expected
    // to be these same rows. The epochMs test is strict: with a cutoff of 1000, a tombstone at
    // exactly 1000 stays.
    val _sql: String = "DELETE FROM meal_entries WHERE deleted = 1 AND epochMs < ? AND updatedAt <= ?"
    // Runs in a write transaction, so all matching tombstones are removed together, or none are if
    // the statement fails.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoffEpochMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, syncedThrough)
        // A single step runs the DELETE over every matching row; zero matches is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists no type converters, which fits the columns read above: each is read as a Long, String or
   * Double, and deleted is turned into a Boolean from its integer value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
