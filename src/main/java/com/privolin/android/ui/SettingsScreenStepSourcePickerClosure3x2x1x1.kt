package com.privolin.android.ui

import com.privolin.android.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that clears the steps source by passing null to the repository.
 */
internal class SettingsScreenStepSourcePickerClosure3x2x1x1(
    private val repository: SettingsRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.setStepsSource(null)
    }
}
