/*
 * Drives the settings and account parts of the app under Robolectric. ScreenJobTestBase holds the
 * shared cleanup rule and the text-lookup helpers. Each subclass supplies its own compose rule at
 * order 1, so the order-0 cleanup runs before the activity starts. The settings tests fill the
 * profile, read the derived daily target and switch the app language. The account test runs login,
 * registration and sign-out against the stub backend.
 */
package com.privolin.android.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.TestSupport
import com.privolin.android.auth.AuthRepository
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.SettingsRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

abstract class ScreenJobTestBase {
    // Stores are process-wide singletons: start each test with no profile, weights or session; the
    // language switch sets the JVM's default locale, which is put back.
    @get:Rule(order = 0) val clean = object : ExternalResource() {
        // Captured when the rule object is built with the test instance, before the test can
        // change the locale.
        val locale: Locale = Locale.getDefault()
        override fun after() = Locale.setDefault(locale)
        override fun before() {
            resetMealDatabase()
            val app = ApplicationProvider.getApplicationContext<android.content.Context>()
            // Both stores are cleared so the screens open with no profile and no session.
            runBlocking { SettingsRepository(app).clearProfile(); AuthRepository(app).signOut() }
        }
    }
    /**
     * Abstract so that each subclass can build the rule with its own dispatcher.
     */
    abstract val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

    protected fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * performScrollTo throws when no node has the text, so a bare node(...) call also asserts that
     * the text is on screen.
     */
    protected fun node(id: Int, vararg args: Any): SemanticsNodeInteraction =
        compose.onNodeWithText(text(id, *args)).performScrollTo()
    protected fun waitFor(s: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Opens Settings through its navigation item, found by content description.
     */
    protected fun openSettings() = compose.onNodeWithContentDescription(text(R.string.nav_settings)).performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsJobTest : ScreenJobTestBase() {
    @get:Rule(order = 1) override val compose = createAndroidComposeRule<MainActivity>()

    @Test fun savedProfileShowsItsDailyTarget() {
        openSettings()
        // The prompt shows while no profile is saved.
        node(R.string.settings_fill_stats_prompt)
        node(R.string.settings_male).performClick()
        node(R.string.activity_moderate).performClick()
        // Male, 30 y, 170 cm, 70 kg, moderate: BMR 1617.5, TDEE 2507; losing weight takes 500 off.
        waitFor(text(R.string.settings_kcal_value, 2507))
        node(R.string.goal_lose_weight).performClick()
        // 2507 - 500 = 2007.
        waitFor(text(R.string.settings_kcal_value, 2007))
        node(R.string.settings_tdee_line, 2507)
        node(R.string.settings_deficit_line, 500)
        node(R.string.settings_macros_line, 154, 56, 222, 28)
    }

    @Test fun switchingTheAppLanguageShowsRussian() {
        openSettings()
        // The label may match more than one node, so the first match is clicked.
        compose.onAllNodesWithText(text(R.string.settings_lang_russian)).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        // After the switch, the navigation item and the heading carry Russian text, so the test
        // finds them by literal strings.
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Язык приложения").performScrollTo()
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountJobTest : ScreenJobTestBase() {
    // Screen coroutines resume on the test thread: the default unconfined dispatcher resumes them on
    // the thread of the call they waited for (network, DataStore), unlike the app's main dispatcher.
    @get:Rule(order = 1) override val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test fun loginRegisterAndSignOut() {
        TestSupport.startStub()
        try {
            openSettings()
            node(R.string.auth_not_signed_in)
            node(R.string.auth_open).performClick()
            waitFor(text(R.string.auth_email))
            compose.onNodeWithText(text(R.string.auth_email)).performTextInput("ann@example.com")
            compose.onNodeWithText(text(R.string.auth_password)).performTextInput("secret123")
            compose.onNodeWithText(text(R.string.auth_mode_login)).performClick()
            // A fresh stub has no such account, so the login is refused.
            waitFor(text(R.string.auth_error_bad_credentials))

            // The same label serves as the mode tab and the submit button, so the second click
            // submits.
            compose.onNodeWithText(text(R.string.auth_mode_register)).performClick() // switch mode
            compose.onNodeWithText(text(R.string.auth_mode_register)).performClick() // submit
            waitFor(text(R.string.auth_signed_in_as, "ann@example.com"))
            // A newly registered account shows the free tier.
            node(R.string.auth_tier_line, "free")

            node(R.string.auth_open).performClick()
            waitFor(text(R.string.auth_sign_out))
            node(R.string.auth_sign_out).performClick()
            waitFor(text(R.string.auth_email))
            // Skipping the form after sign-out leaves the app signed out.
            node(R.string.auth_skip).performClick()
            waitFor(text(R.string.auth_not_signed_in))
        } finally {
            // Stops the stub even when a step fails, so later tests do not inherit it.
            TestSupport.stopStub()
        }
    }
}
