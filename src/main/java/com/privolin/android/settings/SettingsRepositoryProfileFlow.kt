/*
 * Cold flow that turns each preferences snapshot into a profile by collecting the upstream through
 * SettingsRepositoryProfileCollector.
 */
package com.privolin.android.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryProfileFlow(private val flow: Flow<Preferences>, private val repository: SettingsRepository) : Flow<UserProfile?> {
    override suspend fun collect(collector: FlowCollector<UserProfile?>) {
        flow.collect(SettingsRepositoryProfileCollector(collector, repository))
    }
}
