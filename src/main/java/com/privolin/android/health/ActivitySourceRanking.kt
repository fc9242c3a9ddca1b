/*
 * Ranks activity sources by total kcal, else active kcal, else step count, highest first.
 */
package com.privolin.android.health

class ActivitySourceRanking : Comparator<ActivitySource> {
    override fun compare(a: ActivitySource, b: ActivitySource): Int {
        val bScore = b.totalKcal ?: b.activeKcal ?: b.steps.toDouble()
        val aScore = a.totalKcal ?: a.activeKcal ?: a.steps.toDouble()
        // Passing b before a makes the order descending: scores 500 and 300 put 500 first.
        return compareValues(bScore, aScore)
    }
}
