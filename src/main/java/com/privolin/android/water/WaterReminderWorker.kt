/*
 * Runs as a WorkManager coroutine job that posts one hydration notification, with title and text
 * from string resources, then reports success.
 */
package com.privolin.android.water

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privolin.android.R
import com.privolin.android.notifications.NotificationHelper

/**
 * Fires the hydration notification.
 */
class WaterReminderWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        NotificationHelper.post(
            context = applicationContext,
            id = NOTIFICATION_ID,
            title = applicationContext.getString(R.string.water_reminder_title),
            text = applicationContext.getString(R.string.water_reminder_text),
        )
        // There is no retry or failure path: the run counts as successful once the post call
        // returns.
        return Result.success()
    }

    companion object {
        /**
         * The same id is passed on every run.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * Public, so code outside this class can refer to this work by name.
         */
        const val UNIQUE_WORK_NAME = "iron_coach_water_reminder"
    }
}
