/*
 * Exercises the meals screen end to end under Robolectric. Setup seeds the shared database and
 * profile, starts a stub backend and signs in; the tests then drive the day view, photo capture,
 * text description, food search, manual entry, suggestions and the diet plan, checking both the UI
 * and the stored rows. Capture is played by taking the image-capture intent the activity started
 * and answering it with written bytes or a cancel. Network failures come from stopping the stub
 * mid-test, and after a restart the test must sign in again. A second class checks the pure rules
 * behind review and manual entry without any UI.
 */
package com.privolin.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.TestSupport
import com.privolin.android.diary.DietPlanEntry
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.diary.MealType
import com.privolin.android.network.PrivoLinApi
import com.privolin.android.network.dto.AnalyzeResponse
import com.privolin.android.network.dto.MacrosDto
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.network.dto.MicrosDto
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.widget.WidgetCameraTrigger
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MealsScreenTest {
    private val app get() = TestSupport.app
    private val dao get() = MealDatabase.getInstance(app).mealDao()

    /**
     * Runs before the compose rule, so the database, the test WorkManager, any pending widget
     * camera request, the FileProvider cache and the stub are all reset before the activity
     * starts.
     */
    @get:Rule(order = 0) val clean = object : ExternalResource() {
        override fun before() {
            resetMealDatabase()
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            // Clears any pending widget camera request so Meals does not start a capture on its
            // own.
            WidgetCameraTrigger.consume()
            // FileProvider caches its roots statically; each Robolectric test has a new cache dir.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            TestSupport.startStub()
            TestSupport.signIn()
            // A saved profile gives the day view a daily target to show totals against.
            runBlocking { SettingsRepository(app).saveProfile(UserProfile(Sex.MALE, 80f, 180f, 30, ActivityLevel.LIGHT, Goal.MAINTAIN)) }
        }
        override fun after() = TestSupport.stopStub()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun waitFor(s: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun type(label: Int, value: String) = compose.onNodeWithText(text(label)).performScrollTo().performTextReplacement(value)
    /**
     * Reads the whole table once: the range spans every timestamp, and first() takes the flow's
     * current list.
     */
    private fun meals(): List<MealEntry> = runBlocking { dao.observeForRange(0, Long.MAX_VALUE).first() }
    /**
     * Polls the database until it holds exactly n meals, then returns a fresh read.
     */
    private fun waitMeals(n: Int) = compose.waitUntil(10_000) { meals().size == n }.let { meals() }
    private fun open(type: MealType = MealType.BREAKFAST) {
        compose.onNodeWithContentDescription(text(R.string.nav_meals)).performClick()
        // Requiring a click action picks the meal-type selector rather than a heading with the
        // same label.
        compose.onNode(hasText(text(type.labelRes)) and hasClickAction()).performClick()
    }

    /** The camera app: writes [bytes] to the capture's EXTRA_OUTPUT and hands the result back. */
    private fun camera(bytes: ByteArray?) {
        compose.waitForIdle()
        // Takes the activity's pending started-for-result intent, so each call consumes one
        // capture request and fails if none was made.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The provider's root "meal_photos" is cache/meal_photos (res/xml/file_paths.xml).
        bytes?.let { File(app.cacheDir, uri.path!!).writeBytes(it) }
        // Null bytes answer with RESULT_CANCELED and write no file.
        shadowOf(compose.activity).receiveResult(started.intent, if (bytes == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent())
    }

    /**
     * Every seeded meal has 100 g and the same nutrients, so only kcal differs between meal
     * totals.
     */
    private fun seed(food: String, kcal: Double, type: MealType, epochMs: Long = epochFor(LocalDate.now())) = runBlocking {
        dao.insert(MealEntry(epochMs = epochMs, food = food, grams = 100.0, kcal = kcal, proteinG = 10.0, fatG = 5.0,
            carbsG = 20.0, fiberG = 2.0, sugarG = 1.0, netCarbsG = 18.0, photoPath = "", mealType = type.name))
    }

    @Test fun dayViewGroupsTotalsSwitchesDayAndDeletesWithConfirmation() {
        seed("Porridge", 300.0, MealType.BREAKFAST)
        seed("Soup", 500.0, MealType.LUNCH)
        // Yesterday's last moment, 23:59:59.999, is on yesterday.
        seed("Pie", 400.0, MealType.DINNER, epochMs = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1)
        val target = runBlocking { SettingsRepository(app).dailyTarget.first()!! }
        open()
        // 300 + 500 = 800 kcal today. The pie, stamped one millisecond before midnight, stays out
        // of today's total.
        waitFor(text(R.string.meals_kcal_of_target, 800, target.kcal))
        // Two meals today give protein 10 + 10 = 20, fat 5 + 5 = 10 and carbs 20 + 20 = 40.
        waitFor(text(R.string.meals_macros_line, 20, target.proteinG, 10, target.fatG, 40, target.carbsG))
        // Fibre 2 + 2 = 4 g.
        waitFor(text(R.string.meals_micros_line, 4, target.fiberG))
        waitFor(text(R.string.meals_entry_line, "Soup", 100, 500))
        compose.onAllNodesWithText(text(R.string.meals_kcal_only, 300)).onFirst().assertExists() // breakfast's total

        compose.onNodeWithContentDescription(text(R.string.date_previous_day)).performClick()
        // Yesterday holds only the 400 kcal pie.
        waitFor(text(R.string.meals_kcal_of_target, 400, target.kcal))
        compose.onNodeWithText(text(R.string.meals_entry_line, "Soup", 100, 500)).assertDoesNotExist()
        compose.onNodeWithContentDescription(text(R.string.date_next_day)).performClick()

        // The first delete icon belongs to the breakfast porridge, as the confirmation message
        // checked next shows.
        compose.onAllNodesWithContentDescription(text(R.string.meals_delete_desc)).onFirst().performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.meals_delete_confirm_message, "Porridge")).assertExists()
        compose.onNodeWithText(text(R.string.meals_delete)).performClick()
        // 800 minus the deleted 300 leaves 500, and only the pie and the soup remain in the table.
        waitFor(text(R.string.meals_kcal_of_target, 500, target.kcal))
        assertEquals(listOf("Pie", "Soup"), meals().map { it.food }.sorted())
    }

    @Test fun photoFromWidgetTapIsAnalysedReviewedAndSavedThenNotFoodAndError() {
        // The widget's camera tap, from the dashboard: Meals opens on the capture and takes the request.
        compose.runOnIdle { WidgetCameraTrigger.request() }
        camera(TestSupport.photo(food = true))
        // The counter back at 0 shows that Meals took the widget's request.
        assertEquals(0, WidgetCameraTrigger.requestCount.value)
        // After analysis, the user picks which meal the result goes to.
        compose.onNode(hasText(text(MealType.BREAKFAST.labelRes)) and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.meals_save)).fetchSemanticsNodes().isNotEmpty() }
        click(R.string.meals_save)
        val saved = waitMeals(1).single()
        assertEquals(MealType.BREAKFAST.name, saved.mealType)
        assertEquals("ai", saved.source)
        // The saved photo sits under files/meal_photos, not at the cache path the camera wrote,
        // and the file exists.
        assertTrue(saved.photoPath.startsWith(File(app.filesDir, "meal_photos").path) && File(saved.photoPath).exists())

        click(R.string.meals_take_photo)
        // A photo the stub judges not to be food ends in the not-food phase instead of a review.
        camera(TestSupport.photo(food = false))
        waitFor(text(R.string.meals_not_food))
        // With the stub down, the next analysis upload fails.
        TestSupport.stopStub()
        click(R.string.meals_retake)
        camera(TestSupport.photo(food = true))
        waitFor(text(R.string.meals_upload_failed))
        click(R.string.meals_retake)
        // A cancelled capture shows its own error. None of the three failures added a meal.
        camera(null)
        waitFor(text(R.string.meals_capture_failed))
        assertEquals(1, meals().size)
    }

    @Test fun describedMealUsesPickedSourceAndSearchPicksFrequentOrFoundItemAtPortion() {
        open()
        click(R.string.meals_enter_voice)
        type(R.string.meals_enter_voice, "200 g buckwheat")
        click(R.string.meals_source_teremok)
        click(R.string.meals_ok)
        // 200 g at the picked catalogue source's 92 kcal per 100 g gives 184 kcal.
        waitFor(text(R.string.meals_review_total, 200, 184))
        click(R.string.meals_save)
        assertEquals("catalogue", waitMeals(1).single().source) // catalogue matched, not the AI's estimate

        click(R.string.meals_search_food)
        // Opening search before typing shows the frequent-foods section.
        waitFor(text(R.string.meals_search_frequent))
        type(R.string.meals_search_hint, "rice")
        click(R.string.meals_search_food)
        // Rice is listed at 130 kcal per 100 g, so the 50 g portion below totals 65 kcal.
        waitFor(text(R.string.meals_search_kcal_per_100g, 130))
        compose.onNodeWithText("Rice").performScrollTo().performClick()
        type(R.string.meals_portion_grams, "50")
        waitFor(text(R.string.meals_review_total, 50, 65))
        click(R.string.meals_save)
        val rice = waitMeals(2).single { it.food == "Rice" }
        // The saved item keeps the typed portion and the opened tab's meal type, which is
        // breakfast by default.
        assertEquals(listOf(50.0, 65.0, MealType.BREAKFAST.name), listOf(rice.grams, rice.kcal, rice.mealType))
    }

    @Test fun manualEntryChecksFieldsUploadsPhotoAndAddsShopProduct() {
        open()
        click(R.string.meals_add_manual)
        // Saving an empty form reports the missing name first.
        click(R.string.meals_manual_save)
        waitFor(text(R.string.meals_manual_error_name))
        type(R.string.meals_manual_name, "Curd bar")
        listOf(R.string.meals_manual_kcal to "abc", R.string.meals_manual_protein to "8", R.string.meals_manual_fat to "20",
            R.string.meals_manual_carbs to "30,5", R.string.meals_manual_shop to "Corner shop").forEach { (f, v) -> type(f, v) }
        click(R.string.meals_manual_save)
        waitFor(text(R.string.meals_manual_error_number))
        type(R.string.meals_manual_kcal, "410")
        click(R.string.meals_manual_take_photo)
        camera(TestSupport.photo(food = true))
        // The photo is uploaded on save, so with the stub down the save fails with a photo-upload
        // error and stores nothing.
        TestSupport.stopStub()
        click(R.string.meals_manual_save)
        waitFor(text(R.string.meals_manual_photo_upload_failed))
        // A restarted stub needs a fresh sign-in before the save is retried.
        TestSupport.startStub()
        TestSupport.signIn()
        click(R.string.meals_manual_save)
        val e = waitMeals(1).single()
        // The form sets no portion, and the entry is stored as 100 g.
        assertEquals(listOf("Curd bar", 100.0, 410.0, 30.5), listOf(e.food, e.grams, e.kcal, e.carbsG))
        // The entry holds both the stub's URL for the uploaded image and the local photo file.
        assertTrue(e.imageUrl!!.startsWith(TestSupport.stub!!.baseUrl) && File(e.photoPath).exists())
        // Saving also adds the product to the stub's food catalogue, with the shop as its source.
        val product = TestSupport.stub!!.food.foods.single { it.name == "Curd bar" }
        assertEquals(listOf(410.0, 30.5, "Corner shop"), listOf(product.kcal, product.carbs, product.source))
    }

    @Test fun suggestionForWhatIsLeftWithPreferencesAndFailure() {
        open()
        type(R.string.meals_suggest_preferences_hint, "apple")
        click(R.string.meals_suggest_button)
        // Once a suggestion is shown, the button turns into "suggest again".
        waitFor(text(R.string.meals_suggest_again_button))
        compose.onNodeWithText("Apple").assertExists()
        TestSupport.stopStub()
        click(R.string.meals_suggest_again_button)
        // With the stub down, the retry shows the failure message.
        waitFor(text(R.string.meals_suggest_failed))
    }

    @Test fun dietPlanSlotEditedFromSearchAndAppliedToYesterday() {
        open(MealType.LUNCH)
        click(R.string.meals_search_food)
        type(R.string.meals_search_hint, "egg")
        click(R.string.meals_search_food)
        waitFor("Egg")
        // The edit icon puts the found item into the lunch plan slot; the egg shows at 50 g and 78
        // kcal.
        compose.onNodeWithContentDescription(text(R.string.meals_diet_plan_edit_desc)).performClick()
        waitFor(text(R.string.meals_diet_plan_item_grams_kcal, "Egg", 50, 78))
        type(R.string.meals_search_hint, "apple")
        click(R.string.meals_search_food)
        waitFor("Apple")
        compose.onNodeWithContentDescription(text(R.string.meals_diet_plan_edit_desc)).performClick()
        waitFor(text(R.string.meals_diet_plan_item_grams_kcal, "Apple", 180, 94))
        // Day view is empty, so the first delete icon is the plan's first item, the egg.
        compose.onAllNodesWithContentDescription(text(R.string.meals_delete_desc)).onFirst().performScrollTo().performClick()
        // Waits until the egg row is gone before reading the stored slot.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.meals_diet_plan_item_grams_kcal, "Egg", 50, 78)).fetchSemanticsNodes().isEmpty() }
        val slot = runBlocking { MealDatabase.getInstance(app).dietPlanDao().byMealType(MealType.LUNCH.name)!! }
        assertEquals(listOf("Apple"), slot.items.map { it.food })

        click(R.string.meals_diet_plan_apply_button)
        // Applying to yesterday stores the slot's items as entries at yesterday's noon, with the
        // slot's meal type.
        compose.onNodeWithText(text(R.string.meals_diet_plan_day_yesterday)).performClick()
        val e = waitMeals(1).single()
        val yesterdayNoon = LocalDate.now().minusDays(1).atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(listOf("Apple", MealType.LUNCH.name, yesterdayNoon), listOf(e.food, e.mealType, e.epochMs))
    }
}

