package com.privolin.android

import android.app.Application
import com.privolin.android.auth.AuthRepository
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.AuthResponse
import com.privolin.android.network.dto.RegisterRequest
import com.privolin.stub.BackendStub
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * Shared test helpers. Call them from a Robolectric test, after the Application started (in the
 * test body or @Before):
 * - [app]: the running PrivoLinApp.
 * - [startStub] (versionCode = 1): starts the backend stand-in (stubs/BackendStub.kt) on a free
 *   port of 127.0.0.1 and points the app at it (NetworkModule.setBaseUrl); a stub still running is
 *   stopped first. [stub] is the running one (its versionCode, apk, pageSize and food.foods can be
 *   changed). [stopStub] stops it: call it in @After.
 * - [signIn] (email, password): registers that user on the stub through NetworkModule.api.register
 *   and saves the session with AuthRepository.save, so later backend calls go out signed in.
 * - [photo] (food): PNG bytes the stub's photo analysis reads as a food (varied pixels) or as no
 *   food (one colour).
 */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    var stub: BackendStub? = null
        private set

    fun startStub(versionCode: Int = 1): BackendStub {
        // Stopping first keeps at most one stub alive, and [stub] always names the newest.
        stopStub()
        return BackendStub(versionCode).start().also {
            stub = it
            // Each started stub has its own baseUrl, so the app must be pointed at it again on
            // every start.
            NetworkModule.setBaseUrl(app, it.baseUrl)
        }
    }

    fun stopStub() {
        stub?.stop()
        stub = null
    }

    fun signIn(email: String = "tester@example.com", password: String = "secret123"): AuthResponse = runBlocking {
        // The register response already carries token, email and tier, so no separate login is
        // needed before saving the session.
        NetworkModule.api.register(RegisterRequest(email, password)).also { AuthRepository(app).save(it.token, it.email, it.tier) }
    }

    fun photo(food: Boolean): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        // With food, red is x*4 and green is y*4 over 0..63 with blue 40, e.g. pixel (10, 20) is
        // 0x285028. Without food, every pixel is grey 0x808080.
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, if (food) (x * 4 shl 16) or (y * 4 shl 8) or 40 else 0x808080)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
