/*
 * Turns each preferences snapshot into a UserProfile, or null, and emits it to the wrapped
 * collector. Sex, weight, height, age and activity level are required; a missing key or a stored
 * enum name that valueOf rejects gives null. Goal falls back to MAINTAIN when it is absent or
 * unparseable. Target weight and weeks pass through as stored, possibly null.
 */
package com.privolin.android.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryProfileCollector(private val collector: FlowCollector<UserProfile?>, private val repository: SettingsRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // runCatching turns the exception valueOf throws for an unknown name into null, instead of
        // failing the whole flow.
        val sex = value[SettingsRepository.Keys.SEX]?.let { runCatching { Sex.valueOf(it) }.getOrNull() }
        val weight = value[SettingsRepository.Keys.WEIGHT_KG]
        val height = value[SettingsRepository.Keys.HEIGHT_CM]
        val age = value[SettingsRepository.Keys.AGE]
        val activity = value[SettingsRepository.Keys.ACTIVITY_LEVEL]
            ?.let { runCatching { ActivityLevel.valueOf(it) }.getOrNull() }
        val goal = value[SettingsRepository.Keys.GOAL]
            ?.let { runCatching { Goal.valueOf(it) }.getOrNull() }
            ?: Goal.MAINTAIN
        collector.emit(
            if (sex != null && weight != null && height != null &&
                age != null && activity != null
            ) {
                UserProfile(
                    sex = sex,
                    weightKg = weight,
                    heightCm = height,
                    age = age,
                    activityLevel = activity,
                    goal = goal,
                    targetWeightKg = value[SettingsRepository.Keys.TARGET_WEIGHT_KG],
                    targetWeeks = value[SettingsRepository.Keys.TARGET_WEEKS],
                )
            } else {
                null
            }
        )
    }
}
