package com.privolin.android.settings

import androidx.annotation.StringRes
import com.privolin.android.R

// Each goal carries the calorie adjustment, a protein target (g/kg) and a
// fat ratio used for the macro split.
enum class Goal(
    @StringRes val labelRes: Int,
    val kcalAdjustment: Int,
    val proteinPerKg: Double,
    val fatRatio: Double,
) {
    /**
     * Each adjustment is added to TDEE; with a 2500 TDEE this goal yields 2000 kcal.
     */
    LOSE_WEIGHT(R.string.goal_lose_weight, -500, 2.2, 0.25),
    MAINTAIN   (R.string.goal_maintain,       0, 1.6, 0.30),
    GAIN_MUSCLE(R.string.goal_gain_muscle,  300, 1.8, 0.25),
}
