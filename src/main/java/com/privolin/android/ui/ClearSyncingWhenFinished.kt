/*
 * Suspendable block that watches one WorkManager request and resets a Compose syncing flag when
 * that request ends.
 */
package com.privolin.android.ui

import androidx.compose.runtime.MutableState
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope

internal class ClearSyncingWhenFinished(
    private val workManager: WorkManager,
    private val request: OneTimeWorkRequest,
    private val isSyncing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clear the syncing flag once the work is gone or has finished.
        workManager.getWorkInfoByIdFlow(request.id).collect { info ->
            if (info == null || info.state.isFinished) isSyncing.value = false
        }
    }
}
