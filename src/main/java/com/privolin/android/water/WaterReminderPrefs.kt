/*
 * Readers collect settings, which maps each DataStore snapshot to WaterReminderSettings, and save
 * writes the toggle and the interval together. Until save runs, reads get the defaults below.
 */
package com.privolin.android.water

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every WaterReminderPrefs instance shares one DataStore for this file.
 */
private val Context.waterReminderDataStore by preferencesDataStore(name = "water_reminder")

/**
 * Persists the hydration-reminder preferences — master toggle + the repeating
 * interval in minutes — in a dedicated `water_reminder` DataStore.
 */
class WaterReminderPrefs(private val context: Context) {

    // Each missing key falls back on its own: a fresh install reads enabled=false and 120 minutes.
    val settings: Flow<WaterReminderSettings> = context.waterReminderDataStore.data.map { prefs ->
        WaterReminderSettings(
            enabled = prefs[Keys.ENABLED] ?: false,
            intervalMinutes = prefs[Keys.INTERVAL_MIN] ?: DEFAULT_INTERVAL_MIN,
        )
    }

    suspend fun save(enabled: Boolean, intervalMinutes: Int) {
        // Both keys change in one edit transaction, so collectors never see one updated without
        // the other.
        context.waterReminderDataStore.edit { prefs ->
            prefs[Keys.ENABLED] = enabled
            prefs[Keys.INTERVAL_MIN] = intervalMinutes
        }
    }

    private object Keys {
        val ENABLED = booleanPreferencesKey("enabled")
        val INTERVAL_MIN = intPreferencesKey("interval_min")
    }

    companion object {
        /** Default repeating interval (minutes) — every 2 hours. */
        const val DEFAULT_INTERVAL_MIN = 120

        /** Floor for the interval stepper. */
        const val MIN_INTERVAL_MIN = 15
    }
}
