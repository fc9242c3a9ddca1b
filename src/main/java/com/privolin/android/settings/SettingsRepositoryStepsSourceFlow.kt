package com.privolin.android.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts the preferences stream into a stream of optional strings; each preferences snapshot is
 * handed to SettingsRepositoryStepsSourceCollector.
 */
class SettingsRepositoryStepsSourceFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(SettingsRepositoryStepsSourceCollector(collector))
    }
}
