package com.privolin.android.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the chosen steps source of each preferences snapshot, or null when none is chosen.
 */
class SettingsRepositoryStepsSourceCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.STEPS_SOURCE])
    }
}
