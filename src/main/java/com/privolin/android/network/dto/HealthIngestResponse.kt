/*
 * Kotlinx-serializable reply reporting counts of saved workouts and hr samples.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HealthIngestResponse(val workouts_saved: Int, val hr_samples_saved: Int)
