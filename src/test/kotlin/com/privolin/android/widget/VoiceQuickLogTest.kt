/*
 * Tests voice quick logging end to end under Robolectric, against the local server, signed in.
 * speak launches VoiceCaptureActivity and answers its speech-recognizer request with a phrase. log
 * then releases the QuickLogWorker that phrase enqueued, waits until it succeeds and returns the
 * newest notification. The tests check what lands in the Room database and the profile. A
 * diet-plan phrase instead shows a review inside the activity, and Apply must write the plan's
 * meals.
 */
package com.privolin.android.widget

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.privolin.android.R
import com.privolin.android.TestSupport
import com.privolin.android.diary.DietPlanEntry
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealType
import com.privolin.android.diary.RelativeDate
import com.privolin.android.network.dto.MacrosDto
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.network.dto.MicrosDto
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceQuickLogTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule only finds and taps
     * its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = MealDatabase.getInstance(app)

    @Before fun setUp() {
        resetMealDatabase()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Granted up front so the app sees the notification permission as held when the worker
        // posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestSupport.startStub()
        TestSupport.signIn()
    }

    @After fun tearDown() = TestSupport.stopStub()

    /**
     * Robolectric runs main-thread work only when the looper is idled, so each of up to 400 rounds
     * idles it, checks what and then sleeps 25 ms, about 10 s in all.
     */
    private fun <T : Any> await(what: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** Opens voice capture and hands [text] to the recognizer request it started, as the device service would. */
    private fun speak(text: String): ActivityScenario<VoiceCaptureActivity> =
        ActivityScenario.launch(VoiceCaptureActivity::class.java).onActivity { a ->
            val request = await { shadowOf(a).nextStartedActivityForResult }.intent
            // The activity must have started the speech recognizer for a result.
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.action)
            // The phrase is delivered as the only recognition result, with RESULT_OK.
            shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)))
        }

    /** Speaks [text], lets the QuickLogWorker it enqueued run once online, and answers its notification. */
    private fun log(text: String): Notification {
        // The returned scenario is not closed here, so the activity launched by speak stays open.
        speak(text)
        val wm = WorkManager.getInstance(app)
        // single fails unless exactly one work item tagged with the worker's class name is
        // waiting; that work stays enqueued until its constraints are met.
        val id = wm.getWorkInfosByTag(QuickLogWorker::class.java.name).get().single { it.state == WorkInfo.State.ENQUEUED }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // The work must be finished within await's limit, and it must have succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, await { wm.getWorkInfoById(id).get()!!.state.takeIf { it.isFinished } })
        // Notifications pile up across log calls, so the last one belongs to this phrase.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
    }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test fun spokenPhrasesAreRoutedByTheBackendAndLogged() = runBlocking {
        val settings = SettingsRepository(app)
        // A profile must exist so that the weight phrase can update it, as checked below.
        settings.saveProfile(UserProfile(Sex.MALE, 80f, 180f, 35, ActivityLevel.MODERATE, Goal.MAINTAIN))

        val water = log("500 ml water")
        // A range of 0 to Long.MAX_VALUE takes in every row; only the one 500 ml entry may be
        // there.
        assertEquals(listOf(500), db.waterDao().observeForRange(0, Long.MAX_VALUE).first().map { it.amountMl })
        assertEquals(app.getString(R.string.widget_water_title), water.title())
        assertEquals(app.getString(R.string.widget_water_text, 500), water.extras.getString(Notification.EXTRA_TEXT))

        assertEquals(app.getString(R.string.widget_weight_title), log("I weigh 72.5 kg").title())
        assertEquals(listOf(72.5f), db.weightDao().observeAll().first().map { it.weightKg })
        // The profile follows the new weight.
        assertEquals(72.5f, settings.profile.first()!!.weightKg)

        assertEquals(app.getString(R.string.widget_logged_title), log("oatmeal and 2 eggs for breakfast").title())
        val meals = db.mealDao().observeForRange(0, Long.MAX_VALUE).first()
        // One phrase became two diary items, in spoken order, with 250 g of oatmeal and 100 g of
        // eggs.
        assertEquals(listOf("Oatmeal" to 250.0, "Egg" to 100.0), meals.map { it.food to it.grams })
        assertEquals(setOf(MealType.BREAKFAST.name), meals.map { it.mealType }.toSet())
        // Both items share a single timestamp, so they were logged as one meal.
        assertEquals(1, meals.map { it.epochMs }.toSet().size)
    }

    @Test fun dietPlanPhraseShowsTheReviewAndApplyingWritesTheMeals() {
        val items = listOf(
            MealItemDto("Salmon", 150.0, 312.0, MacrosDto(30.0, 20.0, 0.0), MicrosDto(0.0, 0.0, 0.0)),
            MealItemDto("Rice", 180.0, 234.0, MacrosDto(4.8, 0.5, 50.4), MicrosDto(0.7, 0.1, 49.7)),
        )
        // One dinner plan with two items, which the phrase below asks to apply.
        runBlocking { db.dietPlanDao().upsertAll(listOf(DietPlanEntry.create(MealType.DINNER, items))) }

        // The phrase names the dinner plan and yesterday, which the meal type and timestamp checks
        // below rely on.
        speak("рацион на ужин вчера")
        // The review lists each item with its name, grams and kcal.
        compose.onNodeWithText(app.getString(R.string.widget_diet_plan_item_line, "Salmon", 150, 312)).assertExists()
        compose.onNodeWithText(app.getString(R.string.widget_diet_plan_item_line, "Rice", 180, 234)).assertExists()
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()

        // Applying writes off the main thread, so this polls until both rows exist.
        val meals = await { runBlocking { db.mealDao().observeForRange(0, Long.MAX_VALUE).first() }.takeIf { it.size == 2 } }
        assertEquals(listOf("Salmon", "Rice"), meals.map { it.food })
        assertEquals(setOf(MealType.DINNER.name), meals.map { it.mealType }.toSet())
        // A day other than today lands at its local noon.
        val noon = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Both meals carry that same noon timestamp.
        assertEquals(setOf(noon), meals.map { it.epochMs }.toSet())
    }

    /** A word that only starts like Wednesday («средний», «среди») names no day; Wednesday itself still does. */
    @Test fun onlyWednesdayItselfDatesAPhrase() {
        // The fixed reference day is a Friday, so the Wednesday of that week is two days earlier.
        val friday = LocalDate.of(2024, 3, 8)
        assertNull(RelativeDate.detectIn("рацион на ужин, порция средняя, среди недели", friday))
        assertEquals(LocalDate.of(2024, 3, 6), RelativeDate.detectIn("в среду было авокадо", friday))
    }

    @Test fun emptyResultShowsNotHeard() {
        // A transcript of only a space counts as nothing heard, and the screen offers to try
        // again.
        speak(" ")
        compose.onNodeWithText(app.getString(R.string.widget_not_heard)).assertExists()
        compose.onNodeWithText(app.getString(R.string.widget_speak_again)).assertExists()
    }
}
