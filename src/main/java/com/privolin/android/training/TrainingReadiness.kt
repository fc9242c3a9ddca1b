/*
 * Scores training readiness from one day's inputs. evaluate estimates fat-free mass from BMI, age
 * and sex, and divides net intake by it to get energy availability. It also computes the
 * acute:chronic load ratio, then subtracts fixed penalties from 100 for each risk found. Positive
 * reasons are recorded without changing the score. The clamped score picks the advice, except that
 * a LOW availability band caps it at EASY.
 */
package com.privolin.android.training

import com.privolin.android.settings.Sex
import com.privolin.android.training.ReadinessReason.Kind.ENERGY_LOW
import com.privolin.android.training.ReadinessReason.Kind.ENERGY_REDUCED
import com.privolin.android.training.ReadinessReason.Kind.FRESH
import com.privolin.android.training.ReadinessReason.Kind.LOAD_LOW
import com.privolin.android.training.ReadinessReason.Kind.LOAD_SPIKE
import com.privolin.android.training.ReadinessReason.Kind.PROTEIN_LOW
import com.privolin.android.training.ReadinessReason.Kind.RECENT_HARD_SESSION
import com.privolin.android.training.ReadinessReason.Kind.TWO_DAY_LOW_ENERGY
import kotlin.math.roundToInt

/** Deterministic training-readiness scoring. */
object TrainingReadiness {

    /**
     * BMI-based body-fat estimate (%).
     */
    private fun bodyFatPercent(sex: Sex, weightKg: Float, heightCm: Float, age: Int): Double {
        // Example: 70 kg at 175 cm gives 70 / 3.0625 ≈ 22.86 BMI. For a 30-year-old male the
        // estimate is 27.43 + 6.9 − 10.8 − 5.4 ≈ 18.1%.
        val bmi = weightKg / ((heightCm / 100.0) * (heightCm / 100.0))
        val sexFlag = if (sex == Sex.MALE) 1 else 0
        return 1.20 * bmi + 0.23 * age - 10.8 * sexFlag - 5.4
    }

    /** Lean mass implied by the body-fat estimate (kg). */
    fun fatFreeMassKg(sex: Sex, weightKg: Float, heightCm: Float, age: Int): Double {
        // Clamping to 3–60% keeps the result positive for any positive weight; the example above
        // gives 70 × 0.819 ≈ 57.3 kg.
        val bf = bodyFatPercent(sex, weightKg, heightCm, age).coerceIn(3.0, 60.0)
        return weightKg * (1 - bf / 100.0)
    }

    /**
     * Acute:chronic workload ratio. Acute = mean daily kcal over the last 7 days;
     * chronic = mean over the last 28. Needs at least 14 entries; returns null otherwise.
     */
    fun acwr(dailyLoadKcal: List<Double>): Double? {
        // With 14 to 27 entries the chronic mean covers every entry, because takeLast returns the
        // whole list when it is shorter than 28. The acute mean always divides by 7.
        if (dailyLoadKcal.size < 14) return null
        val acute = dailyLoadKcal.takeLast(7).sum() / 7.0
        val chronic = dailyLoadKcal.takeLast(28).let { it.sum() / it.size }
        // An all-zero history would divide by zero, so it yields null just like a short history.
        if (chronic <= 0.0) return null
        return acute / chronic
    }

    fun evaluate(input: ReadinessInput): Readiness {
        val ffm = fatFreeMassKg(input.sex, input.weightKg, input.heightCm, input.age)
        // Example: 2000 kcal eaten minus 500 burned, over 57.3 kg lean mass, gives about 26.2 kcal
        // per kg. The guard only matters for a weight of zero or less.
        val ea = if (ffm <= 0.0) 0.0 else (input.intakeKcal - input.exerciseKcalToday) / ffm
        val band = EnergyAvailability.of(ea)
        val ratio = acwr(input.dailyLoadKcal)

        val reasons = mutableListOf<ReadinessReason>()
        // Penalties total at most 110, so the score can reach −10 before clamping; positive
        // reasons never add points.
        var score = 100

        // Energy availability carries the largest penalty.
        when (band) {
            EnergyAvailability.LOW -> { score -= 40; reasons += ReadinessReason(ENERGY_LOW, negative = true) }
            EnergyAvailability.REDUCED -> { score -= 15; reasons += ReadinessReason(ENERGY_REDUCED, negative = true) }
            EnergyAvailability.OPTIMAL -> Unit
        }

        // Low availability on consecutive days stacks an extra penalty.
        if (band == EnergyAvailability.LOW && input.yesterdayEaBand == EnergyAvailability.LOW) {
            // This stacks only on today's LOW penalty, so two low days together cost 55 points.
            score -= 15; reasons += ReadinessReason(TWO_DAY_LOW_ENERGY, negative = true)
        }

        // A target of 0 disables the check. With a 100 g target, anything under 70 g costs 10
        // points.
        if (input.proteinTargetG > 0 && input.proteinG < input.proteinTargetG * 0.7) {
            score -= 10; reasons += ReadinessReason(PROTEIN_LOW, negative = true)
        }

        if (ratio != null) {
            when {
                // A ratio of exactly 1.5 is not a spike, and a ratio from 0.8 to 1.5 adds no
                // reason.
                ratio > 1.5 -> { score -= 25; reasons += ReadinessReason(LOAD_SPIKE, true) }
                ratio < 0.8 -> reasons += ReadinessReason(LOAD_LOW, negative = false)
            }
        }

        val hrs = input.hoursSinceLastHardSession
        when {
            // Under 24 hours costs 20 points. No recorded hard session counts as fresh, the same
            // as 48 hours or more.
            hrs != null && hrs < 24 -> { score -= 20; reasons += ReadinessReason(RECENT_HARD_SESSION, true) }
            hrs == null || hrs >= 48 -> reasons += ReadinessReason(FRESH, false)
            else -> Unit // 24-47h: no penalty, no praise.
        }

        val clamped = score.coerceIn(0, 100)

        // Example: a LOW band alone leaves 60, which is still EASY. Adding a second low day gives
        // 45 (EASY), and adding low protein gives 35, which drops to REST.
        val advice = when {
            // Safety override: under-fuelled readiness ceiling is EASY no matter how rested.
            band == EnergyAvailability.LOW -> if (clamped < 40) SessionAdvice.REST else SessionAdvice.EASY
            // Without a LOW band, REDUCED plus low protein gives 75, which is MODERATE.
            clamped >= 80 -> SessionAdvice.HARD
            clamped >= 60 -> SessionAdvice.MODERATE
            clamped >= 40 -> SessionAdvice.EASY
            else -> SessionAdvice.REST
        }

        // Availability is rounded to one decimal and the ratio to two, so the planner prices the
        // fuel shortfall from these rounded values.
        return Readiness(
            score = clamped,
            advice = advice,
            energyAvailability = (ea * 10.0).roundToInt() / 10.0,
            eaBand = band,
            acwr = ratio?.let { (it * 100.0).roundToInt() / 100.0 },
            reasons = reasons,
        )
    }
}
