package com.privolin.android.health

/**
 * Today's burned-calorie estimate, decomposed into resting and active parts.
 *
 * - [restingKcal] — BMR scaled to the day's fraction.
 * - [activeKcal] — active kcal picked by [burnedFor].
 * - [totalKcal] — resting plus active.
 * - [basis] — which signal supplied [activeKcal].
 */
data class BurnedEstimate(
    val restingKcal: Double,
    val activeKcal: Double,
    val basis: ActivityBasis,
) {
    /**
     * Computed on each read, so it always matches the two parts and is never stored separately.
     */
    val totalKcal: Double get() = restingKcal + activeKcal
}
