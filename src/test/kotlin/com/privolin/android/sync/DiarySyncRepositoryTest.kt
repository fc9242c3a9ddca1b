/*
 * Checks the two-way diary sync in DiarySyncRepository against the backend stub. It covers pushing
 * every kind of entry and the profile, pulling them into a fresh database, resolving conflicts by
 * update time, and carrying deletions. Rows are built with the MealPayload and WaterPayload
 * serializers, and otherDevicePushes writes them to the backend as another device of the account
 * would. syncNow needs a signed-in session, and syncedThrough reports the watermark of how far
 * pulls have got. failingProxy sits between the app and the stub to cut a sync off after a set
 * number of calls.
 */
package com.privolin.android.sync

import androidx.work.testing.TestListenableWorkerBuilder
import com.privolin.android.TestSupport
import com.privolin.android.auth.AuthRepository
import com.privolin.android.diary.DietPlanEntry
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.diary.MealType
import com.privolin.android.health.StepEntry
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.MacrosDto
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.network.dto.MicrosDto
import com.privolin.android.network.dto.SyncEntryDto
import com.privolin.android.network.dto.SyncRequest
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.water.WaterEntry
import com.privolin.android.weight.WeightEntry
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiarySyncRepositoryTest {
    /**
     * Both are getters, so each access reads TestSupport.app and MealDatabase.getInstance again
     * and picks up the database recreated after resets and file deletion.
     */
    private val ctx get() = TestSupport.app
    private val db get() = MealDatabase.getInstance(ctx)
    /**
     * With encodeDefaults, the payload strings also contain fields left at their default values.
     */
    private val json = Json { encodeDefaults = true }

    // DataStores outlive a test under Robolectric, so the session, profile and watermark are reset.
    @Before fun setUp() = runBlocking {
        resetMealDatabase()
        AuthRepository(ctx).signOut()
        SettingsRepository(ctx).clearProfile()
        DiarySyncRepository(ctx).setWatermark(0)
        TestSupport.startStub()
        // JUnit 4 needs a @Before method that returns void, and runBlocking would otherwise take
        // the last call's value as the function's result type.
        Unit
    }

    @After fun tearDown() = TestSupport.stopStub()

    /**
     * Every test meal shares these nutrient values and epochMs 5000. Only uuid, updatedAt and food
     * vary, so conflict outcomes show up in food and updatedAt.
     */
    private fun meal(uuid: String, updatedAt: Long, food: String = "Soup") = MealEntry(uuid = uuid, updatedAt = updatedAt,
        epochMs = 5000, food = food, grams = 200.0, kcal = 150.0, proteinG = 6.0, fatG = 4.0, carbsG = 20.0, fiberG = 3.0,
        sugarG = 5.0, netCarbsG = 17.0, photoPath = "/p.jpg", mealType = "LUNCH", source = "ai")

    /**
     * Builds a backend row for a meal from uuid, kind, epochMs, updatedAt, deleted flag and
     * serialized payload, in that order.
     */
    private fun mealRow(m: MealEntry, deleted: Boolean = false) = SyncEntryDto(m.uuid, "meal", m.epochMs, m.updatedAt, deleted,
        json.encodeToString(MealPayload.serializer(), MealPayload.from(m)))

    /**
     * Builds a 250 ml water row at epochMs 5000, whose deleted flag can make it a tombstone.
     */
    private fun waterRow(uuid: String, updatedAt: Long, deleted: Boolean = false) =
        SyncEntryDto(uuid, "water", 5000, updatedAt, deleted, json.encodeToString(WaterPayload.serializer(), WaterPayload(250)))

    /** What another device of the same account sends, and what the backend holds. */
    private suspend fun otherDevicePushes(vararg rows: SyncEntryDto) = NetworkModule.api.syncDiary(SyncRequest(0, rows.toList()))
    /**
     * Sending no rows with 0 as SyncRequest's first argument returns the entries the backend
     * holds, which is how the tests inspect it.
     */
    private suspend fun backend() = otherDevicePushes().entries

    @Test fun signedOutSyncDoesNothing() = runBlocking {
        // The meal is stored while signed out, so syncNow has a row to send but returns false.
        db.mealDao().insert(meal("m1", 1000))
        assertFalse(DiarySyncRepository(ctx).syncNow())
        // Signing in here only allows reading the backend, which must still be empty, with the
        // watermark still 0.
        TestSupport.signIn()
        assertTrue(backend().isEmpty())
        assertEquals(0L, DiarySyncRepository(ctx).syncedThrough())
    }

    @Test fun everyKindAndTheProfileRoundTripThroughTheBackend() = runBlocking {
        val settings = SettingsRepository(ctx)
        val item = MealItemDto("Oats", 60.0, 230.0, MacrosDto(8.0, 4.0, 40.0), MicrosDto(6.0, 1.0, 34.0))
        val m = meal("m1", 1000)
        val water = WaterEntry(epochMs = 5000, amountMl = 250)
        val weight = WeightEntry(epochMs = 5000, weightKg = 70.5f)
        val plan = DietPlanEntry.create(MealType.DINNER, listOf(item))
        // The step row's uuid comes from StepEntry.uuidFor for its date.
        val steps = StepEntry(uuid = StepEntry.uuidFor("2024-03-09"), dateIso = "2024-03-09", steps = 8000)
        val profile = UserProfile(Sex.FEMALE, 64f, 170f, 30, ActivityLevel.LIGHT, Goal.LOSE_WEIGHT, 60f, 10)
        db.mealDao().insert(m); db.waterDao().insert(water); db.weightDao().insert(weight)
        db.dietPlanDao().upsertAll(listOf(plan)); db.stepDao().upsertAll(listOf(steps))
        settings.saveProfile(profile)
        // The profile's stamp is taken right after saving, so it can be compared once the profile
        // comes back from the backend.
        val profileStamp = settings.profileUpdatedAt()
        TestSupport.signIn()
        // The worker pushes all six kinds, and the backend must then list every one of them.
        TestListenableWorkerBuilder.from(ctx, DiarySyncWorker::class.java).build().doWork()
        assertEquals(setOf("meal", "water", "weight", "diet_plan", "steps", "profile"), backend().map { it.kind }.toSet())

        // The same account on a fresh install, whose own row for that day has another uuid.
        resetMealDatabase(); ctx.deleteDatabase("meal_diary.db"); settings.clearProfile()
        DiarySyncRepository(ctx).setWatermark(0)
        // This local row has a default uuid rather than uuidFor's, updatedAt 1 and 5 steps. After
        // the pull the date must hold the backend's uuid and 8000 steps, so rows for one date are
        // merged rather than kept side by side.
        db.stepDao().upsertAll(listOf(StepEntry(updatedAt = 1, dateIso = "2024-03-09", steps = 5)))
        assertTrue(DiarySyncRepository(ctx).syncNow())
        val pulled = db.mealDao().byUuid("m1")!!
        // The pulled meal matches the original in everything except its local id and photoPath,
        // which arrives empty.
        assertEquals(m.copy(id = pulled.id, photoPath = ""), pulled)
        // Water and weight were built with id 0, so the pulled rows are compared after setting
        // their id back to 0.
        assertEquals(water, db.waterDao().byUuid(water.uuid)!!.copy(id = 0))
        assertEquals(weight, db.weightDao().byUuid(weight.uuid)!!.copy(id = 0))
        assertEquals(listOf(item), db.dietPlanDao().byMealType("DINNER")!!.items)
        assertEquals(steps.uuid to 8000L, db.stepDao().byDate("2024-03-09")!!.let { it.uuid to it.steps })
        // The profile comes back together with the stamp it had on the first install.
        assertEquals(profile to profileStamp, settings.profile.first() to settings.profileUpdatedAt())
    }

    @Test fun lastWriteWinsLocalWinsTiesAndTombstonesTravel() = runBlocking {
        TestSupport.signIn()
        // The backend holds newer at 2000 with food Stew, tie at 1000 with Stew, and a tombstone
        // for w at 3000.
        otherDevicePushes(mealRow(meal("newer", 2000, "Stew")), mealRow(meal("tie", 1000, "Stew")), waterRow("w", 3000, deleted = true))
        // Locally, newer and tie are Soup at 1000, w is a live row at 1000, and mine exists only
        // on this device.
        db.mealDao().upsertAll(listOf(meal("newer", 1000), meal("tie", 1000)))
        db.waterDao().insert(WaterEntry(uuid = "w", updatedAt = 1000, epochMs = 5000, amountMl = 250))
        db.waterDao().insert(WaterEntry(uuid = "mine", epochMs = 5000, amountMl = 300))
        assertTrue(DiarySyncRepository(ctx).syncNow())
        // For newer, the remote 2000 beats the local 1000, so Stew and the remote stamp replace
        // the local row.
        assertEquals("Stew" to 2000L, db.mealDao().byUuid("newer")!!.let { it.food to it.updatedAt })
        // For tie, both stamps are 1000 and the local Soup is kept.
        assertEquals("Soup", db.mealDao().byUuid("tie")!!.food)
        // For w, the remote tombstone at 3000 beats the local 1000 and arrives as a deleted row.
        assertTrue(db.waterDao().byUuid("w")!!.deleted)

        // The deletions are stamped 1000 ms ahead of the clock so they are later than every stamp
        // these rows had.
        db.mealDao().softDelete(db.mealDao().byUuid("tie")!!.id, now = System.currentTimeMillis() + 1000)
        db.waterDao().softDelete(db.waterDao().byUuid("mine")!!.id, now = System.currentTimeMillis() + 1000)
        assertTrue(DiarySyncRepository(ctx).syncNow())
        // Both local soft deletes must now be tombstones on the backend: one for a row that came
        // from the backend, and one that never left this device.
        assertEquals(listOf(true, true), listOf("tie", "mine").map { uuid -> backend().single { it.uuid == uuid }.deleted })
    }

    @Test fun theWatermarkAdvancesPerPageAndSurvivesAFailure() = runBlocking {
        // startStub is called again to get the stub and set its page size to 1, so each pull page
        // carries a single row.
        val stub = TestSupport.startStub().apply { pageSize = 1 }
        TestSupport.signIn()
        otherDevicePushes(waterRow("r1", 1001), waterRow("r2", 1002), waterRow("r3", 1003))
        // Two pages get through, the third call fails.
        val proxy = failingProxy(stub.baseUrl, passes = 2)
        NetworkModule.setBaseUrl(ctx, "http://127.0.0.1:${proxy.address.port}/")
        // syncNow reports false on the failed call. Yet r1 and r2, from the two pages that got
        // through, stay stored and r3 is missing.
        assertFalse(DiarySyncRepository(ctx).syncNow())
        proxy.stop(0)
        assertEquals(listOf(true, true, false), listOf("r1", "r2", "r3").map { db.waterDao().byUuid(it) != null })
        // The watermark is above 0 after the failure, so progress from completed pages is kept.
        val watermark = DiarySyncRepository(ctx).syncedThrough()
        assertTrue(watermark > 0)

        // Pointing the app straight at the stub again lets the next sync resume, fetch r3 and move
        // the watermark past the saved value.
        NetworkModule.setBaseUrl(ctx, stub.baseUrl)
        assertTrue(DiarySyncRepository(ctx).syncNow())
        assertTrue(db.waterDao().byUuid("r3") != null && DiarySyncRepository(ctx).syncedThrough() > watermark)
    }

    /** Passes the first [passes] calls on to [target], answers 500 to the rest. */
    private fun failingProxy(target: String, passes: Int): HttpServer {
        // left counts down per request, and left-- compares the old value. With passes = 2, the
        // calls that see 2 and 1 are forwarded and the call that sees 0 gets the 500.
        var left = passes
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                if (left-- <= 0) { ex.sendResponseHeaders(500, -1); ex.close(); return@createContext }
                // The request path's leading slash is dropped before appending, so target has to
                // end with a slash.
                val c = URL(target + ex.requestURI.toString().drop(1)).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                c.doOutput = true
                // Only the Authorization and Content-Type headers are copied to the forwarded
                // request, and only when present.
                listOf("Authorization", "Content-Type").forEach { h -> ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) } }
                // The incoming body, possibly empty, is always written out to the target.
                c.outputStream.use { it.write(ex.requestBody.readBytes()) }
                val body = c.inputStream.readBytes()
                // The target's status and full body are passed back with the body's exact length.
                ex.sendResponseHeaders(c.responseCode, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            // The server binds port 0 on loopback and is started before being returned; callers
            // read the chosen port from address.port.
            start()
        }
    }
}
