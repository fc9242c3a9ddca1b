/*
 * WorkManager job that compares today's logged water with a weight-based target and posts a
 * reminder notification when intake falls short. It reads the stored profile, derives the target,
 * sums today's non-deleted entries from WaterDao and decides whether to notify. Failures make
 * WorkManager retry later.
 */
package com.privolin.android.water

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.notifications.NotificationHelper
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.waterTargetMlFor
import kotlinx.coroutines.flow.first
import java.time.LocalDate
import java.time.ZoneId

/**
 * End-of-day check: if the day's hydration total is short of today's
 * weight-based target, post a nudge notification.
 */
class WaterEndOfDayWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    private val waterDao = MealDatabase.getInstance(appContext).waterDao()
    private val settingsRepository = SettingsRepository(appContext)

    override suspend fun doWork(): Result {
        return try {
            val profile = settingsRepository.profile.first()
                ?: return Result.success() // no profile → no target → nothing to check
            val target = waterTargetMlFor(profile.weightKg)

            val zone = ZoneId.systemDefault()
            val today = LocalDate.now()
            // Day bounds run from midnight to next midnight in the system zone, so a 23 or 25 hour
            // daylight-saving day is covered exactly.
            val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // first() takes a single snapshot of the live query. The query already drops
            // soft-deleted rows and excludes the end instant.
            val entries = waterDao.observeForRange(start, end).first()
            val consumed = entries.sumOf { it.amountMl }

            // Strictly less: intake equal to the target, such as 2000 of 2000 ml, posts nothing.
            if (consumed < target) {
                val title = applicationContext.getString(R.string.water_shortfall_title)
                val text = applicationContext.getString(
                    R.string.water_shortfall_text,
                    consumed,
                    target,
                )
                NotificationHelper.post(applicationContext, NOTIFICATION_ID, title, text)
            }
            Result.success()
        } catch (t: Throwable) {
            Result.retry()
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "iron_coach_water_end_of_day"
        private const val NOTIFICATION_ID = 1002
    }
}
