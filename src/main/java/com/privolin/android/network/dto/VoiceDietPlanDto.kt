/*
 * Serializable record whose two optional strings decode as null when absent from the input.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VoiceDietPlanDto(
    val date_iso: String? = null,
    val meal_type: String? = null
)
