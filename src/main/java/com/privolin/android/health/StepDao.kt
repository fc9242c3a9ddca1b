package com.privolin.android.health

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StepDao {
    /**
     * REPLACE deletes and reinserts a row whose key conflicts, so an upsert overwrites the whole
     * stored entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<StepEntry>)

    /**
     * LIMIT 1 returns a single entry even if several rows share the date.
     */
    @Query("SELECT * FROM step_entries WHERE date = :dateIso LIMIT 1")
    suspend fun byDate(dateIso: String): StepEntry?

    @Query("SELECT * FROM step_entries WHERE local_uuid = :uuid")
    suspend fun byUuid(uuid: String): StepEntry?

    @Query(
        "SELECT * FROM step_entries WHERE date BETWEEN :startIso AND :endIso " +
            "ORDER BY date DESC",
    )
    /**
     * The ISO date strings compare as text, so the range is inclusive at both ends; newest first.
     */
    fun observeRange(startIso: String, endIso: String): Flow<List<StepEntry>>

    /**
     * Strictly greater, so rows stamped exactly at since are excluded.
     */
    @Query("SELECT * FROM step_entries WHERE updated_at > :since ORDER BY updated_at")
    suspend fun changedSince(since: Long): List<StepEntry>
}
