/*
 * Checks the update flow against the local server, started with versionCode 2. UpdateWorker is run
 * directly and must post exactly one notification for the newer version.
 * UpdateManager.checkForUpdate reads the manifest, and download must return the file only when its
 * SHA-256 matches. The prompt test presses Install in MainActivity, walks the unknown-app-sources
 * permission step through Robolectric's recorded activity results, and watches PackageInstaller
 * sessions for the outcome.
 */
package com.privolin.android.update

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.TestSupport
import com.privolin.android.resetMealDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 23: the daily check through UpdateWorker, then download, sha256 check and install from the prompt. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = TestSupport.app
    /**
     * Robolectric's shadow of the package manager, used to switch whether the app may request
     * package installs.
     */
    private val packageManager get() = shadowOf(app.packageManager)

    @get:Rule(order = 0) val stub = object : ExternalResource() {
        override fun before() {
            resetMealDatabase()
            // These steps run ahead of the order-1 compose rule, so the activity starts with a
            // test WorkManager, the server up, and installs not yet allowed.
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            TestSupport.startStub(versionCode = 2) // the installed app is versionCode 1
            // Starting disallowed forces the prompt through its Allow step before anything is
            // installed.
            packageManager.setCanRequestPackageInstalls(false)
        }
        override fun after() = TestSupport.stopStub()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = app.getString(id)
    private fun waitFor(s: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    @Test fun workerNotifiesOnlyOfANewerVersionAndDownloadIsVerified() = runBlocking {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // doWork is called directly on a built worker rather than through WorkManager, so it runs
        // to completion here.
        assertEquals(Result.success(), TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork())
        // The notification list must hold exactly one entry, with the version name "2.0" that the
        // server's manifest forms as "$versionCode.0".
        assertEquals(listOf(text(R.string.update_available_title) to app.getString(R.string.update_available_text, "2.0")),
            notifications.allNotifications.map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" to "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" })

        val info = UpdateManager.checkForUpdate(app)!!
        // The downloaded file must equal the server's apk byte for byte.
        assertArrayEquals(TestSupport.stub!!.apk, UpdateManager.download(app, info)!!.readBytes())
        // A manifest whose digest doesn't match the file makes download return null.
        assertNull(UpdateManager.download(app, info.copy(sha256 = "0".repeat(64))))

        // The server version now equals the installed one, and checkForUpdate must report nothing,
        // because only a newer version counts.
        TestSupport.stub!!.versionCode = 1
        assertNull(UpdateManager.checkForUpdate(app))
    }

    @Test fun promptInstallsAfterTheUserAllowsUnknownApps() {
        val installed = mutableListOf<Boolean>() // the installer's verdict per committed session
        // Registered before Install is pressed so that onFinished for the committed session is
        // captured; the callback is posted on the main looper.
        compose.activity.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { installed += success }
        }, Handler(Looper.getMainLooper()))
        waitFor(text(R.string.update_install))
        compose.onNodeWithText(text(R.string.update_install)).performClick()
        val allow = text(R.string.update_allow)
        waitFor(allow)
        compose.onNodeWithText(text(R.string.update_needs_permission)).assertExists()
        val activity = shadowOf(compose.activity)

        // Back from settings without allowing: the prompt stays on the Allow step, nothing installed.
        compose.onNodeWithText(allow).performClick()
        // Robolectric records the intent started for a result: it must be the unknown-app-sources
        // settings screen for this app's package.
        var asked = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
        assertEquals("package:${app.packageName}", asked.dataString)
        // The permission is still off, as if the user came back without allowing it.
        activity.receiveResult(asked, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        compose.onNodeWithText(allow).assertExists()
        assertEquals(emptyList<Boolean>(), installed)

        compose.onNodeWithText(allow).performClick()
        asked = activity.nextStartedActivityForResult.intent
        // The permission is switched on before the result arrives, as if the user had allowed it,
        // so the prompt carries on to install.
        packageManager.setCanRequestPackageInstalls(true)
        activity.receiveResult(asked, Activity.RESULT_OK, null)
        waitFor(text(R.string.update_install))
        // Letting the main looper go idle delivers the session callback before installed is
        // checked.
        compose.waitForIdle()
        // Exactly one session was committed, and it succeeded.
        assertEquals(listOf(true), installed)
    }
}
