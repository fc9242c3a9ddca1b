/*
 * Drives the dashboard through MainActivity under Robolectric after seeding the shared meal
 * database, the settings store and a fake Health Connect client, then reads what the screen shows.
 * The order-0 rule clears the stores before the order-1 compose rule launches the activity, so the
 * screen sees only the seeded data. One test checks today's rings against the profile's targets
 * and how the period switch widens the count of logged days. The other checks that the week's step
 * total adds days stored locally to what Health Connect returns.
 */
package com.privolin.android.ui

import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.health.StepEntry
import com.privolin.android.health.grantedFakeHealthConnect
import com.privolin.android.health.healthConnectClientOverride
import com.privolin.android.health.insertAs
import com.privolin.android.health.steps
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.water.WaterEntry
import com.privolin.android.weight.WeightEntry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardScreenTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order 0 wraps the compose rule. The database and profile are cleared before the activity
     * starts, and the Health Connect override is dropped after it ends so the fake does not reach
     * later tests.
     */
    @get:Rule(order = 0) val clean = object : ExternalResource() {
        override fun before() {
            resetMealDatabase()
            runBlocking { SettingsRepository(app).clearProfile() }
        }
        override fun after() { healthConnectClientOverride = null }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * Polls for up to ten seconds until at least one node has exactly this text. It throws if none
     * appears, so it also serves as an assertion.
     */
    private fun waitFor(s: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the one scrollable container until a node with the text is composed. Lazily built
     * rows off screen are not in the semantics tree until then.
     */
    private fun scrollTo(s: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s))
    /**
     * Only the time and kcal vary, so each meal adds a known amount to its day.
     */
    private fun meal(epochMs: Long, kcal: Double) = MealEntry(
        epochMs = epochMs, food = "Soup", grams = 300.0, kcal = kcal, proteinG = 10.0, fatG = 5.0,
        carbsG = 20.0, fiberG = 3.0, sugarG = 2.0, netCarbsG = 17.0, photoPath = "",
    )

    @Test fun showsTodayAgainstTargetsAndPeriodSwitchChangesSeries() {
        val db = MealDatabase.getInstance(app)
        val settings = SettingsRepository(app)
        val now = System.currentTimeMillis()
        // Noon ten days back keeps the meal well inside its calendar day. It falls outside the
        // last 7 days but inside the last 30.
        val tenDaysAgo = LocalDate.now().minusDays(10).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking {
            settings.saveProfile(UserProfile(Sex.MALE, 82f, 180f, 30, ActivityLevel.MODERATE, Goal.LOSE_WEIGHT, targetWeightKg = 75f))
            db.mealDao().insert(meal(now, 640.0))
            db.mealDao().insert(meal(tenDaysAgo, 900.0))
            db.waterDao().insert(WaterEntry(epochMs = now, amountMl = 750))
            db.weightDao().insert(WeightEntry(epochMs = now, weightKg = 80.5f))
        }
        // The targets come from the same store the screen reads, so the expected labels follow
        // whatever this profile yields.
        val kcalTarget = runBlocking { settings.dailyTarget.first()!!.kcal }
        val waterTarget = runBlocking { settings.waterTargetMl.first()!! }
        // Formats with the default locale so the decimal separator matches the screen's, for
        // example "80,5" instead of "80.5".
        fun kg(v: Float) = "%.1f".format(Locale.getDefault(), v)

        // Today's rings: eaten, drunk and latest weight, each with its target.
        for (s in listOf("640", text(R.string.dashboard_goal_kcal, kcalTarget), "750", text(R.string.dashboard_goal_water, waterTarget),
            kg(80.5f), text(R.string.dashboard_goal_weight, kg(75f)))) waitFor(s)

        // The week holds today's meal only; the month adds the one of ten days ago.
        val week = text(R.string.chart_days_logged, 1, 7)
        // Scrolls first because the chart row may not be composed until it is on screen.
        scrollTo(week)
        waitFor(week)
        scrollTo(text(R.string.dashboard_period_month))
        compose.onNodeWithText(text(R.string.dashboard_period_month)).performClick()
        // Two of 30 days now hold a meal: today's and the one from ten days ago.
        val month = text(R.string.chart_days_logged, 2, 30)
        scrollTo(month)
        waitFor(month)
    }

    @Test fun weekCountsRecordedStepsOnDaysHealthConnectHoldsNothingFor() {
        // Health Connect holds today's 8,000 steps only; 4,321 were recorded two days ago.
        healthConnectClientOverride = grantedFakeHealthConnect(app).apply {
            // Ninety seconds ago puts the record on today.
            insertAs("com.example.phone", steps(Instant.now().minusSeconds(90), 8000))
        }
        runBlocking {
            MealDatabase.getInstance(app).stepDao()
                .upsertAll(listOf(StepEntry(dateIso = LocalDate.now().minusDays(2).toString(), steps = 4321)))
        }
        // The screen builds its Health Connect manager when it starts: start it again with the fake.
        compose.activityRule.scenario.recreate()
        // 8000 steps from Health Connect today plus 4321 stored two days ago gives a week total of
        // 12321.
        val total = text(R.string.dashboard_total_line, 12321)
        compose.waitUntil(10_000) {
            // The scroll throws while the line is absent, so runCatching turns each failed attempt
            // into another poll until the timeout.
            runCatching { scrollTo(total) }.isSuccess && compose.onAllNodesWithText(total).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
