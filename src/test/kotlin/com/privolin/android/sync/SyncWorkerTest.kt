/*
 * Runs SyncWorker against the backend stub with a Health Connect client published through
 * healthConnectClientOverride. Each test checks both the worker's result and the status line it
 * records. insertRun, shared with other tests, writes one complete running workout as a given
 * package. The cases differ only in sign-in state and granted permissions, and in each of them the
 * worker returns success while the status text tells the outcomes apart.
 */
package com.privolin.android.sync

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.units.Energy
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.privolin.android.TestSupport
import com.privolin.android.health.grantedFakeHealthConnect
import com.privolin.android.health.healthConnectClientOverride
import com.privolin.android.health.insertAs
import com.privolin.android.network.NetworkModule
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A 45-minute run [hoursAgo] hours back, with three heart-rate samples and 400 kcal, as [pkg] wrote it. */
fun FakeHealthConnectClient.insertRun(hoursAgo: Long = 20, pkg: String = "com.example.watch") {
    // With the default of 20 hours, the run falls inside the week of workouts the first test
    // expects the worker to send.
    val start = Instant.now().minus(Duration.ofHours(hoursAgo))
    // Heart-rate samples and calories start five minutes into the 2700-second session.
    val hrStart = start.plusSeconds(300)
    insertAs(
        pkg,
        ExerciseSessionRecord(start, ZoneOffset.UTC, start.plusSeconds(2700), ZoneOffset.UTC, Metadata.manualEntry(),
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
        HeartRateRecord(hrStart, ZoneOffset.UTC, hrStart.plusSeconds(90), ZoneOffset.UTC,
            listOf(130L, 140L, 150L).mapIndexed { i, bpm -> HeartRateRecord.Sample(hrStart.plusSeconds(30L * i), bpm) },
            Metadata.manualEntry()),
        TotalCaloriesBurnedRecord(hrStart, ZoneOffset.UTC, hrStart.plusSeconds(600), ZoneOffset.UTC,
            Energy.kilocalories(400.0), Metadata.manualEntry()),
    )
}

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app get() = TestSupport.app

    @Before fun setUp() { TestSupport.startStub() }

    @After fun tearDown() {
        // The override is cleared so the next test doesn't read this client.
        healthConnectClientOverride = null
        TestSupport.stopStub()
    }

    /**
     * Runs the worker once and pairs its result with the status it stored, so one assertion covers
     * both.
     */
    private fun runWorker(): Pair<ListenableWorker.Result, String?> = runBlocking {
        TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() to
            SyncStatusRepository(app).lastSyncStatus.first()
    }

    @Test fun sendsTheWeeksWorkoutsWithTheirSamplesAndRecordsTheCounts() {
        TestSupport.signIn()
        // Uses the granted client from the health tests with one run in it.
        healthConnectClientOverride = grantedFakeHealthConnect(app).apply { insertRun() }
        // The status counts one session found, plus one workout and three samples saved.
        assertEquals(
            ListenableWorker.Result.success() to "OK: 1 found in Health Connect, 1 workouts / 3 hr samples saved",
            runWorker(),
        )
        // The backend's copy must report sport Running, 2700 s, average 140, maximum 150, 400.0
        // kcal and health_connect as source.
        val saved = runBlocking { NetworkModule.api.recentWorkouts() }.single()
        assertEquals(listOf("Running", 2700, 140, 150, 400.0, "health_connect"),
            listOf(saved.sport, saved.duration_s, saved.avg_hr, saved.max_hr, saved.calories, saved.source))
    }

    @Test fun withoutPermissionsTheStatusSaysSoAndTheWorkSucceeds() {
        TestSupport.signIn()
        // The controller has nothing granted, but the run is still inserted, so permissions are
        // the only obstacle.
        healthConnectClientOverride = FakeHealthConnectClient(permissionController = FakePermissionController(false))
            .apply { insertRun() }
        assertEquals(ListenableWorker.Result.success() to "FAILED: Health Connect permissions not granted", runWorker())
    }

    @Test fun signedOutRecordsSignInToSync() {
        // The freshly started stub knows no session.
        healthConnectClientOverride = grantedFakeHealthConnect(app).apply { insertRun() }
        assertEquals(ListenableWorker.Result.success() to "FAILED: Sign in to sync workouts", runWorker())
    }
}
