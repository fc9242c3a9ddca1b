/*
 * Describes one meal as a serializable record: name, weight, energy, nutrient breakdowns, optional
 * meal type and item list.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

/**
 * Only meal_type and items have defaults, so they may be absent when decoding; the other fields
 * are required.
 */
@Serializable
data class VoiceMealDto(
    val food: String,
    val grams: Double,
    val kcal: Double,
    val macros: MacrosDto,
    val micros: MicrosDto,
    val meal_type: String? = null,
    val items: List<MealItemDto> = emptyList(),
)
