/*
 * Room queries over the water_entries table for hydration logging. softDelete does not remove a
 * row: it sets deleted and bumps updatedAt, so changedSince still returns the tombstone while
 * observeForRange hides it. deleteOlderThan later purges only those tombstones.
 */
package com.privolin.android.water

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WaterDao {
    @Insert
    suspend fun insert(entry: WaterEntry)

    @Query("SELECT * FROM water_entries WHERE uuid = :uuid LIMIT 1")
    suspend fun byUuid(uuid: String): WaterEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<WaterEntry>)

    /**
     * Tombstones are included, so soft deletes travel with the change set; rows newer than since
     * are returned.
     */
    @Query("SELECT * FROM water_entries WHERE updatedAt > :since")
    suspend fun changedSince(since: Long): List<WaterEntry>

    @Query(
        "SELECT * FROM water_entries " +
            "WHERE deleted = 0 AND epochMs >= :startEpochMs AND epochMs < :endEpochMs " +
            "ORDER BY epochMs ASC",
    )
    /**
     * Half-open window: an entry at exactly endEpochMs belongs to the next range. Room re-emits
     * the list whenever the table changes.
     */
    fun observeForRange(startEpochMs: Long, endEpochMs: Long): Flow<List<WaterEntry>>

    @Query(
        "UPDATE water_entries " +
            "SET deleted = 1, updatedAt = :now " +
            "WHERE id = :id",
    )
    /**
     * The default timestamp is taken at call time.
     */
    suspend fun softDelete(id: Long, now: Long = System.currentTimeMillis())

    @Query(
        "DELETE FROM water_entries WHERE deleted = 1 AND epochMs < :cutoffEpochMs AND updatedAt < :syncedThrough",
    )
    suspend fun deleteOlderThan(cutoffEpochMs: Long, syncedThrough: Long) // tombstone GC
}
