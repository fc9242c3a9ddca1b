package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

/**
 * One food item of a meal.
 * alternatives: substitute items, each a full MealItemDto.
 */
@Serializable
data class MealItemDto(
    val food: String,
    val grams: Double,
    val kcal: Double,
    val macros: MacrosDto,
    val micros: MicrosDto,
    val source: String? = null,
    val image_url: String? = null,
    val alternatives: List<MealItemDto> = emptyList(),
) {
    /** True if the item has a source other than "ai". */
    val isFromCatalogue: Boolean get() = source != null && source != "ai"
}
