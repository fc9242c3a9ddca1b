/*
 * Builds the lambda that writeProfile hands to DataStore.edit. It stores the timestamp and each
 * required field, with enums stored by name so the profile collector's valueOf can read them back.
 * A null target weight or weeks removes the key, so a profile without a target never keeps an
 * older one.
 */
package com.privolin.android.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun writeProfileBlock(updatedAt: Long, profile: UserProfile): suspend (MutablePreferences) -> Unit = { prefs ->
            prefs[SettingsRepository.Keys.PROFILE_UPDATED_AT] = updatedAt
            prefs[SettingsRepository.Keys.SEX] = profile.sex.name
            prefs[SettingsRepository.Keys.WEIGHT_KG] = profile.weightKg
            prefs[SettingsRepository.Keys.HEIGHT_CM] = profile.heightCm
            prefs[SettingsRepository.Keys.AGE] = profile.age
            prefs[SettingsRepository.Keys.ACTIVITY_LEVEL] = profile.activityLevel.name
            prefs[SettingsRepository.Keys.GOAL] = profile.goal.name
            if (profile.targetWeightKg != null) {
                prefs[SettingsRepository.Keys.TARGET_WEIGHT_KG] = profile.targetWeightKg
            } else {
                prefs.remove(SettingsRepository.Keys.TARGET_WEIGHT_KG)
            }
            if (profile.targetWeeks != null) {
                prefs[SettingsRepository.Keys.TARGET_WEEKS] = profile.targetWeeks
            } else {
                prefs.remove(SettingsRepository.Keys.TARGET_WEEKS)
            }
        }
