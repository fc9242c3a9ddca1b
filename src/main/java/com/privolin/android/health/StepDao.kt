/*
 * Room queries for stored step entries: lookups by day or uuid, a live view of non-deleted days in
 * a range, and rows changed after a time.
 */
package com.privolin.android.health

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StepDao {
    /**
     * An entry whose primary key matches a stored row replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<StepEntry>)

    @Query("SELECT * FROM step_entries WHERE dateIso = :dateIso LIMIT 1")
    suspend fun byDate(dateIso: String): StepEntry?

    @Query("SELECT * FROM step_entries WHERE uuid = :uuid LIMIT 1")
    suspend fun byUuid(uuid: String): StepEntry?

    @Query(
        "SELECT * FROM step_entries WHERE deleted = 0 AND dateIso BETWEEN :startIso AND :endIso " +
            "ORDER BY dateIso",
    )
    /**
     * The ISO date strings compare as text, so the range is inclusive at both ends; oldest first.
     */
    fun observeRange(startIso: String, endIso: String): Flow<List<StepEntry>>

    /**
     * The comparison is strict, so a row stamped exactly at since is left out; deleted rows are
     * still returned.
     */
    @Query("SELECT * FROM step_entries WHERE updatedAt > :since")
    suspend fun changedSince(since: Long): List<StepEntry>
}
