/*
 * Launches `MainActivity` from the package's launcher intent on a 411×891 dp screen, with
 * TestSupport's BackendStub reporting versionCode 2. It waits for the update dialog, then checks
 * the dashboard title and the six tab items.
 */
package com.privolin.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = TestSupport.stopStub()

    @Test fun opensOnDashboardWithTabBarAndUpdatePrompt() {
        // The test relies on versionCode 2 making the update dialog appear.
        TestSupport.startStub(versionCode = 2)
        val app = TestSupport.app
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // `fetchSemanticsNodes` is used instead of an assertion so the check does not throw while
        // the dialog is still absent. `waitUntil` polls this and fails after 10 000 ms.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(app.getString(R.string.update_dialog_title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(app.getString(R.string.dashboard_title)).assertExists()
        // Tabs are found by content description, not by visible text.
        listOf(R.string.nav_dashboard, R.string.nav_meals, R.string.nav_water, R.string.nav_weight, R.string.nav_workouts, R.string.nav_settings)
            .forEach { compose.onNodeWithContentDescription(app.getString(it)).assertExists() }
    }
}
