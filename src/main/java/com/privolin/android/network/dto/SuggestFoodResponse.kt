/*
 * Holds one food suggestion, with portion grams, kcal, macros, fiber and a reason, for
 * kotlinx.serialization.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SuggestFoodResponse(
    val food: String,
    val grams: Double,
    val kcal: Double,
    val macros: MacrosDto,
    val fiber_g: Double,
    val reason: String,
)
