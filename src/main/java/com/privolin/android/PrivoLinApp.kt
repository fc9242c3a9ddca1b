/*
 * On every process start, initialises the network module and notification channel, then registers
 * the app's background jobs with WorkManager. Each job is enqueued under a unique name with KEEP,
 * so a restart leaves already-enqueued work in place instead of resetting its timer. Some jobs
 * need a connected network and some run unconstrained. Three daily checks are aligned to fixed
 * local hours by an initial delay.
 */
package com.privolin.android

import android.app.Application

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.privolin.android.diary.DiaryCleanupWorker
import com.privolin.android.diary.DiaryImageBackfillWorker
import com.privolin.android.network.NetworkModule
import com.privolin.android.notifications.NotificationHelper
import com.privolin.android.nutrients.NutrientGapWorker
import com.privolin.android.sync.DiarySyncWorker
import com.privolin.android.sync.SyncWorker
import com.privolin.android.update.UpdateWorker
import com.privolin.android.water.WaterEndOfDayWorker

import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

// Configuration.Provider: WorkManager initialises on demand from the first getInstance call, so
// scheduling below doesn't depend on androidx.startup's provider having run first.
class PrivoLinApp : Application(), Configuration.Provider {

    /**
     * An unmodified builder, so WorkManager runs with its library defaults.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        NetworkModule.init(this)
        NotificationHelper.ensureChannel(this)
        schedulePeriodicSync()
        scheduleDiaryCleanup()
        scheduleDiarySync()
        DiarySyncWorker.runNow(this)
        scheduleImageBackfill()
        scheduleUpdateCheck()
        scheduleDailyCheck(WaterEndOfDayWorker.UNIQUE_WORK_NAME, 21, WaterEndOfDayWorker::class.java)
        // NutrientGapWorker is enqueued twice under separate unique names, at 15:00 and 20:00, so
        // its two daily runs are tracked and kept independently.
        scheduleDailyCheck(NutrientGapWorker.UNIQUE_WORK_NAME_MIDDAY, 15, NutrientGapWorker::class.java)
        scheduleDailyCheck(NutrientGapWorker.UNIQUE_WORK_NAME_EVENING, 20, NutrientGapWorker::class.java)
    }

    // Runs the worker once a day, first at the next occurrence of the given hour.
    private fun scheduleDailyCheck(uniqueName: String, hour: Int, worker: Class<out ListenableWorker>) {
        val now = LocalDateTime.now()
        val firstRun = now.withHour(hour).withMinute(0).withSecond(0).withNano(0)
        // If the hour has already passed today, or it is exactly now, the first run moves to
        // tomorrow. For example, now 21:30 with hour 21 gives tomorrow 21:00, a delay of 23.5 h or
        // 84,600,000 ms. Now 20:15 with the same hour gives 45 min or 2,700,000 ms.
        val initialDelayMs = Duration.between(
            now,
            if (firstRun.isAfter(now)) firstRun else firstRun.plusDays(1)
        ).toMillis()
        // Later runs repeat at a one-day interval from the first run rather than at a wall-clock
        // hour. With KEEP, a schedule that is already enqueued keeps its original delay, so
        // changing the hour here doesn't affect it.
        val request = PeriodicWorkRequest.Builder(worker, 1, TimeUnit.DAYS)
            .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            uniqueName,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private fun scheduleImageBackfill() {
        // One-time and network-bound. Under KEEP a new request is dropped only while an earlier
        // one is pending or running, so once that one has finished, each app start enqueues
        // another.
        val request = OneTimeWorkRequestBuilder<DiaryImageBackfillWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(this).enqueueUniqueWork(
            DiaryImageBackfillWorker.UNIQUE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    private fun scheduleDiarySync() {
        // 15 minutes is WorkManager's minimum periodic interval, and runs wait for a connected
        // network.
        val request = PeriodicWorkRequestBuilder<DiarySyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            DiarySyncWorker.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    private fun scheduleUpdateCheck() {
        val request = PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            UpdateWorker.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    private fun schedulePeriodicSync() {
        // Unlike the diary sync, no network constraint is set, so runs aren't held back while
        // offline.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            SyncWorker.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    private fun scheduleDiaryCleanup() {
        // Daily with no constraints, and its first run isn't aligned to any hour.
        val request = PeriodicWorkRequestBuilder<DiaryCleanupWorker>(1, TimeUnit.DAYS)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            DiaryCleanupWorker.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
