/*
 * Concrete session types the planner can prescribe, including rest.
 */
package com.privolin.android.training

enum class SessionKind {
    REST, RECOVERY_WALK, EASY_CARDIO, STEADY_CARDIO, INTERVALS, STRENGTH, FULL_BODY_STRENGTH,
}
