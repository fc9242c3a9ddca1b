package com.privolin.android.health

/**
 * How [BurnedEstimate.activeKcal] was sourced.
 */
enum class ActivityBasis {
    /** Health Connect's measured ActiveCaloriesBurned. */
    MEASURED,
    /** The larger of the day's total kcal and the logged workout kcal. */
    WORKOUTS,
    /** Steps × weight × per-step constant. Last-resort approximation. */
    STEPS,
    /** Nothing tracked today — resting only. */
    NONE,
}
