/*
 * Runs each background worker by calling its `doWork` directly and checks three things: the
 * returned Result, the notifications Robolectric records, and the rows left in MealDatabase. A
 * BackendStub on localhost answers the backend calls. Each test starts from an empty database, a
 * test WorkManager, and no profile or session. Tests that need a profile or a signed-in user call
 * `profile()` or `TestSupport.signIn()` themselves. `posted()` clears the shade each time it reads
 * it, so every check sees only the notifications posted since the previous one.
 */
package com.privolin.android

import android.app.Notification
import android.app.NotificationManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.privolin.android.auth.AuthRepository
import com.privolin.android.diary.DiaryCleanupWorker
import com.privolin.android.diary.DiaryImageBackfillWorker
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.network.dto.FoodLookupRequest
import com.privolin.android.nutrients.NutrientGapWorker
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.sync.DiarySyncRepository
import com.privolin.android.sync.DiarySyncWorker
import com.privolin.android.sync.SyncWorker
import com.privolin.android.update.UpdateWorker
import com.privolin.android.water.WaterEndOfDayWorker
import com.privolin.android.water.WaterEntry
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 (scheduling), 20 (reminders), 21 (cleanup) and 22 (image backfill), each worker run as WorkManager runs it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkersTest {
    private val app get() = TestSupport.app
    private val db get() = MealDatabase.getInstance(app)
    /**
     * `noon` is 12:00 today in the system zone, so default rows land on today's local date. `day`
     * is 24 × 60 × 60 × 1000 ms.
     */
    private val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val day = 86_400_000L

    /**
     * The order matters. The DB singleton is reset before anything opens it, and the test
     * WorkManager is set up before any code enqueues work. Profile and session are cleared so no
     * state leaks in from an earlier test.
     */
    @Before fun setUp() {
        resetMealDatabase()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        runBlocking { SettingsRepository(app).clearProfile(); AuthRepository(app).signOut() }
        TestSupport.startStub()
    }

    @After fun tearDown() = TestSupport.stopStub()

    /**
     * The builder makes the worker against `app` and `doWork` is called directly, skipping
     * WorkManager's constraints and scheduling. `runBlocking` waits for the suspend result.
     */
    private inline fun <reified W : CoroutineWorker> work() = runBlocking { TestListenableWorkerBuilder<W>(app).build().doWork() }
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /** Title and text of every posted notification; [clear] empties the shade afterwards. */
    private fun posted(clear: Boolean = true) = shadowOf(notifications).allNotifications
        .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        .also { if (clear) notifications.cancelAll() }
    /**
     * Every meal has the same 200 g / 400 kcal macros. `updatedAt` defaults to `epochMs`, so a row
     * counts as last changed at its own time unless a test overrides it.
     */
    private fun meal(food: String, epochMs: Long = noon, fiberG: Double = 1.0, deleted: Boolean = false,
                     updatedAt: Long = epochMs, photoPath: String = "", source: String? = null) = MealEntry(
        epochMs = epochMs, updatedAt = updatedAt, deleted = deleted, food = food, grams = 200.0, kcal = 400.0,
        proteinG = 20.0, fatG = 10.0, carbsG = 50.0, fiberG = fiberG, sugarG = 5.0, netCarbsG = 45.0,
        photoPath = photoPath, source = source,
    )
    private fun profile() = runBlocking {
        SettingsRepository(app).saveProfile(UserProfile(Sex.MALE, 70f, 178f, 35, ActivityLevel.MODERATE, Goal.LOSE_WEIGHT))
    }

    /**
     * `onCreate` is called again by hand after the test WorkManager exists, so the work it
     * enqueues lands in the test instance. One name is checked as a literal string rather than
     * through a constant.
     */
    @Test fun appStartEnqueuesEveryWorker() {
        (app as PrivoLinApp).onCreate()
        val names = listOf(SyncWorker.UNIQUE_WORK_NAME, DiaryCleanupWorker.UNIQUE_WORK_NAME, DiarySyncWorker.UNIQUE_WORK_NAME,
            "iron_will_diary_sync_now", DiaryImageBackfillWorker.UNIQUE_WORK_NAME, UpdateWorker.UNIQUE_WORK_NAME,
            WaterEndOfDayWorker.UNIQUE_WORK_NAME, NutrientGapWorker.UNIQUE_WORK_NAME_MIDDAY, NutrientGapWorker.UNIQUE_WORK_NAME_EVENING)
        // The name is the assertion message, so a failure says which unique work is missing.
        names.forEach { assertFalse(it, WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get().isEmpty()) }
    }

    /**
     * 1500 ml is below the 2100 ml target, so one notification carries 1500 and 2100. Adding 600
     * ml brings the total to exactly 2100, and nothing is posted. A day that meets the target
     * exactly counts as enough.
     */
    @Test fun waterShortfallPostedOnlyBelowTarget() {
        profile() // 70 kg: a 2100 ml target
        runBlocking { db.waterDao().insert(WaterEntry(epochMs = noon, amountMl = 1500)) }
        assertEquals(Result.success(), work<WaterEndOfDayWorker>())
        assertEquals(listOf("${app.getString(R.string.water_shortfall_title)}: ${app.getString(R.string.water_shortfall_text, 1500, 2100)}"), posted())
        runBlocking { db.waterDao().insert(WaterEntry(epochMs = noon, amountMl = 600)) }
        assertEquals(Result.success(), work<WaterEndOfDayWorker>())
        assertEquals(emptyList<String>(), posted())
    }

    @Test fun fibreGapPostsTheBackendSuggestionAndStaysQuietWhenFibreIsEnough() {
        profile()
        TestSupport.signIn()
        runBlocking { db.mealDao().insert(meal("Rice", fiberG = 1.0)) }
        assertEquals(Result.success(), work<NutrientGapWorker>())
        // `single()` fails the test if the worker posted no notification or more than one.
        val shown = posted().single()
        assertTrue(shown, shown.startsWith(app.getString(R.string.nutrient_gap_title) + ": "))
        // The suggestion has to name one of the foods the BackendStub serves, which shows the text
        // came from the backend.
        assertTrue(shown, TestSupport.stub!!.food.foods.any { it.name in shown })
        runBlocking { db.mealDao().insert(meal("Lentils", fiberG = 60.0)) }
        TestSupport.stopStub() // enough fibre needs no backend: a call would fail and retry
        assertEquals(Result.success(), work<NutrientGapWorker>())
        assertEquals(emptyList<String>(), posted())
    }

    /**
     * The fixture covers each case cleanup must tell apart. There is a 60-day-old tombstone with a
     * photo, an old live row, a one-day-old tombstone with a photo, an old water tombstone, and,
     * added after the sync, an old tombstone whose `updatedAt` is a day in the future.
     */
    @Test fun cleanupRemovesOnlySyncedOldTombstonesAndTheirPhotos() = runBlocking {
        val photos = (1..2).map { File(app.filesDir, "meal_photos/$it.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") } }
        val old = noon - 60 * day
        db.mealDao().insert(meal("old tombstone", old, deleted = true, photoPath = photos[0].path))
        db.mealDao().insert(meal("old live", old))
        db.mealDao().insert(meal("recent tombstone", noon - day, deleted = true, photoPath = photos[1].path))
        val oldWater = WaterEntry(epochMs = old, updatedAt = old, deleted = true, amountMl = 250)
        db.waterDao().insert(oldWater)
        TestSupport.signIn()
        // The sync has to succeed first, because only tombstones the backend already has may be
        // removed.
        assertTrue(DiarySyncRepository(app).syncNow())
        // Deleted after the last sync: the backend doesn't have it yet.
        db.mealDao().insert(meal("unsynced tombstone", old, deleted = true, updatedAt = System.currentTimeMillis() + day))

        assertEquals(Result.success(), work<DiaryCleanupWorker>())
        // Every `updatedAt` here is positive, so `changedSince(-1)` lists all rows, tombstones
        // included. Only the old synced meal tombstone is gone.
        assertEquals(setOf("old live", "recent tombstone", "unsynced tombstone"), db.mealDao().changedSince(-1).map { it.food }.toSet())
        assertNull(db.waterDao().byUuid(oldWater.uuid))
        // The removed tombstone's photo is deleted; the recent tombstone's photo stays.
        assertEquals(listOf(false, true), photos.map { it.exists() })
    }

    /**
     * Both rows start at `updatedAt` 1. "Moon cheese" is expected to stay unchanged.
     */
    @Test fun backfillFillsImageUrlFromTheCatalogue() = runBlocking {
        TestSupport.signIn()
        db.mealDao().insert(meal("Banana", source = "recognized:photo", updatedAt = 1))
        db.mealDao().insert(meal("Moon cheese", source = "recognized:photo", updatedAt = 1))
        assertEquals(Result.success(), work<DiaryImageBackfillWorker>())
        val expected = TestSupport.stub!!.food.lookup(FoodLookupRequest(listOf("Banana"))).results.single()
        // `changedSince` is strict, so only rows rewritten after time 1 come back. Here that is
        // Banana alone.
        val rows = db.mealDao().changedSince(1).associateBy { it.food } // written again, so they sync
        assertEquals(listOf("Banana"), rows.keys.toList())
        // Both the image URL and the source are taken from the catalogue lookup, so the row's
        // `source` is replaced, not kept.
        assertEquals(expected.image_url to expected.source, rows.getValue("Banana").let { it.imageUrl to it.source })
    }
}
