/*
 * Runs one background sync pass: records recent step counts, then runs the repository's full sync
 * loop. The pass always returns success, so WorkManager never retries it. runNow schedules it as
 * unique one-time work that waits for connectivity.
 */
package com.privolin.android.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.privolin.android.health.StepsRecorder

/**
 * Drives [DiarySyncRepository.syncNow]; the work always reports success.
 */
class DiarySyncWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  override suspend fun doWork(): Result {
    // Record recent step counts first (best-effort, failures are ignored).
    runCatching { StepsRecorder(applicationContext).recordRecentDays() }
    // The Boolean result is discarded; a failed sync waits for the next enqueue.
    DiarySyncRepository(applicationContext).syncNow()
    return Result.success()
  }

  companion object {
    const val UNIQUE_WORK_NAME = "iron_will_diary_sync"

    /** Enqueues a one-shot sync now (connectivity-gated), replacing any pending one. */
    fun runNow(context: Context) {
      val request = OneTimeWorkRequest
        .Builder(DiarySyncWorker::class.java)
        .setConstraints(
          Constraints
            .Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build(),
        ).build()
      // REPLACE cancels any queued or running request under this name, so repeated calls leave at
      // most one.
      WorkManager
        .getInstance(context.applicationContext)
        .enqueueUniqueWork(NOW_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * A separate name from UNIQUE_WORK_NAME, so replacing this one-shot request leaves work under
     * that name alone.
     */
    private const val NOW_WORK_NAME = "iron_will_diary_sync_now"
  }
}
