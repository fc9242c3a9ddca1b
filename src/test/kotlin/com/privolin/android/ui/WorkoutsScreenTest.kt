/*
 * Drives the Workouts tab of MainActivity under Robolectric. It runs against the local backend
 * server, signed in, with a fake Health Connect client installed through
 * healthConnectClientOverride. The order-0 rule resets the diary, clears the profile and sets up
 * the server and the fake before the order-1 compose rule launches the activity, and it undoes
 * this after each test. Each test opens a sub-tab with open, waits for rendered text with waitFor
 * and then asserts on exact strings built from the app's own resources.
 */
package com.privolin.android.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.testing.FakeHealthConnectClient
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.TestSupport
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.health.grantedFakeHealthConnect
import com.privolin.android.health.healthConnectClientOverride
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.HealthIngestRequest
import com.privolin.android.network.dto.WorkoutDto
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.sync.insertRun
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11-13 through the Workouts tab of the running app, signed in on the stub, Health Connect granted. */
@RunWith(RobolectricTestRunner::class)
class WorkoutsScreenTest {
    /**
     * Assigned in the order-0 rule's before(), so it may only be read inside tests; the Recent
     * test seeds it with insertRun.
     */
    private lateinit var fake: FakeHealthConnectClient

    /**
     * Order 0 makes this the outer rule: before() runs ahead of the activity launch and after()
     * runs once the activity has closed.
     */
    @get:Rule(order = 0) val setUp = object : ExternalResource() {
        override fun before() {
            resetMealDatabase()
            // With no profile saved, Today starts on its need-profile message, which the first
            // test waits for.
            runBlocking { SettingsRepository(TestSupport.app).clearProfile() }
            TestSupport.startStub()
            TestSupport.signIn()
            fake = grantedFakeHealthConnect(TestSupport.app)
            healthConnectClientOverride = fake
        }

        override fun after() {
            // Cleared first so no later test picks up this fake client.
            healthConnectClientOverride = null
            TestSupport.stopStub()
            runBlocking { SettingsRepository(TestSupport.app).clearProfile() }
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Formats through the running activity, so the expected text uses the same resources and
     * locale the screen renders with.
     */
    private fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /**
     * Polls for up to 10 s until some node's text equals s exactly, and fails with waitUntil's
     * timeout otherwise.
     */
    private fun waitFor(s: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taps the bottom-nav item by its content description first, because the sub-tab labels exist
     * only once the Workouts screen is showing.
     */
    private fun open(tab: Int) {
        compose.onNodeWithContentDescription(text(R.string.nav_workouts)).performClick()
        compose.onNodeWithText(text(tab)).performClick()
    }

    @Test fun todayShowsReadinessAndThePrescribedSession() {
        open(R.string.training_tab_today)
        // This must show before the profile is saved below, which proves the screen recomputes
        // when the profile and diary change.
        waitFor(text(R.string.training_need_profile))
        runBlocking {
            SettingsRepository(TestSupport.app).saveProfile(UserProfile(Sex.MALE, 80f, 180f, 30, ActivityLevel.MODERATE, Goal.MAINTAIN))
            MealDatabase.getInstance(TestSupport.app).mealDao().insert(
                MealEntry(epochMs = System.currentTimeMillis(), food = "Pasta", grams = 800.0, kcal = 3000.0, proteinG = 160.0,
                    fatG = 90.0, carbsG = 400.0, fiberG = 20.0, sugarG = 10.0, netCarbsG = 380.0, photoPath = ""),
            )
        }
        // Well fuelled, fresh and with the week's sets ahead: a heavy strength session.
        waitFor(text(R.string.training_readiness, 100))
        // Each line must exist as an exact text node: 50 minutes, 3 sets of 3-6 reps, intensity 80
        // to 90, and 10 sets left for the week.
        listOf(
            "• " + text(R.string.training_reason_fresh),
            text(R.string.training_kind_strength),
            text(R.string.training_duration, 50),
            text(R.string.training_sets_reps, 3, "3-6"),
            text(R.string.training_intensity, 80, 90),
            text(R.string.training_why, text(R.string.training_why_build_strength)),
            text(R.string.training_metric_sets_left, 10),
        ).forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun recentSyncsHealthConnectAndListsTheWorkouts() {
        // The run goes into the fake before the tab opens; the row asserted below expects 45 min,
        // 140 avg bpm, 150 max bpm and 400 kcal.
        fake.insertRun()
        open(R.string.workouts_tab_recent)
        // The granted-permission status must appear before Sync now is pressed.
        waitFor(text(R.string.sync_permissions_granted))
        // Scrolled first, since the button can lie below the visible part of the list.
        compose.onNodeWithText(text(R.string.sync_now)).performScrollTo().performClick()
        // The status is matched as a literal string, so any change to its wording breaks this
        // line.
        waitFor("OK: 1 found in Health Connect, 1 workouts / 3 hr samples saved")
        waitFor("Running")
        // The row parts are joined with " · " into one text node.
        val row = listOf(text(R.string.sync_duration_min, 45), text(R.string.sync_avg_bpm, 140), text(R.string.sync_max_bpm, 150), text(R.string.sync_kcal, 400))
        compose.onNodeWithText(row.joinToString(" · ")).assertExists()
        // The button comes back once the work has ended.
        waitFor(text(R.string.sync_now))
        compose.onNodeWithText(text(R.string.sync_now)).assertIsEnabled()
    }

    @Test fun statsCountTimeAndDistancePerSportByWeekOrMonth() {
        // Builds a workout that started daysAgo before now and lasted min minutes: duration in
        // seconds, distance in metres (km × 1000), or null when km is null.
        fun w(daysAgo: Long, sport: String, min: Int, km: Double?) = Instant.now().minus(Duration.ofDays(daysAgo)).let {
            WorkoutDto(it.toString(), it.plusSeconds(min * 60L).toString(), sport, min * 60, km?.times(1000), source = "health_connect")
        }
        // Posted straight to the server, bypassing Health Connect; the server keeps one workout
        // per start, end, sport and source for this user.
        runBlocking {
            NetworkModule.api.ingestHealth(
                HealthIngestRequest(listOf(w(1, "Running", 30, 5.0), w(3, "Running", 30, 5.0), w(4, "Yoga", 45, null), w(20, "Running", 60, 10.0))),
            )
        }
        open(R.string.workouts_tab_stats)
        // The stats row text is the count, then the minutes, then the km only when distance is
        // known, all joined with " · ".
        fun line(count: Int, min: Int, km: Double?) = listOfNotNull(
            text(R.string.workouts_count, count), text(R.string.sync_duration_min, min), km?.let { text(R.string.workouts_distance_km, it) },
        ).joinToString(" · ")
        // The default period holds the runs from 1 and 3 days ago (2 runs, 30 + 30 = 60 min, 5 + 5
        // = 10 km) and leaves out the run from 20 days ago.
        waitFor(line(2, 60, 10.0))
        // Yoga gets its own row, 1 workout of 45 min, with no distance part.
        compose.onNodeWithText(line(1, 45, null)).assertExists()
        compose.onNodeWithText(text(R.string.workouts_period_month)).performClick()
        // The month view adds the 60-minute, 10 km run from 20 days ago: 3 runs, 120 min, 20 km.
        waitFor(line(3, 120, 20.0))
    }
}
