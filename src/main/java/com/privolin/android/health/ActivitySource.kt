package com.privolin.android.health

/**
 * One candidate's daily totals from a single health package.
 *
 * - [packageName] — Health Connect package id of the source.
 * - [steps] — steps reported by this source.
 * - [activeKcal] — active kcal for the same package; `null` when none was reported.
 * - [totalKcal] — total kcal for the same package; `null` when none was reported.
 */
data class ActivitySource(
    val packageName: String,
    val steps: Long,
    val activeKcal: Double?,
    val totalKcal: Double?,
) {
    /** True when this source has at least one positive signal. */
    val hasData: Boolean
        get() = steps > 0 || (activeKcal ?: 0.0) > 0 || (totalKcal ?: 0.0) > 0
}
