package com.privolin.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.testing.WorkManagerTestInitHelper
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.TestSupport
import com.privolin.android.resetMealDatabase
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ZzH5ScratchTest {
    @get:Rule(order = 0) val clean = object : ExternalResource() {
        override fun before() { resetMealDatabase(); WorkManagerTestInitHelper.initializeTestWorkManager(TestSupport.app); TestSupport.startStub(); TestSupport.signIn() }
        override fun after() = TestSupport.stopStub()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private fun shot(name: String) {
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("/tmp/h5-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun shots() {
        compose.onNodeWithContentDescription(compose.activity.getString(R.string.nav_meals)).performClick()
        shot("day")
        compose.onNodeWithText(compose.activity.getString(R.string.meals_enter_voice)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.meals_enter_voice)).performTextReplacement("200 g buckwheat and 1 apple")
        compose.onNodeWithText(compose.activity.getString(R.string.meals_ok)).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(compose.activity.getString(R.string.meals_save))).fetchSemanticsNodes().isNotEmpty() }
        shot("review")
    }
}
