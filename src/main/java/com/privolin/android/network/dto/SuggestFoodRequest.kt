/*
 * Serializable request of remaining kcal and macronutrients with a required lang; preferences may
 * be omitted, defaulting to null.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SuggestFoodRequest(
    val remaining_kcal: Double,
    val remaining_protein_g: Double,
    val remaining_fat_g: Double,
    val remaining_carbs_g: Double,
    val remaining_fiber_g: Double,
    val preferences: String? = null,
    val lang: String,
)
