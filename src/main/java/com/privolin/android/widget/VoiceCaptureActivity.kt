package com.privolin.android.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.privolin.android.R
import com.privolin.android.sync.DiarySyncRepository
import com.privolin.android.ui.theme.PrivoLinTheme
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * One-shot activity that captures voice input via the system
 * [RecognizerIntent]. The recognized text is handed to [QuickLogWorker]
 * and this activity exits; phrases about the diet plan are handled here
 * with a review sheet instead.
 */
class VoiceCaptureActivity : ComponentActivity() {

    // Bottom-sheet UI shown over the activity for errors and the
    // diet-plan review.
    private var showSheet by mutableStateOf(false)
    private var phase by mutableStateOf<Phase>(Phase.Loading)

    /**
     * Registered as a field initializer, because activity-result callbacks must be registered
     * before the activity reaches STARTED.
     */
    private val recognizer = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val spoken = if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognizer hypothesis is used; a missing or empty results list yields
            // null.
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
        } else null

        // A non-OK result means cancel or back, so the activity closes without a sheet; an OK
        // result with no usable text drops through to the "not heard" error instead.
        if (result.resultCode != Activity.RESULT_OK) {
            // User cancelled — close silently.
            finish()
            return@registerForActivityResult
        }
        if (spoken.isNullOrBlank()) {
            phase = Phase.Error(getString(R.string.widget_not_heard))
            showSheet = true
            return@registerForActivityResult
        }

        // Any phrase that mentions "рацион" loads the saved diet plan
        // instead of going through the meal-log worker.
        if (spoken.contains("рацион", ignoreCase = true)) {
            // The sheet is shown in Loading before the suspending lookup starts, so the user sees
            // progress instead of a blank transparent activity.
            showSheet = true
            phase = Phase.Loading
            lifecycleScope.launch {
                resolveDietPlanPhrase(spoken)
            }
        } else {
            submit(spoken)
        }
    }

    override fun attachBaseContext(newBase: android.content.Context) {
        val code = com.privolin.android.settings.AppLanguagePrefs.get(newBase)
        // Both the JVM default locale and the context configuration are set, so getString and
        // locale-sensitive formatting agree with the app-language preference.
        java.util.Locale.setDefault(java.util.Locale(code))
        val config = android.content.res.Configuration(newBase.resources.configuration)
        config.setLocale(java.util.Locale(code))
        @Suppress("DEPRECATION")
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            PrivoLinTheme {
                if (showSheet) {
                    QuickLogSheet(
                        phase = phase,
                        onDismiss = { finish() },
                        onTryAgain = {
                            // Hide the sheet (keeps Activity transparent
                            // between attempts) and re-fire the recognizer.
                            showSheet = false
                            startRecognizer()
                        },
                        onApplyDietPlan = ::applyDietPlan,
                    )
                }
            }
        }
        // On recreation the recognizer result still arrives through the registered callback, so
        // relaunching here would open a second prompt.
        if (savedInstanceState == null) startRecognizer()
    }

    private fun startRecognizer() {
        // Read the user's app-language preference and set it on the
        // recognizer. Reading it is suspending — we kick this off in a
        // coroutine and only launch the recognizer once we have the value.
        lifecycleScope.launch {
            val settings = com.privolin.android.settings.SettingsRepository(this@VoiceCaptureActivity)
            val code = settings.language.first()
            // Any code other than "ru" falls back to US English recognition.
            val tag = if (code == "ru") "ru-RU" else "en-US"
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
                putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.widget_speak_prompt))
            }
            try {
                // Launching here runs after a suspension point, so the intent is fired once the
                // language value has been read.
                recognizer.launch(intent)
            } catch (_: android.content.ActivityNotFoundException) {
                // No recognizer installed — stay open so the user sees the
                // error inline rather than the activity vanishing mid-prompt.
                phase = Phase.Error(getString(R.string.meals_voice_unavailable))
                showSheet = true
            }
        }
    }

    private fun submit(spoken: String) {
        // The worker reads the phrase from the "text" key; both sides must use the same key.
        val input = Data.Builder().putString(QuickLogWorker.KEY_TEXT, spoken).build()
        val req = OneTimeWorkRequestBuilder<QuickLogWorker>()
            .setInputData(input)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // The request waits for a network connection, so an offline user still gets the toast and
        // the log is sent once connected.
        WorkManager.getInstance(applicationContext).enqueue(req)
        Toast.makeText(
            this,
            getString(R.string.widget_logging, spoken),
            Toast.LENGTH_SHORT,
        ).show()
        // The activity closes right after enqueueing; the work is owned by WorkManager and
        // outlives this activity.
        finish()
    }

    /**
     * User spoke a "рацион…" phrase. Loads the locally saved diet plan
     * for the detected meal slot and shows a review sheet, or a
     * "not set" message if nothing is saved for that slot.
     */
    internal suspend fun resolveDietPlanPhrase(text: String) {
        // Parse the phrase for a meal slot ("для обеда", "завтрак",
        // "ужин") so we load the right slot. Default to
        // suggestedFor(now). Also honour day words like "вчера".
        val mealType = com.privolin.android.diary.MealType.detectIn(text)
            ?: com.privolin.android.diary.MealType.suggestedFor(LocalTime.now())
        // With no day word in the phrase, the plan targets today.
        val targetDate = com.privolin.android.diary.RelativeDate.detectIn(text)
            ?: java.time.LocalDate.now()

        val db = com.privolin.android.diary.MealDatabase.getInstance(applicationContext)
        // The plan is looked up only by meal slot; the target date does not affect which items are
        // loaded.
        val saved = db.dietPlanDao().byMealType(mealType.name)
        // A saved plan with no items is treated the same as no plan.
        if (saved == null || saved.items.isEmpty()) {
            phase = Phase.Done(getString(R.string.widget_diet_plan_not_set))
        } else {
            phase = Phase.DietPlanReview(saved.items, mealType, targetDate)
        }
    }

    /** User confirmed the diet preview: log every item under [mealType]
     *  on [date]. Today uses the current time; other days use noon,
     *  which keeps them off timezone/midnight boundaries. */
    internal fun applyDietPlan(
        items: List<com.privolin.android.network.dto.MealItemDto>,
        mealType: com.privolin.android.diary.MealType,
        date: java.time.LocalDate,
    ) {
        val zone = java.time.ZoneId.systemDefault()
        // The zone is passed explicitly, so "today" is judged in the same zone that converts other
        // dates to millis.
        val targetMs = if (date == java.time.LocalDate.now(zone)) {
            System.currentTimeMillis()
        } else {
            // A past date lands at local noon, so a daylight-saving shift or a zone change of a
            // few hours still leaves the entry on the same calendar day; a midnight timestamp
            // could slip into the neighbouring day.
            date.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        }
        lifecycleScope.launch {
            val dao = com.privolin.android.diary.MealDatabase.getInstance(applicationContext).mealDao()
            // Items are inserted one at a time; if one insert fails, the earlier ones stay in the
            // diary.
            items.forEach { item ->
                dao.insert(
                    com.privolin.android.diary.MealEntry(
                        epochMs = targetMs,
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
                        mealType = mealType.name,
                        source = item.source,
                        imageUrl = item.image_url,
                    ),
                )
            }
            // The widget refresh and sync run only after every insert, so both see the full set of
            // new entries.
            refreshAndSync()
            Toast.makeText(
                this@VoiceCaptureActivity,
                getString(R.string.widget_logged_title),
                Toast.LENGTH_SHORT,
            ).show()
            // Finish comes last in the coroutine; finishing earlier would cancel lifecycleScope
            // and abort the remaining inserts.
            finish()
        }
    }

    private suspend fun refreshAndSync() {
        // The widget is refreshed before the sync call, so it reflects local data even if the sync
        // is slow or fails.
        QuickLogWidget.refresh(applicationContext)
        DiarySyncRepository(applicationContext).syncNow()
    }
}
