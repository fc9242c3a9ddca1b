package com.privolin.android.health

import com.privolin.android.settings.UserProfile
import com.privolin.android.settings.bmrFor

/**
 * Per-step burned-kcal estimate when no measured active-kcal is available, in kcal
 * per kg of body weight per step (about 0.031 kcal/step for a 75 kg user).
 */
private const val KCAL_PER_STEP_PER_KG = 0.0004166666666666667

/**
 * Today's burned-calorie estimate combining the day's [dayFraction] of resting BMR with
 * [activity]-derived active burn (or a [workoutKcal] fallback).
 *
 * Priority for picking `activeKcal`:
 *   1. **Measured** — [DailyActivity.activeKcal] when positive.
 *   2. **Total / workouts** — the larger of a positive [DailyActivity.totalKcal] and a
 *      positive [workoutKcal].
 *   3. **Step-based fallback** — `steps × weightKg × KCAL_PER_STEP_PER_KG`.
 */
fun burnedFor(
    profile: UserProfile,
    weightKg: Float,
    activity: DailyActivity?,
    dayFraction: Double,
    workoutKcal: Double,
): BurnedEstimate {
    // Resting burn is the BMR scaled by how much of the day has passed, clamped so out-of-range
    // fractions give 0 or the full BMR.
    val fullBmr = bmrFor(profile, weightKg)
    val resting = fullBmr * dayFraction.coerceIn(0.0, 1.0)

    // A measured value wins outright; zero or negative counts as missing, so a 0 reading falls
    // through to the weaker sources.
    val measured = activity?.activeKcal?.takeIf { it > 0 }
    if (measured != null) {
        return BurnedEstimate(resting, measured, ActivityBasis.MEASURED)
    }

    val fromTotal = activity?.totalKcal?.takeIf { it > 0 }
    val viaWorkout = workoutKcal.takeIf { it > 0 }
    // Takes whichever is larger, e.g. totalKcal 400 and workoutKcal 550 gives 550.
    val picked = listOfNotNull(fromTotal, viaWorkout).maxOrNull()
    if (picked != null) {
        return BurnedEstimate(resting, picked, ActivityBasis.WORKOUTS)
    }

    val steps = activity?.steps ?: 0L
    if (steps > 0) {
        // With 10000 steps at 75 kg this gives about 312 kcal.
        val active = KCAL_PER_STEP_PER_KG * (steps * weightKg)
        return BurnedEstimate(resting, active, ActivityBasis.STEPS)
    }

    // With no activity, or all signals zero, active burn is 0 and the total is resting only.
    return BurnedEstimate(resting, 0.0, ActivityBasis.NONE)
}
