/*
 * Holds one serializable analysis result, and a payload without an items field decodes with an
 * empty items list.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeResponse(
    val food: String,
    val grams: Double,
    val kcal: Double,
    val macros: MacrosDto,
    val micros: MicrosDto,
    val items: List<MealItemDto> = emptyList(),
)
