/*
 * Carries fiber, sugar and net-carb grams for a meal item's micros field.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, so renaming one changes the expected input.
 */
@Serializable
data class MicrosDto(
    val fiber_g: Double,
    val sugar_g: Double,
    val net_carbs_g: Double,
)
