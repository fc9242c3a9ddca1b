/*
 * Checks today's logged meals against the daily target and, when fiber intake is below 70% of that
 * target, asks the backend for a food that covers the remaining gaps and shows it as a
 * notification. Profile, target and language come from settings, and meals are summed between
 * local midnight and the next midnight. Every post uses the same notification id, so a newer
 * suggestion replaces the one already shown.
 */
package com.privolin.android.nutrients

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privolin.android.R
import com.privolin.android.diary.MealDao
import com.privolin.android.diary.MealDatabase
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.SuggestFoodRequest
import com.privolin.android.notifications.NotificationHelper
import com.privolin.android.settings.SettingsRepository
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

class NutrientGapWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    private val mealDao: MealDao = MealDatabase.getInstance(appContext).mealDao()
    private val settingsRepository = SettingsRepository(appContext)

    /**
     * Any exception in the body ends in a retry, except an HTTP 401, which ends as success so that
     * a 401 response is not retried.
     */
    override suspend fun doWork(): Result = runCatching {
        val profile = settingsRepository.profile.first()
        if (profile == null) return Result.success()

        val target = settingsRepository.dailyTarget.first() ?: return Result.success()
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now()
        // The day bounds use the system zone, so meals are counted from local midnight to the next
        // local midnight.
        val from = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val entries = mealDao.observeForRange(from, to).first()

        // Only suggest food when today's fiber intake is clearly below target.
        val consumedFiber = entries.sumOf { it.fiberG }
        // A zero or negative fiber target counts as met (ratio 1.0). For example, 12 g eaten
        // against a 30 g target gives 0.4, which is below 0.7, so a suggestion is requested.
        val fiberRatio = if (target.fiberG > 0) consumedFiber / target.fiberG else 1.0
        if (fiberRatio >= FIBER_OK_THRESHOLD) {
            return Result.success()
        }

        // Each gap is clamped at zero, so a nutrient that is already over its target is sent as 0
        // rather than as a negative amount.
        val missingKcal = (target.kcal - entries.sumOf { it.kcal }).coerceAtLeast(0.0)
        val missingProtein = (target.proteinG - entries.sumOf { it.proteinG }).coerceAtLeast(0.0)
        val missingFat = (target.fatG - entries.sumOf { it.fatG }).coerceAtLeast(0.0)
        val missingCarbs = (target.carbsG - entries.sumOf { it.carbsG }).coerceAtLeast(0.0)
        val missingFiber = (target.fiberG - consumedFiber).coerceAtLeast(0.0)

        val response = NetworkModule.api.suggestFood(
            SuggestFoodRequest(
                missingKcal,
                missingProtein,
                missingFat,
                missingCarbs,
                missingFiber,
                null,
                settingsRepository.language.first(),
            ),
        )

        NotificationHelper.post(
            context = applicationContext,
            id = NOTIFICATION_ID,
            title = applicationContext.getString(R.string.nutrient_gap_title),
            text = applicationContext.getString(
                R.string.nutrient_gap_text,
                response.grams.roundToInt(),
                response.food,
            ),
        )

        Result.success()
    }.getOrElse { err ->
        if (err is HttpException && err.code() == 401) return Result.success()
        Result.retry()
    }

    companion object {
        const val UNIQUE_WORK_NAME_MIDDAY = "iron_coach_nutrient_gap_midday"
        const val UNIQUE_WORK_NAME_EVENING = "iron_coach_nutrient_gap_evening"
        private const val NOTIFICATION_ID = 1003
        private const val FIBER_OK_THRESHOLD = 0.7
    }
}
