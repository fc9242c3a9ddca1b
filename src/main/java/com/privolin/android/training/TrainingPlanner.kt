/*
 * Turns a readiness result into one prescribed session. prescribe first works out the weekly
 * resistance sets and cardio minutes still to do, then checks three cases in order (under-fuelled,
 * sedentary, then the advice level) and returns from the first that applies. Heart-rate targets
 * come from zone, which scales maxHr by fixed fractions for each cardio kind. The planner keeps no
 * state: goal, age, weekly totals and activity level are passed in on each call.
 */
package com.privolin.android.training

import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import kotlin.math.roundToInt

/**
 * Translates today's [Readiness] into a concrete, loggable [PrescribedSession].
 */
object TrainingPlanner {

    /** Weekly moderate-intensity cardio target (minutes). */
    const val WEEKLY_MODERATE_CARDIO_MIN = 150

    /** Weekly resistance-set target. */
    const val WEEKLY_SETS_TARGET = 10

    /** Age-predicted max heart rate (HRmax = 208 − 0.7·age). */
    fun maxHr(age: Int): Int = (208.0 - 0.7 * age).roundToInt()

    /**
     * Target heart-rate zone for a cardio [kind], as %HRmax bands (only HRmax varies by age).
     * Returns null for non-cardio kinds.
     */
    fun zone(age: Int, kind: SessionKind): HrZone? {
        // Example: age 30 gives a max of 187, so EASY_CARDIO becomes 112–131 after rounding each
        // bound (112.2 and 130.9).
        val max = maxHr(age)
        fun pct(lo: Double, hi: Double) =
            HrZone((max * lo).roundToInt(), (max * hi).roundToInt())
        return when (kind) {
            // Zone 1 — true recovery.
            SessionKind.RECOVERY_WALK -> pct(0.50, 0.60)
            // Zone 2 — aerobic base.
            SessionKind.EASY_CARDIO -> pct(0.60, 0.70)
            // Zone 3 — steady/tempo.
            SessionKind.STEADY_CARDIO -> pct(0.65, 0.75)
            // Zone 4 + short Zone 5 — interval demand.
            SessionKind.INTERVALS -> pct(0.80, 0.92)
            else -> null
        }
    }

