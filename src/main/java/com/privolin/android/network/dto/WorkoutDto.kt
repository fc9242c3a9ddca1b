package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

/**
 * Workout payload.
 * Field names are snake_case.
 */
@Serializable
data class WorkoutDto(
    val ts_start: String,
    val ts_end: String,
    val sport: String,
    val duration_s: Int,
    val distance_m: Double? = null,
    val avg_hr: Int? = null,
    val max_hr: Int? = null,
    val calories: Double? = null,
    val source: String,
    val hr_samples: List<HrSampleDto> = emptyList(),
)
