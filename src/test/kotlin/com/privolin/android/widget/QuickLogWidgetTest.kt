/*
 * Places QuickLogWidget on a bound widget id under Robolectric with native graphics, so the face
 * bitmap is really drawn and can be compared with WidgetFace.render pixel for pixel. The test
 * seeds today's meals and water and a profile, and reads the targets back from SettingsRepository.
 * It then refreshes the widget and polls until the view carries the face, and finally lays the
 * view out at 480×240 to check where the two tap areas sit and which activity each one starts.
 */
package com.privolin.android.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.water.WaterEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuickLogWidgetTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test fun updateDrawsTodaysKcalAndWaterWithBothTapTargets() {
        // Emptied first so rows left by earlier tests don't change the sums.
        resetMealDatabase()
        val settings = SettingsRepository(app)
        // The targets are read after the profile is saved, so the expected render uses the same
        // targets as the widget.
        val (kcalTarget, waterTarget) = runBlocking {
            val db = MealDatabase.getInstance(app)
            val now = System.currentTimeMillis()
            // 300.3 + 300.3 kcal are summed before rounding: the face shows 601.
            repeat(2) {
                db.mealDao().insert(MealEntry(epochMs = now, food = "Oatmeal", grams = 250.0, kcal = 300.3, proteinG = 6.0,
                    fatG = 4.0, carbsG = 30.0, fiberG = 4.0, sugarG = 1.0, netCarbsG = 26.0, photoPath = ""))
            }
            // Yesterday's water stays off today's face.
            db.waterDao().insert(WaterEntry(epochMs = now - 86_400_000L * 2, amountMl = 900))
            // Only this entry counts for today, so the expected water is 750 ml, not 1650.
            db.waterDao().insert(WaterEntry(epochMs = now, amountMl = 750))
            settings.saveProfile(UserProfile(Sex.FEMALE, 60f, 165f, 30, ActivityLevel.LIGHT, Goal.MAINTAIN))
            // dailyTarget is null while no profile exists, so the !! depends on the save just
            // above.
            settings.dailyTarget.first()!!.kcal to settings.waterTargetMl.first()
        }
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Binding id 7 to the provider gives the update broadcast a placed widget, and the same id
        // is read back below.
        manager.bindAppWidgetId(7, ComponentName(app, QuickLogWidget::class.java))

        // refresh() broadcasts the update to the placed widget, which reads the diary off the main thread.
        QuickLogWidget.refresh(app)
        var view: View? = null
        // Up to 200 rounds of idling the main looper and then sleeping 25 ms, about 5 s in all; a
        // view without widget_face is not the drawn face yet, so it is skipped.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            view = manager.getViewFor(7)?.takeIf { it.findViewById<View>(R.id.widget_face) != null } ?: run { Thread.sleep(25); null }
            if (view != null) break
        }
        val widget = view!!
        val face = (widget.requireViewById<ImageView>(R.id.widget_face).drawable as BitmapDrawable).bitmap
        // Same size and values as the widget: 480×240, 601 kcal, 750 ml.
        assertTrue(face.sameAs(WidgetFace.render(480, 240, 601, kcalTarget, 750, waterTarget)))
        // An empty face must differ, which shows the comparison above can fail.
        assertFalse(face.sameAs(WidgetFace.render(480, 240, 0, kcalTarget, 0, waterTarget)))

        // Each target lies under its glyph: WidgetFace draws the microphone left, the camera right.
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // The view from getViewFor has not been laid out yet, so without these two calls every
        // edge would read 0.
        widget.measure(exactly(480), exactly(240))
        widget.layout(0, 0, 480, 240)
        // Mic in the left half, camera in the right, split at 240 px.
        assertTrue(widget.requireViewById<View>(R.id.widget_tap_mic).right <= 240)
        assertTrue(widget.requireViewById<View>(R.id.widget_tap_camera).left >= 240)
        widget.requireViewById<View>(R.id.widget_tap_mic).performClick()
        // Each click fires the tap area's intent, and Robolectric records the activity it starts.
        assertEquals(VoiceCaptureActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        widget.requireViewById<View>(R.id.widget_tap_camera).performClick()
        val camera = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, camera.component?.className)
        assertTrue(camera.getBooleanExtra("open_camera", false))
    }
}
