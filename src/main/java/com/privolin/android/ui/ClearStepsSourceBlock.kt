/*
 * Suspendable block that clears the stored steps source by passing null to the settings
 * repository; the scope argument is ignored.
 */
package com.privolin.android.ui

import com.privolin.android.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class ClearStepsSourceBlock(
    private val repository: SettingsRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.setStepsSource(null)
    }
}
