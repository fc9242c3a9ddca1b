/*
 * Suspend function object that, when launched in a coroutine scope, saves the given language code
 * through the settings repository and ignores the scope.
 */
package com.privolin.android.ui

import com.privolin.android.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class SetLanguageBlock(
    private val repository: SettingsRepository,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.setLanguage(code)
    }
}
