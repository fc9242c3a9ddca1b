package com.privolin.android.health

class ActivitySourceRanking<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Score falls back from totalKcal to activeKcal to steps, so kcal and step counts may be
        // compared directly.
        val bScore = (b as ActivitySource).totalKcal ?: b.activeKcal ?: b.steps.toDouble()
        val aScore = (a as ActivitySource).totalKcal ?: a.activeKcal ?: a.steps.toDouble()
        // Arguments are swapped so the highest score sorts first.
        return compareValues(bScore, aScore)
    }
}
