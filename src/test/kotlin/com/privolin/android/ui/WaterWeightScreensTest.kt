/*
 * Checks the water and weight screens, plus one day-bucketing helper, under Robolectric. The
 * order-0 rule clears the database and profile, turns the reminder off and sets up a test
 * WorkManager before the compose rule launches MainActivity. The water tests add and delete an
 * intake and flip the reminder switch while watching the unique periodic work. The weight test
 * logs the wheel's starting value. The last test calls lastValuePerDay directly with UTC times and
 * uses no UI.
 */
package com.privolin.android.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.water.WaterReminderPrefs
import com.privolin.android.water.WaterReminderWorker
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WaterWeightScreensTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // Stores are process-wide singletons: start each test with no entries, profile or reminder.
    @get:Rule(order = 0) val clean = object : ExternalResource() {
        override fun before() {
            resetMealDatabase()
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            // Saving the reminder as off makes each test start with the switch off.
            runBlocking { SettingsRepository(app).clearProfile(); WaterReminderPrefs(app).save(false, 120) }
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun waitFor(s: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Opens a screen through its navigation item, found by content description.
     */
    private fun open(navLabel: Int) = compose.onNodeWithContentDescription(text(navLabel)).performClick()

    @Test fun waterLoggedShowsInTodaysTotalThenDeletes() {
        open(R.string.nav_water)
        val ml = text(R.string.water_unit_ml)
        // A day with no intake shows a total of zero.
        waitFor("0 $ml")
        compose.onNodeWithText(text(R.string.water_quick_add, 250)).performClick()
        waitFor("250 $ml")
        val delete = text(R.string.water_delete_desc)
        // Scrolls the list until the delete icon is composed, so the click can reach it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription(delete))
        compose.onNodeWithContentDescription(delete).performClick()
        waitFor("0 $ml")
        // Waits until the row has left the screen before reading the table.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(delete).fetchSemanticsNodes().isEmpty() }
        val entries = runBlocking { MealDatabase.getInstance(app).waterDao().observeForRange(0, Long.MAX_VALUE).first() }
        assertEquals(emptyList<Any>(), entries)
    }

    @Test fun reminderSwitchEnqueuesAndCancelsItsPeriodicWork() {
        // Granted first, so turning the reminder on runs with the notification permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open(R.string.nav_water)
        val workManager = WorkManager.getInstance(app)
        // Reads the state of the first work under the reminder's unique name, or null if none is
        // registered.
        fun state() = workManager.getWorkInfosForUniqueWork(WaterReminderWorker.UNIQUE_WORK_NAME).get().firstOrNull()?.state
        compose.onNode(isToggleable()).performClick()
        // Turning the switch on enqueues the periodic reminder.
        compose.waitUntil(10_000) { state() == WorkInfo.State.ENQUEUED }
        // The switch follows the saved preference.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        // The stored preference is on as well.
        assertEquals(true, runBlocking { WaterReminderPrefs(app).settings.first().enabled })
        compose.onNode(isToggleable()).performClick()
        // Turning the switch off cancels the same unique work.
        compose.waitUntil(10_000) { state() == WorkInfo.State.CANCELLED }
    }

    @Test fun weightLoggedWithTheWheelShowsAsLatest() {
        runBlocking {
            SettingsRepository(app).saveProfile(
                UserProfile(Sex.FEMALE, 82.5f, 168f, 35, ActivityLevel.LIGHT, Goal.LOSE_WEIGHT, targetWeightKg = 70f),
            )
        }
        open(R.string.nav_weight)
        // The default-locale format matches the screen's decimal separator.
        val kg = "%.1f".format(Locale.getDefault(), 82.5f)
        // With no log yet the wheel starts at the profile's weight.
        waitFor(kg)
        compose.onNodeWithText(text(R.string.weight_log_button)).performScrollTo().performClick()
        // Logging without moving the wheel stores 82.5 kg, which then shows as the latest value.
        waitFor(text(R.string.chart_latest, "$kg ${text(R.string.dashboard_unit_kg)}"))
        val latest = runBlocking { MealDatabase.getInstance(app).weightDao().observeLatest().first() }
        // observeLatest may emit null, hence the safe call; here it must hold the logged 82.5.
        assertEquals(82.5f, latest?.weightKg)
    }

    @Test fun lastValuePerDayKeepsEachDaysLastValueAndNullsEmptyDays() {
        val today = LocalDate.of(2024, 3, 10)
        // UTC times with a UTC zone keep each timestamp on the calendar day it was built for.
        fun at(daysAgo: Long, hour: Int) = today.minusDays(daysAgo).atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        // Today has 81 at 20:00 and 80 at 08:00; 81 wins as the later value even though it is
        // listed first. The entry from five days back is outside the three-day window.
        val days = listOf(at(0, 20) to 81f, at(0, 8) to 80f, at(2, 9) to 82f, at(5, 9) to 90f)
            .lastValuePerDay(3, today, ZoneOffset.UTC)
        // Days come oldest first, and yesterday, which has no value, is null.
        assertEquals(
            listOf(DayValue(today.minusDays(2), 82f), DayValue(today.minusDays(1), null), DayValue(today, 81f)),
            days,
        )
    }
}
