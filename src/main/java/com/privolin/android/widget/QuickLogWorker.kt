/*
 * Turns one free-text entry from the work request's input data into a local diary row. doWork asks
 * the server to classify the text, resolves the reply's optional time to epoch milliseconds, and
 * dispatches on the returned kind to one of three writers. Each writer inserts through a
 * MealDatabase DAO and posts a notification under the same ID. Network failures pass through
 * giveUpOrRetry, which bounds retries with WorkManager's runAttemptCount. The widget refresh and
 * sync run only after a recognised kind has been handled.
 */
package com.privolin.android.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.diary.MealType
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.network.dto.VoiceEntryRequest
import com.privolin.android.network.dto.VoiceEntryResponse
import com.privolin.android.notifications.NotificationHelper
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.sync.DiarySyncRepository
import com.privolin.android.water.WaterEntry
import com.privolin.android.weight.WeightEntry
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

/**
 * Performs a text quick-log ("500ml water", "had 2 eggs") off the UI thread:
 * the server routes the text to a meal, water or weight entry, which is
 * written locally, announced in a notification and then pushed via
 * [DiarySyncRepository]. The widget is refreshed afterwards.
 */
class QuickLogWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Missing or blank text ends with success rather than failure, so WorkManager neither
        // retries it nor records a failed run.
        val text = inputData.getString(KEY_TEXT)?.takeIf { it.isNotBlank() }
            ?: return Result.success()
        // first() reads the currently stored language once instead of collecting the flow.
        val language = SettingsRepository(applicationContext).language.first()
        val routed = try {
            NetworkModule.api.routeVoice(
                VoiceEntryRequest(
                    text = text,
                    lang = language,
                    now_iso = LocalDateTime.now()
                        .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                )
            )
        } catch (e: HttpException) {
            // A 401 cannot be cured by retrying, so it reports the signed-out state and returns
            // success without using up retry attempts.
            if (e.code() == 401) {
                notify(
                    applicationContext.getString(R.string.widget_failed_title),
                    applicationContext.getString(R.string.error_signed_out),
                )
                return Result.success()
            }
            return giveUpOrRetry(text)
        } catch (e: Throwable) {
            // Any other failure is handled the same way as a non-401 HTTP error.
            return giveUpOrRetry(text)
        }

        // The timestamp is resolved once, so every row written for this text shares it.
        val ts = resolveTimestamp(routed.at_iso)
        when (routed.kind) {
            KIND_WEIGHT -> logWeight(routed, ts)
            KIND_MEAL -> logMeal(routed, ts, text)
            KIND_WATER -> logWater(routed, ts)
            else -> {
                // For an unrecognised kind the notification shows the raw text, and the early
                // return skips the widget refresh and the sync.
                notify(applicationContext.getString(R.string.widget_unknown_title), text)
                return Result.success()
            }
        }
        QuickLogWidget.refresh(applicationContext)
        DiarySyncRepository(applicationContext).syncNow()
        return Result.success()
    }

    /** The parser's naive local ISO datetime, clamped so it never lies in the
     *  future. Falls back to now when missing or unparseable. */
    private fun resolveTimestamp(atIso: String?): Long {
        val now = System.currentTimeMillis()
        // The string is read as a local datetime in the device's default zone.
        if (atIso.isNullOrBlank()) return now
        val parsed = runCatching {
            LocalDateTime.parse(atIso)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull() ?: return now
        // Example: a parsed time one hour ahead of now is replaced by now, while any past time is
        // kept as it is.
        return if (parsed > now) now else parsed
    }

    private suspend fun logWater(routed: VoiceEntryResponse, ts: Long) {
        // The value is rounded first, so 249.6 becomes 250 but 0.4 becomes 0 and fails the check.
        // In that case nothing is written and no notification is posted, yet doWork still
        // refreshes the widget and syncs.
        val ml = routed.water_ml?.roundToInt()?.takeIf { it > 0 } ?: return
        val dao = MealDatabase.getInstance(applicationContext).waterDao()
        dao.insert(
            WaterEntry(
                epochMs = ts,
                amountMl = ml,
            )
        )
        notify(
            applicationContext.getString(R.string.widget_water_title),
            applicationContext.getString(R.string.widget_water_text, ml),
        )
    }

    private suspend fun logWeight(routed: VoiceEntryResponse, ts: Long) {
        // A missing, zero or negative weight is skipped in the same way as water.
        val kg = routed.weight_kg?.toFloat()?.takeIf { it > 0f } ?: return
        val dao = MealDatabase.getInstance(applicationContext).weightDao()
        dao.insert(
            WeightEntry(
                epochMs = ts,
                weightKg = kg,
            )
        )
        // Keep the profile's weight in step with the new entry.
        val settings = SettingsRepository(applicationContext)
        // The profile is only rewritten when one exists; with a null profile the settings stay
        // unchanged.
        settings.profile.first()?.let { settings.saveProfile(it.copy(weightKg = kg)) }
        notify(
            applicationContext.getString(R.string.widget_weight_title),
            applicationContext.getString(R.string.widget_weight_text, kg),
        )
    }

    private suspend fun logMeal(
        routed: VoiceEntryResponse,
        ts: Long,
        text: String,
    ) {
        val meal = routed.meal ?: return
        // Precedence: a meal type named in the user's own text wins. Next comes the server's
        // meal_type, but only if valueOf accepts it as an exact constant name. Otherwise the type
        // suggested for the current time of day is used.
        val type = MealType.detectIn(text)
            ?: meal.meal_type?.let { runCatching { MealType.valueOf(it) }.getOrNull() }
            ?: MealType.suggestedFor(LocalTime.now())
        // A response without items becomes a one-row list.
        val items = meal.items.ifEmpty {
            // The fallback row is built from the meal's top-level fields.
            listOf(
                MealItemDto(
                    food = meal.food, grams = meal.grams, kcal = meal.kcal,
                    macros = meal.macros, micros = meal.micros,
                )
            )
        }
        val dao = MealDatabase.getInstance(applicationContext).mealDao()
        // Each item becomes its own insert call with the same timestamp and meal type.
        items.forEach { item ->
            dao.insert(
                MealEntry(
                    epochMs = ts,
                    food = item.food,
                    grams = item.grams,
                    kcal = item.kcal,
                    proteinG = item.macros.protein_g,
                    fatG = item.macros.fat_g,
                    carbsG = item.macros.carbs_g,
                    fiberG = item.micros.fiber_g,
                    sugarG = item.micros.sugar_g,
                    netCarbsG = item.micros.net_carbs_g,
                    photoPath = "",
                    mealType = type.name,
                )
            )
        }
        // The message uses the meal's top-level food, kcal and grams, not sums over the items.
        // roundToInt rounds half up, so 312.5 kcal is shown as 313.
        notify(
            applicationContext.getString(R.string.widget_logged_title),
            applicationContext.getString(
                R.string.widget_logged_text,
                meal.food, meal.kcal.roundToInt(), meal.grams.roundToInt(),
                applicationContext.getString(type.labelRes),
            ),
        )
    }

    /**
     * runAttemptCount is 0 on the first run, so with MAX_ATTEMPTS at 3 the first three runs return
     * retry and the fourth posts the failure and stops.
     */
    private fun giveUpOrRetry(text: String): Result =
        if (runAttemptCount >= MAX_ATTEMPTS) {
            notify(applicationContext.getString(R.string.widget_failed_title), text)
            Result.success() // report once, then drop — never loop forever
        } else Result.retry()

    private fun notify(title: String, body: String) {
        NotificationHelper.post(applicationContext, NOTIFICATION_ID, title, body)
    }

    companion object {
        /**
         * This is the inputData key that doWork reads the text from.
         */
        const val KEY_TEXT = "text"
        private const val KIND_WEIGHT = "weight"
        private const val KIND_MEAL = "meal"
        private const val KIND_WATER = "water"
        private const val MAX_ATTEMPTS = 3
        private const val NOTIFICATION_ID = 4711
    }
}
