/*
 * Kotlinx-serializable payload carrying a batch of WorkoutDto entries for health ingestion.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HealthIngestRequest(val workouts: List<WorkoutDto>)
