package com.privolin.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.test.core.app.ActivityScenario
import com.privolin.android.health.HealthConnectManager
import com.privolin.android.health.healthConnectClientOverride
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start command here (`mvn test -Dtest=Launcher`), the host's part only: Robolectric has
 * created PrivoLinApp; this starts the backend stub on 127.0.0.1 and points the app's backend
 * setting at it, hands Health Connect's stand-in in, starts MainActivity from the manifest's
 * launcher entry at a phone's size and writes a picture of the first screen to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @Test fun launch() {
        val app = TestSupport.app
        TestSupport.startStub()
        val permissions = FakePermissionController(grantAll = false)
        // Grants exactly the permissions HealthConnectManager asks for, so the first screen starts
        // with Health Connect access given.
        permissions.grantPermissions(HealthConnectManager(app).permissions)
        healthConnectClientOverride = FakeHealthConnectClient(permissionController = permissions)
        // The !! fails the launch if the manifest declares no launcher entry for this package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity ->
            repeat(20) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS) }
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/launch-dashboard.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PrivoLin started; first screen written to ${out.absolutePath}")
        }
        // Runs only after the onActivity block returns, so the stub serves every call the first
        // screen makes.
        TestSupport.stopStub()
    }
}
