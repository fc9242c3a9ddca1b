package com.privolin.android.diary

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

@Dao
interface DietPlanDao {
    @Upsert
    suspend fun upsertAll(entries: List<DietPlanEntry>)

    /**
     * Live slots only, one row per meal type as the Meals screen writes them.
     */
    @Query("SELECT * FROM diet_plan_entries WHERE deleted = 0 ORDER BY id ASC")
    fun observeAll(): Flow<List<DietPlanEntry>>

    /**
     * The newest live slot of the meal type, or null when none is saved.
     */
    @Query("SELECT * FROM diet_plan_entries WHERE deleted = 0 AND mealType = :mealType ORDER BY updatedAt DESC LIMIT 1")
    suspend fun byMealType(mealType: String): DietPlanEntry?

    /**
     * Strictly greater, so a row stamped exactly at since is not returned again; tombstones are
     * included.
     */
    @Query("SELECT * FROM diet_plan_entries WHERE updatedAt > :since")
    suspend fun changedSince(since: Long): List<DietPlanEntry>

    @Query("SELECT * FROM diet_plan_entries WHERE uuid = :uuid")
    suspend fun byUuid(uuid: String): DietPlanEntry?
}
