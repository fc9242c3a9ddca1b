/*
 * Pins the outcomes of TrainingReadiness.evaluate and TrainingPlanner.prescribe for the cases the
 * Today tab depends on. input builds a ReadinessInput for an 80 kg, 180 cm, 30-year-old male with
 * a fixed 300 kcal of exercise. readiness builds a Readiness directly, so prescribe can be tested
 * without evaluate. evaluate yields the score, band and advice, and prescribe turns a Readiness
 * plus goal and weekly figures into a session kind, duration, rationale and sets.
 */
package com.privolin.android.training

import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.Sex
import com.privolin.android.training.ReadinessReason.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.roundToInt

/** TrainingReadiness and TrainingPlanner on the branches the Today tab rests on. */
class TrainingRulesTest {
    /**
     * Fat-free mass for the same person input describes, passed to prescribe wherever eatMoreKcal
     * is checked.
     */
    private val ffm = TrainingReadiness.fatFreeMassKg(Sex.MALE, 80f, 180f, 30)

    /**
     * Intake is net plus 300 and exercise today is 300, so intake minus exercise equals net.
     * Protein defaults to 200 g against a 150 g target.
     */
    private fun input(net: Double, load: List<Double> = emptyList(), hrs: Int? = null, protein: Double = 200.0, yesterday: EnergyAvailability? = null) =
        ReadinessInput(Sex.MALE, 80f, 180f, 30, intakeKcal = net + 300, proteinG = protein, proteinTargetG = 150,
            exerciseKcalToday = 300.0, dailyLoadKcal = load, hoursSinceLastHardSession = hrs, yesterdayEaBand = yesterday)

    /**
     * A fixed score of 70 with no reasons; only advice, band, energy availability and acwr vary.
     */
    private fun readiness(advice: SessionAdvice, band: EnergyAvailability = EnergyAvailability.OPTIMAL, ea: Double = 50.0, acwr: Double? = null) =
        Readiness(70, advice, ea, band, acwr, emptyList())

    @Test fun loadSpikeWithRecentHardSessionRests() {
        // 28 days of load: 21 at 100 kcal, then 7 at 400, four times the earlier level.
        val spike = List(21) { 100.0 } + List(7) { 400.0 }
        // Protein of 50 g is a third of the 150 g target, and with net 2500 the band still comes
        // out REDUCED. A hard session 12 hours ago plus the spike give a score of 30 and REST.
        val r = TrainingReadiness.evaluate(input(net = 2500.0, load = spike, hrs = 12, protein = 50.0))
        assertEquals(EnergyAvailability.REDUCED, r.eaBand)
        assertTrue(r.acwr!! > 1.5)
        assertTrue(r.reasons.contains(ReadinessReason(Kind.LOAD_SPIKE, true)))
        assertEquals(30, r.score)
        assertEquals(SessionAdvice.REST, r.advice)
        val s = TrainingPlanner.prescribe(r, Goal.MAINTAIN, 30, 4, 60, ffm)
        assertEquals(SessionKind.REST, s.kind)
        assertEquals(Rationale.RECOVERING, s.rationale)
        // With 4 passed as the weekly figure, 6 sets remain.
        assertEquals(6, s.weeklySetsRemaining)
        // An easy day on a spike says why.
        assertEquals(Rationale.LOAD_SPIKE, TrainingPlanner.prescribe(readiness(SessionAdvice.EASY, acwr = 1.8), Goal.MAINTAIN, 30, 0, 0).rationale)
    }

    @Test fun underFuelledCapsAtRecoveryWalkAndPricesTheShortfall() {
        // Net 1000 today after a LOW yesterday gives a LOW band, the two-day reason, a score of 45
        // and EASY advice.
        val r = TrainingReadiness.evaluate(input(net = 1000.0, yesterday = EnergyAvailability.LOW))
        assertEquals(EnergyAvailability.LOW, r.eaBand)
        assertTrue(r.reasons.contains(ReadinessReason(Kind.TWO_DAY_LOW_ENERGY, true)))
        assertEquals(45, r.score)
        assertEquals(SessionAdvice.EASY, r.advice)
        val s = TrainingPlanner.prescribe(r, Goal.LOSE_WEIGHT, 30, 0, 0, ffm)
        assertEquals(SessionKind.RECOVERY_WALK, s.kind)
        assertEquals(Rationale.UNDER_FUELLED, s.rationale)
        assertEquals(TrainingPlanner.zone(30, SessionKind.RECOVERY_WALK), s.hrZone)
        // The extra food is priced as the gap between 30 and the energy availability, multiplied
        // by fat-free mass and rounded.
        assertEquals(((30 - r.energyAvailability) * ffm).roundToInt(), s.eatMoreKcal)
    }

    @Test fun sedentaryGetsAMovementNudge() {
        // Net 3200 gives HARD advice, yet a SEDENTARY activity level turns the session into 35
        // minutes of steady cardio with no sets counted.
        val r = TrainingReadiness.evaluate(input(net = 3200.0))
        assertEquals(SessionAdvice.HARD, r.advice)
        val s = TrainingPlanner.prescribe(r, Goal.GAIN_MUSCLE, 30, 0, 0, ffm, ActivityLevel.SEDENTARY)
        assertEquals(SessionKind.STEADY_CARDIO, s.kind)
        assertEquals(35, s.durationMin)
        assertEquals(Rationale.EASE_MOVEMENT, s.rationale)
        assertNull(s.weeklySetsRemaining)
    }

    @Test fun weeklySetsUsedUpTurnToCardio() {
        // With 12 passed no sets remain, so a HARD day becomes intervals in their own heart-rate
        // zone.
        val hard = TrainingPlanner.prescribe(readiness(SessionAdvice.HARD), Goal.GAIN_MUSCLE, 30, 12, 0)
        assertEquals(SessionKind.INTERVALS, hard.kind)
        assertEquals(0, hard.weeklySetsRemaining)
        assertEquals(TrainingPlanner.zone(30, SessionKind.INTERVALS), hard.hrZone)
        // A MODERATE day with 10 and 120 passed gives 30 minutes of steady cardio for the aerobic
        // dose.
        val moderate = TrainingPlanner.prescribe(readiness(SessionAdvice.MODERATE), Goal.GAIN_MUSCLE, 30, 10, 120)
        assertEquals(SessionKind.STEADY_CARDIO, moderate.kind)
        assertEquals(30, moderate.durationMin)
        assertEquals(Rationale.AEROBIC_DOSE, moderate.rationale)
        // With sets left, a hard day is strength work capped at 3 sets.
        val strength = TrainingPlanner.prescribe(readiness(SessionAdvice.HARD), Goal.GAIN_MUSCLE, 30, 8, 0)
        assertEquals(SessionKind.STRENGTH, strength.kind)
        // Passing 8 yields 2 sets. Compare 4, which left 6 remaining, and 12, which left 0.
        assertEquals(2, strength.sets)
    }
}