/** The rules the review and the manual form rest on. */
class MealsRulesTest {
    /**
     * 200 g and 260 kcal; protein 5, fat 1, carbs 56; fibre 0.8, sugar 0.2, net carbs 55.2.
     */
    private val item = MealItemDto("Rice", 200.0, 260.0, MacrosDto(5.0, 1.0, 56.0), MicrosDto(0.8, 0.2, 55.2))

    @Test fun portionScalesKcalMacrosAndMicros() {
        // The factor is 50 / 200 = 0.25: 260 becomes 65, 5 becomes 1.25, 56 becomes 14 and 55.2
        // becomes 13.8, with every value scaled alike.
        val half = item.scaledTo(50.0)
        assertEquals(listOf(50.0, 65.0, 1.25, 0.25, 14.0, 0.2, 0.05, 13.8),
            listOf(half.grams, half.kcal, half.macros.protein_g, half.macros.fat_g, half.macros.carbs_g,
                half.micros.fiber_g, half.micros.sugar_g, half.micros.net_carbs_g))
        // An item with no grams keeps its values at any portion.
        assertEquals(260.0, item.copy(grams = 0.0).scaledTo(80.0).kcal, 0.0)
    }

    @Test fun analysisWithoutItemsReviewsItsTotalsAndNotFoodIsItsOwnPhase() {
        val bare = AnalyzeResponse("Rice", 200.0, 260.0, item.macros, item.micros)
        // Without an item list, the whole response (name, grams, kcal and nutrients) becomes the
        // single item to review.
        assertEquals(listOf(item), bare.reviewItems)
        // The not-food marker name with 0 kcal maps to NotFood, while this ordinary response maps
        // to Review.
        assertEquals(FrozenPhase.NotFood, bare.copy(food = PrivoLinApi.NOT_FOOD, kcal = 0.0).toPhase())
        assertEquals(FrozenPhase.Review(bare), bare.toPhase())
    }

    @Test fun manualFieldChecks() {
        // manualFormError returns the string resource of the failing check, or null when all
        // fields pass. A blank name is reported even when the numbers are valid.
        assertEquals(R.string.meals_manual_error_name, manualFormError(" ", "1", "1", "1", "1", ""))
        assertEquals(R.string.meals_manual_error_number, manualFormError("Bar", "", "1", "1", "1", ""))
        assertEquals(R.string.meals_manual_error_number, manualFormError("Bar", "1", "1", "x", "1", ""))
        // The sixth field may be blank but not non-numeric.
        assertEquals(R.string.meals_manual_error_number, manualFormError("Bar", "1", "1", "1", "1", "many"))
        // A comma decimal such as "30,5" passes.
        assertNull(manualFormError("Bar", "410", "8", "20", "30,5", ""))
    }
}
