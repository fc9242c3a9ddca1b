/*
 * Checks how the app picks a step source when two writers report steps to Health Connect, and how
 * workout calories stay tied to the session's own writer. grantedFakeHealthConnect builds a
 * FakeHealthConnectClient with an aggregate hook, and insertAs stamps records with a writer
 * package. setUp fills the client with both writers' data and then publishes it through
 * healthConnectClientOverride, where HealthConnectManager and StepsRecorder are expected to find
 * it. tearDown clears that override so later tests start without it.
 */
package com.privolin.android.health

import android.content.Context
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.test.core.app.ApplicationProvider
import com.privolin.android.diary.MealDatabase
import com.privolin.android.resetMealDatabase
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.sync.insertRun
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * These package strings are all that link inserted records to the sources the assertions expect.
 */
private const val SAMSUNG = "com.sec.android.app.shealth"
private const val PHONE = "com.example.phone"
private const val WATCH = "com.example.watch"

/**
 * A Health Connect stand-in with every permission granted and an aggregate that sums the steps
 * records matching the request (the fake leaves aggregate unimplemented).
 */
fun grantedFakeHealthConnect(context: Context): FakeHealthConnectClient {
    // The controller starts with nothing granted and then grants exactly the set
    // HealthConnectManager asks for, so the app's permission checks pass against its own list.
    val fake = FakeHealthConnectClient(
        permissionController = FakePermissionController(false).apply {
            grantPermissions(HealthConnectManager(context).permissions)
        },
    )
    // The hook only ever answers with StepsRecord.COUNT_TOTAL, so any other metric asked for is
    // absent from the result. The value is the sum of the counts of steps records in the request's
    // time range and origins, for example 3000 for the SAMSUNG origin over today.
    fake.overrides.aggregate = MutableStub<AggregateRequest, AggregationResult> { request ->
        fun <T> field(name: String): T = AggregateRequest::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(request) as T
        // AggregateRequest keeps its filters private, so they are read by declared field name
        // through reflection. If those fields were renamed, getDeclaredField would throw
        // NoSuchFieldException and every aggregate call would fail.
        val origins: Set<DataOrigin> = field("dataOriginFilter")
        // The hook's lambda is not a suspend function, so the suspending readRecords is run to
        // completion with runBlocking.
        val steps = runBlocking {
            fake.readRecords(ReadRecordsRequest(StepsRecord::class, field<TimeRangeFilter>("timeRangeFilter"), origins))
        }.records.sumOf { it.count }
        androidx.health.connect.client.testing.AggregationResult(
            origins, mapOf<AggregateMetric<Any>, Any>(StepsRecord.COUNT_TOTAL to steps),
        )
    }
    return fake
}

/** Inserts [records] as written by [pkg]. */
fun FakeHealthConnectClient.insertAs(pkg: String, vararg records: Record) = runBlocking {
    // The package name stays set on the client after this call, so later inserts on the same
    // client that skip insertAs are also attributed to pkg.
    setPackageName(pkg)
    insertRecords(records.toList())
}

/**
 * Builds a 30-second manual steps record that starts at start, with UTC offsets on both ends.
 */
fun steps(start: Instant, count: Long) =
    StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(30), ZoneOffset.UTC, count, Metadata.manualEntry())

