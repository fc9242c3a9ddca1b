package com.privolin.android.health

/**
 * Daily activity rollup off Health Connect.
 *
 * - [steps] — step count for the day.
 * - [totalKcal] — total burned kcal, or null when not reported.
 * - [activeKcal] — active burned kcal, or null when not reported.
 */
data class DailyActivity(
    val steps: Long,
    val totalKcal: Double?,
    val activeKcal: Double?,
)
