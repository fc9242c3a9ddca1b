package com.privolin.android.sync

import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import kotlinx.serialization.Serializable

/**
 * Wire shape for a single synced [UserProfile]. Enum fields travel as their
 * enum names.
 */
@Serializable
internal data class ProfilePayload(
    val sex: String,
    val weightKg: Float,
    val heightCm: Float,
    val age: Int,
    val activityLevel: String,
    val goal: String,
    val targetWeightKg: Float? = null,
    val targetWeeks: Int? = null,
) {
    /**
     * Rebuild the domain [UserProfile], or null if the sex or activity level name
     * is unrecognised. An unrecognised goal falls back to [Goal.MAINTAIN].
     */
    fun toProfile(): UserProfile? {
        // Enum.valueOf throws IllegalArgumentException on an unknown or case-mismatched name;
        // runCatching turns that into null so one bad field rejects the profile instead of
        // crashing the sync.
        val sexEnum = runCatching { Sex.valueOf(sex) }.getOrNull() ?: return null
        val activity = runCatching { ActivityLevel.valueOf(activityLevel) }.getOrNull() ?: return null
        // Goal is optional in effect: an unknown name (e.g. one added on a newer client) still
        // yields a profile, unlike sex or activity level, which drop the whole record.
        val goalEnum = runCatching { Goal.valueOf(goal) }.getOrNull() ?: Goal.MAINTAIN
        return UserProfile(
            sex = sexEnum,
            weightKg = weightKg,
            heightCm = heightCm,
            age = age,
            activityLevel = activity,
            goal = goalEnum,
            targetWeightKg = targetWeightKg,
            targetWeeks = targetWeeks,
        )
    }

    companion object {
        /**
         * Enums are sent by name, so renaming an enum constant breaks decoding of payloads written
         * before the rename.
         */
        fun from(p: UserProfile) = ProfilePayload(
            sex = p.sex.name,
            weightKg = p.weightKg,
            heightCm = p.heightCm,
            age = p.age,
            activityLevel = p.activityLevel.name,
            goal = p.goal.name,
            targetWeightKg = p.targetWeightKg,
            targetWeeks = p.targetWeeks,
        )
    }
}