/** Two writers: Samsung Health with fewer steps and kcal today, the phone with more steps today and yesterday. */
@RunWith(RobolectricTestRunner::class)
class HealthSourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    // The zone is shared by the day boundaries passed to readSources and by the 10:00-yesterday
    // record, so both agree on which day a record belongs to.
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    // Records placed here end 60 seconds before the instance is built, so they lie inside the
    // readSources window that ends at a later Instant.now().
    private val recent = Instant.now().minusSeconds(90)

    @Before fun setUp() {
        // The meal database is reset first so step rows from other tests can't satisfy the byDate
        // assertions.
        resetMealDatabase()
        val fake = grantedFakeHealthConnect(context)
        // SAMSUNG gets 3000 steps and 250 kcal, both today.
        fake.insertAs(
            SAMSUNG, steps(recent, 3000),
            TotalCaloriesBurnedRecord(recent, ZoneOffset.UTC, recent.plusSeconds(30), ZoneOffset.UTC, Energy.kilocalories(250.0), Metadata.manualEntry()),
        )
        // PHONE gets 8000 steps today plus 6000 at 10:00 local time yesterday, so only PHONE has
        // data on a second day.
        fake.insertAs(PHONE, steps(recent, 8000), steps(today.minusDays(1).atTime(10, 0).atZone(zone).toInstant(), 6000))
        // Publishing the client sends the app's Health Connect calls during these tests to it.
        healthConnectClientOverride = fake
    }

    @After fun tearDown() { healthConnectClientOverride = null }

    @Test fun readSourcesAndPreferredSourceOverTwoOrigins() = runBlocking {
        val health = HealthConnectManager(context)
        val sources = health.readSources(today.atStartOfDay(zone).toInstant(), Instant.now())
        // List equality also checks order: PHONE with 8000 steps comes before SAMSUNG with 3000,
        // and only SAMSUNG carries the 250 kcal in the fourth field.
        assertEquals(listOf(ActivitySource(PHONE, 8000, null, null), ActivitySource(SAMSUNG, 3000, null, 250.0)), sources)
        // Samsung Health wins whenever it has data; without data the most active source does.
        assertEquals(SAMSUNG, health.preferredSource(sources))
        // Replacing SAMSUNG's entry with 0 steps and null fields turns it into a source without
        // data, so the choice falls to PHONE with its 8000 steps.
        assertEquals(PHONE, health.preferredSource(sources.map { if (it.packageName == SAMSUNG) ActivitySource(SAMSUNG, 0, null, null) else it }))
    }

    @Test fun chosenSourceWithDataIsRecorded() = runBlocking {
        // With PHONE chosen, both of its days are stored: recordRecentDays returns 2, today's row
        // holds 8000 with PHONE as source, and yesterday's row holds 6000.
        SettingsRepository(context).setStepsSource(PHONE)
        assertEquals(2, StepsRecorder(context).recordRecentDays())
        val dao = MealDatabase.getInstance(context).stepDao()
        assertEquals(8000L to PHONE, dao.byDate(today.toString())!!.let { it.steps to it.source })
        assertEquals(6000L, dao.byDate(today.minusDays(1).toString())!!.steps)
    }

    @Test fun chosenSourceWithoutDataFallsBackAndZeroDaysAreNotStored() = runBlocking {
        // A chosen package that wrote nothing falls back to SAMSUNG rather than PHONE, even though
        // PHONE has more steps, matching the preferredSource rule above.
        SettingsRepository(context).setStepsSource("com.example.gone")
        // Only today gets a row, so the count is 1.
        assertEquals(1, StepsRecorder(context).recordRecentDays())
        val dao = MealDatabase.getInstance(context).stepDao()
        assertEquals(3000L to SAMSUNG, dao.byDate(today.toString())!!.let { it.steps to it.source })
        // Samsung Health wrote nothing yesterday: no row.
        assertNull(dao.byDate(today.minusDays(1).toString()))
    }

    /** A second writer's calories over the same run don't add on to the run's own. */
    @Test fun workoutCaloriesComeFromTheSessionsOwnWriter() = runBlocking {
        // Reuses the client from setUp, which already holds both writers' step data.
        val fake = healthConnectClientOverride as FakeHealthConnectClient
        // insertRun writes a 45-minute session with 400 kcal as WATCH.
        fake.insertRun(hoursAgo = 3, pkg = WATCH)
        // start is read again after insertRun, so it is slightly later than the session's own
        // start. The PHONE record, from start+60 s to start+2600 s, still lies inside the
        // 2700-second session.
        val start = Instant.now().minus(Duration.ofHours(3))
        fake.insertAs(PHONE, TotalCaloriesBurnedRecord(start.plusSeconds(60), ZoneOffset.UTC, start.plusSeconds(2600),
            ZoneOffset.UTC, Energy.kilocalories(380.0), Metadata.manualEntry()))
        // Reading from 60 seconds before start keeps the session in range. PHONE's 380 kcal must
        // not be added, so calories stay at WATCH's 400.0 rather than 780.0.
        assertEquals(400.0, HealthConnectManager(context).readRecentWorkouts(start.minusSeconds(60)).single().calories)
    }
}
