package com.privolin.android.training

/**
 * Readiness [score] with its session [advice], the [energyAvailability] value and its
 * [eaBand], the workload ratio [acwr] when known, and the [reasons] behind it.
 */
data class Readiness(
    val score: Int,
    val advice: SessionAdvice,
    val energyAvailability: Double,
    val eaBand: EnergyAvailability,
    val acwr: Double?,
    val reasons: List<ReadinessReason>,
)
