/*
 * Room access to weight entries: flows of live rows for display, and suspend calls for tracking
 * changes. Deleting only sets the deleted flag and bumps updatedAt, so the flows drop the row
 * while changedSince still reports it.
 */
package com.privolin.android.weight

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WeightDao {
    @Query("SELECT * FROM weight_entries WHERE deleted = 0 ORDER BY epochMs ASC")
    fun observeAll(): Flow<List<WeightEntry>>

    @Query("SELECT * FROM weight_entries WHERE deleted = 0 ORDER BY epochMs DESC LIMIT 1")
    fun observeLatest(): Flow<WeightEntry?>

    /**
     * Strict greater-than: a row stamped exactly at since is skipped.
     */
    @Query("SELECT * FROM weight_entries WHERE updatedAt > :since ORDER BY updatedAt ASC")
    suspend fun changedSince(since: Long): List<WeightEntry>

    @Query("SELECT * FROM weight_entries WHERE uuid = :uuid LIMIT 1")
    suspend fun byUuid(uuid: String): WeightEntry?

    @Insert
    suspend fun insert(entry: WeightEntry)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<WeightEntry>)

    @Query("UPDATE weight_entries SET deleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long = System.currentTimeMillis())
}
