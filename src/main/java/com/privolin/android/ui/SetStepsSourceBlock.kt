/*
 * Suspendable block that saves the given activity source's package name as the steps source in the
 * settings repository, ignoring the scope argument.
 */
package com.privolin.android.ui

import com.privolin.android.health.ActivitySource
import com.privolin.android.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class SetStepsSourceBlock(
    private val repository: SettingsRepository,
    private val source: ActivitySource,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.setStepsSource(source.packageName)
    }
}
