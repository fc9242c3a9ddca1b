/*
 * Room queries over meal_entries, where rows are soft-deleted by flag and purged later. Reads skip
 * deleted rows, and changedSince feeds sync by updatedAt. findOlderThan and deleteOlderThan share
 * one filter, so the rows read are the ones a following delete removes if nothing writes in
 * between.
 */
package com.privolin.android.diary

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

@Dao
interface MealDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: MealEntry)

    @Upsert
    suspend fun upsertAll(entries: List<MealEntry>)

    /**
     * Half-open range: a meal at exactly endEpochMs falls into the next window, so consecutive day
     * windows never count a meal twice.
     */
    @Query("SELECT * FROM meal_entries WHERE deleted = 0 AND epochMs >= :startEpochMs AND epochMs < :endEpochMs ORDER BY epochMs DESC")
    fun observeForRange(startEpochMs: Long, endEpochMs: Long): Flow<List<MealEntry>>

    /**
     * Keeps the row and bumps updatedAt so changedSince still reports the deletion.
     */
    @Query("UPDATE meal_entries SET deleted = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long = System.currentTimeMillis())

    /**
     * Strict comparison: a row stamped exactly at since is not returned again.
     */
    @Query("SELECT * FROM meal_entries WHERE updatedAt > :since")
    suspend fun changedSince(since: Long): List<MealEntry>

    @Query("SELECT * FROM meal_entries WHERE deleted = 1 AND epochMs < :cutoffEpochMs AND updatedAt <= :syncedThrough")
    suspend fun findOlderThan(cutoffEpochMs: Long, syncedThrough: Long): List<MealEntry>

    @Query(
        "DELETE FROM meal_entries WHERE deleted = 1 AND epochMs < :cutoffEpochMs AND updatedAt <= :syncedThrough"
    )
    suspend fun deleteOlderThan(cutoffEpochMs: Long, syncedThrough: Long)

    @Query("SELECT * FROM meal_entries WHERE uuid = :uuid")
    suspend fun byUuid(uuid: String): MealEntry?

    @Query("SELECT * FROM meal_entries WHERE deleted = 0 AND mealType = :mealType ORDER BY epochMs DESC LIMIT 12")
    suspend fun recentForType(mealType: String): List<MealEntry>

    // Recognized entries that still have no image URL.
    @Query(
        "SELECT * FROM meal_entries " +
            "WHERE source LIKE 'recognized:%' AND (imageUrl IS NULL OR imageUrl = '') " +
            "AND deleted = 0 LIMIT :limit"
    )
    suspend fun withoutProvenance(limit: Int): List<MealEntry>
}
