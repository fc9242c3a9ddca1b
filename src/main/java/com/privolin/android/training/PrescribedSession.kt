package com.privolin.android.training

/**
 * One prescribed session. Fields not relevant to [kind] are null.
 *
 * @property eatMoreKcal Estimated kcal of additional intake; 0 when none applies.
 */
data class PrescribedSession(
    val kind: SessionKind,
    val durationMin: Int,
    val sets: Int?,
    val repRange: String?,
    val intensityPctOneRm: IntRange?,
    val hrZone: HrZone?,
    val rationale: Rationale,
    val weeklySetsRemaining: Int?,
    val eatMoreKcal: Int = 0,
)
