/*
 * Wraps the profile flow so that each profile emission yields one water target, through
 * SettingsRepositoryWaterTargetCollector.
 */
package com.privolin.android.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryWaterTargetFlow(private val flow: Flow<UserProfile?>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(SettingsRepositoryWaterTargetCollector(collector))
    }
}
