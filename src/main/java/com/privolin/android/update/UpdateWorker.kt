package com.privolin.android.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privolin.android.R
import com.privolin.android.notifications.NotificationHelper

/**
 * Daily update check: when the backend offers a newer version, posts the "update available"
 * notification. The download and install are left to the prompt in the app.
 */
class UpdateWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // checkForUpdate answers null both when nothing is newer and when the check failed; the
        // next daily run asks again.
        val info = UpdateManager.checkForUpdate(applicationContext) ?: return Result.success()
        // Uses the version name from the backend answer, not the installed one.
        NotificationHelper.post(
            applicationContext,
            NOTIFICATION_ID,
            applicationContext.getString(R.string.update_available_title),
            applicationContext.getString(R.string.update_available_text, info.version_name),
        )
        return Result.success()
    }

    companion object {
        /**
         * The app-start test looks the work up by this name, so it must match the name the work is
         * enqueued under.
         */
        const val UNIQUE_WORK_NAME = "iron_will_update_check"
        private const val NOTIFICATION_ID = 1004
    }
}
