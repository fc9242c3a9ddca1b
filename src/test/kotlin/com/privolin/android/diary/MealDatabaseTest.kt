/*
 * Exercises MealDatabase's DAOs on Robolectric. A hand-built version-2 SQLite file must open with
 * its rows intact, and each DAO's range queries, soft deletes, `changedSince` feed, uuid upserts
 * and cleanup are pinned with small numbers. Each test resets the singleton first so the database
 * opens fresh in that test's files directory. In these tests, `changedSince(t)` returns only rows
 * whose `updatedAt` is strictly after `t`. A soft delete hides a row from the observe queries but
 * keeps it in the sync feed.
 */
package com.privolin.android.diary

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.privolin.android.health.StepEntry
import com.privolin.android.network.dto.MacrosDto
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.network.dto.MicrosDto
import com.privolin.android.resetMealDatabase
import com.privolin.android.water.WaterEntry
import com.privolin.android.weight.WeightEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MealDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every access goes through `getInstance` and picks up the instance opened after
     * the reset.
     */
    private val db get() = MealDatabase.getInstance(ctx)

    @Before fun reset() = resetMealDatabase()

    /**
     * `updatedAt` defaults to `epochMs`, so in most rows "time" and "last changed" are the same
     * number.
     */
    private fun meal(epochMs: Long, updatedAt: Long = epochMs, deleted: Boolean = false, food: String = "Soup",
                     source: String? = null, imageUrl: String? = null) =
        MealEntry(updatedAt = updatedAt, deleted = deleted, epochMs = epochMs, food = food, grams = 100.0,
            kcal = 50.0, proteinG = 1.0, fatG = 1.0, carbsG = 1.0, fiberG = 1.0, sugarG = 1.0, netCarbsG = 1.0,
            photoPath = "", mealType = "LUNCH", source = source, imageUrl = imageUrl)

    /**
     * The file is written at the database's own path before Room has touched it. Opening it
     * through `db` must therefore run the migrations.
     */
    @Test fun version2FileMigratesTo6AndKeepsItsRows() = runBlocking {
        val file = ctx.getDatabasePath("meal_diary.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE meal_entries (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, epochMs INTEGER NOT NULL, food TEXT NOT NULL, grams REAL NOT NULL, kcal REAL NOT NULL, proteinG REAL NOT NULL, fatG REAL NOT NULL, carbsG REAL NOT NULL, fiberG REAL NOT NULL, sugarG REAL NOT NULL, netCarbsG REAL NOT NULL, photoPath TEXT NOT NULL, mealType TEXT NOT NULL)")
            old.execSQL("CREATE TABLE water_entries (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, epochMs INTEGER NOT NULL, amountMl INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE weight_entries (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, epochMs INTEGER NOT NULL, weightKg REAL NOT NULL)")
            old.execSQL("INSERT INTO meal_entries VALUES (1, 1000, 'Borscht', 250, 120, 5, 3, 15, 2, 4, 13, '/p.jpg', 'LUNCH')")
            old.execSQL("INSERT INTO water_entries VALUES (1, 2000, 300)")
            old.execSQL("INSERT INTO weight_entries VALUES (1, 3000, 72.5)")
            // `version` sets SQLite's user_version, which Room reads as the file's schema version.
            old.version = 2
        }
        val m = db.mealDao().changedSince(0).single()
        assertEquals(listOf("Borscht", "/p.jpg", "LUNCH"), listOf(m.food, m.photoPath, m.mealType))
        // The migrated row gets `updatedAt` from its `epochMs` (1000) and a 32-character uuid.
        assertEquals(1000L to 32, m.updatedAt to m.uuid.length)
        // Columns that did not exist in version 2 come back as no source and not deleted.
        assertEquals(null to false, m.source to m.deleted)
        assertEquals(300, db.waterDao().changedSince(0).single().amountMl)
        assertEquals(72.5f, db.weightDao().observeLatest().first()!!.weightKg)
        // The diet-plan and step tables exist after migration and start empty.
        assertTrue(db.dietPlanDao().changedSince(0).isEmpty() && db.stepDao().changedSince(0).isEmpty())
    }

    @Test fun mealQueriesKeepRangeBoundsTombstonesAndCleanup() = runBlocking {
        val dao = db.mealDao()
        // The six rows are 999 and 2000 (just outside the range), 1000 and 1999 (the edges), a
        // tombstone at 1500, and a provenance row at 10.
        dao.upsertAll(listOf(meal(999), meal(1000, food = "start"), meal(1999, food = "last"), meal(2000),
            meal(1500, deleted = true), meal(10, updatedAt = 10, source = "recognized:x")))
        // The range includes 1000 and excludes 2000, leaves out the 1500 tombstone, and lists
        // newest first.
        assertEquals(listOf("last", "start"), dao.observeForRange(1000, 2000).first().map { it.food })
        val start = dao.observeForRange(1000, 2000).first().last()
        // The soft delete sets `deleted` and stamps `updatedAt` 5000. The row then drops out of
        // the range but shows in `changedSince(4999)` and not in `changedSince(5000)`.
        dao.softDelete(start.id, now = 5000)
        assertEquals(listOf("last"), dao.observeForRange(1000, 2000).first().map { it.food })
        assertEquals(listOf(start.uuid to true), dao.changedSince(4999).map { it.uuid to it.deleted })
        assertTrue(dao.changedSince(5000).isEmpty())
        // `byUuid` still finds a tombstone, which is how sync can match it.
        assertEquals("start", dao.byUuid(start.uuid)!!.food)
        // Of the six rows, only the one with source "recognized:x" and `updatedAt` 10 is returned.
        assertEquals(listOf(10L), dao.withoutProvenance(10).map { it.epochMs })
        // Cleanup takes old tombstones already synced, never live rows or unsynced tombstones.
        assertEquals(listOf(1500L), dao.findOlderThan(3000, 4999).map { it.epochMs })
        // With cutoff 3000 and sync time 4999, only the 1500 tombstone qualifies. The "start"
        // tombstone has `updatedAt` 5000, after the sync. Six rows become five.
        dao.deleteOlderThan(3000, 4999)
        assertEquals(5, dao.changedSince(0).size)
        assertNull(dao.changedSince(0).find { it.epochMs == 1500L })
    }

    @Test fun waterAndWeightQueries() = runBlocking {
        val water = db.waterDao()
        // Each water entry's amount equals its time, so the results read as times.
        listOf(999L, 1000, 1999, 2000).forEach { water.insert(WaterEntry(updatedAt = it, epochMs = it, amountMl = it.toInt())) }
        // Same half-open range as meals, but water lists oldest first.
        assertEquals(listOf(1000, 1999), water.observeForRange(1000, 2000).first().map { it.amountMl })
        val first = water.observeForRange(1000, 2000).first().first()
        water.softDelete(first.id, now = 5000)
        assertEquals(listOf(1999), water.observeForRange(1000, 2000).first().map { it.amountMl })
        assertEquals(listOf(first.uuid to true), water.changedSince(4000).map { it.uuid to it.deleted })
        // Upserting a copy with the same id and uuid replaces the row in place. The amount becomes
        // 7, the row is still a tombstone, and the count stays 4.
        water.upsertAll(listOf(water.byUuid(first.uuid)!!.copy(amountMl = 7, updatedAt = 6000)))
        assertEquals(7 to 4, water.byUuid(first.uuid)!!.amountMl to water.changedSince(0).size)
        // With sync time 6000, the tombstone stamped 6000 survives; 6001 removes it. A tombstone's
        // `updatedAt` must be strictly earlier than the sync time. Live rows older than 3000, such
        // as 999, are never removed.
        water.deleteOlderThan(3000, 6000)
        assertEquals(4, water.changedSince(0).size)
        water.deleteOlderThan(3000, 6001)
        assertEquals(listOf(999, 1999, 2000), water.changedSince(0).map { it.amountMl }.sorted())

        val weight = db.weightDao()
        weight.insert(WeightEntry(updatedAt = 10, epochMs = 100, weightKg = 80f))
        weight.insert(WeightEntry(updatedAt = 20, epochMs = 300, weightKg = 79f))
        weight.insert(WeightEntry(updatedAt = 30, epochMs = 200, weightKg = 78f))
        // Latest means greatest `epochMs`: 79 kg at time 300 wins over 78 kg, even though 78 kg
        // has the later `updatedAt` (30).
        assertEquals(79f, weight.observeLatest().first()!!.weightKg)
        val latest = weight.observeLatest().first()!!
        weight.softDelete(latest.id, now = 40)
        assertEquals(listOf(80f, 78f), weight.observeAll().first().map { it.weightKg })
        // The soft delete stamped 79 kg with 40, so both 78 (30) and 79 (40) are after 20.
        assertEquals(listOf(78f, 79f), weight.changedSince(20).map { it.weightKg })
        // Upserting an undeleted copy brings the row back, and it becomes the latest again.
        weight.upsertAll(listOf(latest.copy(weightKg = 77f, deleted = false, updatedAt = 50)))
        assertEquals(77f to 3, weight.observeLatest().first()!!.weightKg to weight.observeAll().first().size)
    }

    @Test fun dietPlanAndStepQueries() = runBlocking {
        val plans = db.dietPlanDao()
        val item = MealItemDto("Oats", 60.0, 230.0, MacrosDto(8.0, 4.0, 40.0), MicrosDto(6.0, 1.0, 34.0))
        val lunch = DietPlanEntry.create(MealType.LUNCH, listOf(item)).copy(updatedAt = 10)
        // The dinner plan is stored as a tombstone at `updatedAt` 20.
        plans.upsertAll(listOf(lunch, DietPlanEntry.create(MealType.DINNER, emptyList()).copy(updatedAt = 20, deleted = true)))
        val saved = plans.byMealType("LUNCH")!!
        assertEquals(listOf(item), saved.items)
        // `byMealType` and `observeAll` skip tombstones, so DINNER reads as absent.
        assertNull(plans.byMealType("DINNER"))
        assertEquals(listOf("LUNCH"), plans.observeAll().first().map { it.mealType })
        plans.upsertAll(listOf(saved.withItems(listOf(item, item)).copy(updatedAt = 30)))
        // `withItems` recomputes the total: two 230 kcal items give 460.
        assertEquals(460.0, plans.byUuid(lunch.uuid)!!.totalKcal, 0.0)
        // Dinner's 20 is not after 20, so only lunch (now 30) changes.
        assertEquals(listOf(lunch.uuid), plans.changedSince(20).map { it.uuid })
        // The upsert replaced lunch rather than adding a row, so the table still holds two rows.
        assertEquals(2, plans.changedSince(0).size)

        val steps = db.stepDao()
        // Four days with `updatedAt` 0 to 3 and steps 0 to 3000, each uuid built from its date.
        steps.upsertAll(listOf("2024-03-08", "2024-03-09", "2024-03-10", "2024-03-11").mapIndexed { i, d ->
            StepEntry(uuid = StepEntry.uuidFor(d), updatedAt = i.toLong(), dateIso = d, steps = 1000L * i) })
        // The date range includes both ends, compared as ISO date strings.
        assertEquals(listOf("2024-03-09", "2024-03-10"), steps.observeRange("2024-03-09", "2024-03-10").first().map { it.dateIso })
        val day = steps.byDate("2024-03-10")!!
        steps.upsertAll(listOf(day.copy(steps = 5, updatedAt = 9)))
        // The uuid for 2024-03-10 is "steps-2024-03-10". The upsert kept the same id, so the day
        // was updated in place.
        assertEquals(5L to day.id, steps.byUuid("steps-2024-03-10")!!.let { it.steps to it.id })
        // 2024-03-10 was at `updatedAt` 2 and would not pass `changedSince(2)`. The upsert to 9 is
        // what brings it in beside 2024-03-11 (3).
        assertEquals(listOf("2024-03-10", "2024-03-11"), steps.changedSince(2).map { it.dateIso }.sorted())
    }
}
