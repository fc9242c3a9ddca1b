package com.privolin.android.training

import com.privolin.android.settings.Sex

/**
 * Inputs for one readiness evaluation. Weight, height, age and sex feed the body-fat estimate;
 * intake minus exercise, divided by lean mass, gives energy availability.
 */
data class ReadinessInput(
    val sex: Sex,
    val weightKg: Float,
    val heightCm: Float,
    val age: Int,
    /** Today's intake, kcal. */
    val intakeKcal: Double,
    /** Today's protein, g. */
    val proteinG: Double,
    val proteinTargetG: Int,
    /** Exercise calories burned today, kcal. */
    val exerciseKcalToday: Double,
    /**
     * Daily training load, oldest first, kcal burned per day.
     * The last 28 entries feed the acute:chronic ratio; fewer than 14 skips it.
     */
    val dailyLoadKcal: List<Double>,
    /** Hours since the last hard session, or null if none. */
    val hoursSinceLastHardSession: Int?,
    /**
     * Energy-availability band of *yesterday* (null if unknown). Used only to detect two
     * consecutive low-EA days.
     */
    val yesterdayEaBand: EnergyAvailability? = null,
)
