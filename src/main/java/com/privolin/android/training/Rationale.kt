/*
 * Reason tag that every PrescribedSession carries for its prescription.
 */
package com.privolin.android.training

enum class Rationale {
    UNDER_FUELLED, RECOVERING, LOAD_SPIKE, PRESERVE_LEAN_MASS,
    BUILD_STRENGTH, BUILD_MUSCLE, AEROBIC_DOSE, MAINTAIN, EASE_MOVEMENT,
}
