/*
 * Room row for one diet-plan meal slot that keeps its items as a JSON string, alongside the sync
 * fields uuid, updatedAt and deleted. Reads decode that string on each access, and create and
 * withItems encode a list back into it.
 */
package com.privolin.android.diary

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.privolin.android.network.dto.MealItemDto

import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer

/**
 * One meal slot: the meal type plus its planned items, serialized as JSON.
 */
@Entity(tableName = "diet_plan_entries")
data class DietPlanEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    val mealType: String,
    val itemsJson: String
) {
    /**
     * Decodes afresh on every read; any decode failure yields an empty list, so a malformed
     * itemsJson reads as no items and a totalKcal of 0.
     */
    val items: List<MealItemDto>
        get() = runCatching {
            json.decodeFromString(
                ListSerializer(MealItemDto.serializer()),
                itemsJson
            )
        }.getOrElse { emptyList() }

    val totalKcal: Double get() = items.sumOf { it.kcal }

    fun withItems(items: List<MealItemDto>): DietPlanEntry = copy(
        itemsJson = json.encodeToString(ListSerializer(MealItemDto.serializer()), items),
        updatedAt = System.currentTimeMillis()
    )

    companion object {
        fun create(mealType: MealType, items: List<MealItemDto>): DietPlanEntry = DietPlanEntry(
            mealType = mealType.name,
            itemsJson = json.encodeToString(ListSerializer(MealItemDto.serializer()), items)
        )
    }
}
