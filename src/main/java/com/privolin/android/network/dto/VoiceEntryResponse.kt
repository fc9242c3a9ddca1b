package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

/**
 * Parsed result of a voice entry. [kind] tells which of the optional values
 * (water, weight, meal or diet plan) is filled in.
 */
@Serializable
data class VoiceEntryResponse(
    val kind: String,
    val water_ml: Double? = null,
    val weight_kg: Double? = null,
    val at_iso: String? = null,
    val meal: VoiceMealDto? = null,
    val diet_plan: VoiceDietPlanDto? = null,
)
