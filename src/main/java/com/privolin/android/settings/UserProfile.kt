package com.privolin.android.settings

/**
 * The diet user's body profile: weight + height + age + sex + activity + goal. The optional
 * [targetWeightKg] and [targetWeeks] fields default to null when no target is set.
 */
data class UserProfile(
    val sex: Sex,
    val weightKg: Float,
    val heightCm: Float,
    val age: Int,
    val activityLevel: ActivityLevel,
    val goal: Goal,
    val targetWeightKg: Float? = null,
    val targetWeeks: Int? = null,
)
