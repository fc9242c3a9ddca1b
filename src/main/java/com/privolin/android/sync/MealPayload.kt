/*
 * Copies a diary MealEntry into a kotlinx.serialization value field by field; source and imageUrl
 * default to null, so encoded data that lacks them still decodes.
 */
package com.privolin.android.sync

import com.privolin.android.diary.MealEntry
import kotlinx.serialization.Serializable

// Serializable form of a single MealEntry, without its row metadata and photoPath.
@Serializable
internal data class MealPayload(
    val food: String,
    val grams: Double,
    val kcal: Double,
    val proteinG: Double,
    val fatG: Double,
    val carbsG: Double,
    val fiberG: Double,
    val sugarG: Double,
    val netCarbsG: Double,
    val mealType: String,
    val source: String? = null,
    val imageUrl: String? = null
) {
    companion object {
        /**
         * Each argument is passed by name from the matching MealEntry property, so a new payload
         * field without a default must be added here too.
         */
        fun from(m: MealEntry): MealPayload = MealPayload(
            food = m.food, grams = m.grams, kcal = m.kcal, proteinG = m.proteinG,
            fatG = m.fatG, carbsG = m.carbsG, fiberG = m.fiberG, sugarG = m.sugarG,
            netCarbsG = m.netCarbsG, mealType = m.mealType, source = m.source,
            imageUrl = m.imageUrl
        )
    }
}