    /**
     * @param fatFreeMassKg lean mass in kg; when >0 it prices the EA shortfall in kcal.
     *   0 leaves the shortfall at 0.
     */
    fun prescribe(
        readiness: Readiness,
        goal: Goal,
        age: Int,
        weeklyResistanceSets: Int,
        weeklyCardioMin: Int,
        fatFreeMassKg: Double = 0.0,
        // A sedentary user gets a low-volume movement nudge instead of the weekly
        // set/cardio targets.
        activityLevel: ActivityLevel = ActivityLevel.MODERATE,
    ): PrescribedSession {
        // Both remainders floor at zero, so going past a target (12 sets done gives −2) reads as
        // nothing left; 7 sets done leaves 3.
        val setsRemaining = (WEEKLY_SETS_TARGET - weeklyResistanceSets).coerceAtLeast(0)
        val cardioRemaining =
            (WEEKLY_MODERATE_CARDIO_MIN - weeklyCardioMin).coerceAtLeast(0)

        // When energy availability is low, prescribe gentle movement regardless of readiness,
        // and surface the fuel shortfall.
        if (readiness.eaBand == EnergyAvailability.LOW) {
            // The shortfall is the gap between the REDUCED band's lower threshold and today's
            // availability, times lean mass. A 5 kcal/kg gap at 50 kg fat-free mass asks for 250
            // kcal. A negative gap coerces to 0, and zero lean mass skips the pricing.
            val shortfallKcal = (EnergyAvailability.REDUCED.minKcalPerKgFfm - readiness.energyAvailability)
                .let { deficitPerKg -> if (fatFreeMassKg > 0.0) (deficitPerKg * fatFreeMassKg).roundToInt().coerceAtLeast(0) else 0 }
            // Readiness scoring caps advice at EASY or REST whenever the band is LOW, so this
            // gives either a 0-minute rest or a 30-minute recovery walk.
            return PrescribedSession(
                kind = if (readiness.advice == SessionAdvice.REST) SessionKind.REST else SessionKind.RECOVERY_WALK,
                durationMin = if (readiness.advice == SessionAdvice.REST) 0 else 30,
                null,
                null,
                null,
                hrZone = zone(age, SessionKind.RECOVERY_WALK),
                rationale = Rationale.UNDER_FUELLED,
                weeklySetsRemaining = if (activityLevel != ActivityLevel.SEDENTARY) setsRemaining else null,
                eatMoreKcal = shortfallKcal,
            )
        }

        // Sedentary baseline: a low-barrier movement nudge, not a full resistance+cardio block.
        if (activityLevel == ActivityLevel.SEDENTARY && readiness.advice != SessionAdvice.REST) {
            // This is reached only when the band is not LOW and the advice is not REST, so the
            // else arm means HARD: a sedentary user gets at most steady cardio, never strength
            // work.
            val kind = when (readiness.advice) {
                SessionAdvice.EASY -> SessionKind.RECOVERY_WALK
                SessionAdvice.MODERATE -> SessionKind.EASY_CARDIO
                else -> SessionKind.STEADY_CARDIO
            }
            val duration = when (readiness.advice) {
                SessionAdvice.EASY -> 20
                SessionAdvice.MODERATE -> 30
                else -> 35
            }
            // Weekly sets are reported as null because the sedentary nudge does not work toward
            // the set target.
            return PrescribedSession(
                kind = kind,
                durationMin = duration,
                null,
                null,
                null,
                hrZone = zone(age, kind),
                rationale = Rationale.EASE_MOVEMENT,
                weeklySetsRemaining = null,
            )
        }

        // Sedentary users reach this point only with REST advice, so only the REST arm needs to
        // check the activity level.
        return when (readiness.advice) {
            SessionAdvice.REST ->
                PrescribedSession(
                    SessionKind.REST, 0, null, null, null, null, rationale = Rationale.RECOVERING,
                    weeklySetsRemaining = if (activityLevel != ActivityLevel.SEDENTARY) setsRemaining else null,
                )

            // A missing ratio counts as 0.0, so without enough load history the rationale falls
            // back to PRESERVE_LEAN_MASS. Only a ratio above 1.5 names the load spike.
            SessionAdvice.EASY ->
                PrescribedSession(
                    kind = SessionKind.EASY_CARDIO,
                    durationMin = 30,
                    null,
                    null,
                    null,
                    hrZone = zone(age, SessionKind.EASY_CARDIO),
                    rationale = if ((readiness.acwr ?: 0.0) > 1.5)
                        Rationale.LOAD_SPIKE else Rationale.PRESERVE_LEAN_MASS,
                    weeklySetsRemaining = setsRemaining,
                )

            // With sets left the session adds them, capped at 6 (3 remaining adds 3, 10 remaining
            // adds 6). Once the weekly set target is met, the day goes to steady cardio.
            SessionAdvice.MODERATE ->
                if (setsRemaining > 0) {
                    // Sets to add: up to 6, never past the remaining weekly sets.
                    val addSets = minOf(setsRemaining, 6)
                    // Full-body semi-volume session; the rationale depends on the goal.
                    PrescribedSession(
                        kind = SessionKind.FULL_BODY_STRENGTH,
                        durationMin = 40,
                        addSets,
                        "8-12",
                        65..80,
                        null,
                        rationale = when (goal) {
                            // Only weight loss maps to lean-mass preservation; every other goal
                            // counts as muscle building.
                            Goal.LOSE_WEIGHT -> Rationale.PRESERVE_LEAN_MASS
                            else -> Rationale.BUILD_MUSCLE
                        },
                        weeklySetsRemaining = setsRemaining,
                    )
                } else {
                    // Cardio length is the weekly remainder capped at 45 minutes. 30 minutes left
                    // gives 30 and 130 left gives 45; a met target still yields a 30-minute
                    // default.
                    PrescribedSession(
                        SessionKind.STEADY_CARDIO,
                        durationMin = if (cardioRemaining > 0) minOf(cardioRemaining, 45) else 30,
                        null,
                        null,
                        null,
                        hrZone = zone(age, SessionKind.STEADY_CARDIO),
                        rationale = Rationale.AEROBIC_DOSE,
                        weeklySetsRemaining = 0,
                    )
                }

            // Three outcomes in order: heavy strength for goals other than weight loss, a
            // full-body session capped at 8 sets for weight loss, and 25 minutes of intervals once
            // the weekly sets are done.
            SessionAdvice.HARD ->
                if (setsRemaining > 0 && goal != Goal.LOSE_WEIGHT) {
                    // Heavy compound sets for strength.
                    val addSets = minOf(setsRemaining, 3)
                    PrescribedSession(
                        SessionKind.STRENGTH,
                        durationMin = 50,
                        addSets,
                        "3-6",
                        80..90,
                        null,
                        rationale = Rationale.BUILD_STRENGTH,
                        weeklySetsRemaining = setsRemaining,
                    )
                } else if (setsRemaining > 0) {
                    PrescribedSession(
                        SessionKind.FULL_BODY_STRENGTH,
                        durationMin = 45,
                        minOf(setsRemaining, 8),
                        "6-10",
                        70..85,
                        null,
                        rationale = Rationale.PRESERVE_LEAN_MASS,
                        weeklySetsRemaining = setsRemaining,
                    )
                } else {
                    // At age 30 the interval zone is 150–172 (187 × 0.80 = 149.6, 187 × 0.92 =
                    // 172.04).
                    PrescribedSession(
                        SessionKind.INTERVALS, 25, null, null, null, rationale = Rationale.AEROBIC_DOSE,
                        hrZone = zone(age, SessionKind.INTERVALS),
                        weeklySetsRemaining = 0,
                    )
                }
        }
    }
}
