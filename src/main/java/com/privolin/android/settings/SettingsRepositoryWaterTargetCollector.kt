/*
 * Maps each profile to its water target in ml from the stored weight, and passes null through
 * unchanged.
 */
package com.privolin.android.settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryWaterTargetCollector(private val collector: FlowCollector<Int?>) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        collector.emit(value?.let { waterTargetMlFor(it.weightKg) })
    }
}
