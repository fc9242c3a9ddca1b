/*
 * Maps a kcal/kg FFM value to a band whose constant holds its band's inclusive lower bound.
 */
package com.privolin.android.training

enum class EnergyAvailability(val minKcalPerKgFfm: Int) {
    LOW(0),        // < 30 kcal/kg FFM
    REDUCED(30),   // 30-45
    OPTIMAL(45);   // >= 45

    companion object {
        /**
         * Thresholds are checked from the bottom up, so 29.9 gives LOW and 30.0 gives REDUCED.
         */
        fun of(kcalPerKgFfm: Double): EnergyAvailability = when {
            kcalPerKgFfm < REDUCED.minKcalPerKgFfm -> LOW
            kcalPerKgFfm < OPTIMAL.minKcalPerKgFfm -> REDUCED
            else -> OPTIMAL
        }
    }
}
