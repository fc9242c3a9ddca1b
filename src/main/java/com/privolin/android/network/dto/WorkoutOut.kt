/*
 * Holds one workout record for kotlinx.serialization, with the snake_case property names used
 * directly as keys.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be absent from the input, but decoding fails if any other field is
 * missing.
 */
@Serializable
data class WorkoutOut(
    val id: Int,
    val ts_start: String,
    val ts_end: String,
    val sport: String,
    val duration_s: Int,
    val distance_m: Double? = null,
    val avg_hr: Int? = null,
    val max_hr: Int? = null,
    val calories: Double? = null,
    val source: String,
)
