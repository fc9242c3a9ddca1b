package com.privolin.android.training

/** One contribution to the readiness score. */
data class ReadinessReason(val kind: Kind, val negative: Boolean) {
    /**
     * Each kind is paired with a negative flag; LOAD_LOW and FRESH are recorded as non-negative.
     */
    enum class Kind {
        ENERGY_LOW,
        ENERGY_REDUCED,
        PROTEIN_LOW,
        LOAD_SPIKE,
        LOAD_LOW,
        FRESH,
        RECENT_HARD_SESSION,
        /** Low availability two days running. */
        TWO_DAY_LOW_ENERGY,
    }
}
