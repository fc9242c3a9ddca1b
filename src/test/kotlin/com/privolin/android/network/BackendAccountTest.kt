/*
 * Exercises account calls against the backend stub through NetworkModule.api and AuthRepository,
 * and checks how both sync workers behave when the stored token is refused. setUp starts the stub
 * for each test. tearDown stops it and clears healthConnectClientOverride, which only the worker
 * test sets. status turns a call's HttpException into its code, so several refusals can be
 * compared as plain numbers.
 */
package com.privolin.android.network

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.privolin.android.TestSupport
import com.privolin.android.TestSupport.app
import com.privolin.android.auth.AuthRepository
import com.privolin.android.auth.AuthState
import com.privolin.android.health.healthConnectClientOverride
import com.privolin.android.network.dto.LoginRequest
import com.privolin.android.network.dto.RegisterRequest
import com.privolin.android.sync.DiarySyncRepository
import com.privolin.android.sync.DiarySyncWorker
import com.privolin.android.sync.SyncStatusRepository
import com.privolin.android.sync.SyncWorker
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

// Job 15 (account) against the backend stub through the app's own calls, and a 401 where the
// workers read it.
@RunWith(RobolectricTestRunner::class)
class BackendAccountTest {
    @Before fun setUp() { TestSupport.startStub() }

    @After fun tearDown() {
        TestSupport.stopStub()
        healthConnectClientOverride = null
    }

    /**
     * Returns 200 as a marker for any call that completes, or the HTTP code of an HttpException.
     * Any other exception, such as an IOException, passes up to the caller.
     */
    private fun status(call: suspend () -> Unit): Int =
        runBlocking { try { call(); 200 } catch (e: HttpException) { e.code() } }

    @Test fun registerThenLogInSavesTheSessionAndSendsItsToken() = runBlocking {
        val api = NetworkModule.api
        // A fresh registration is expected to come back on the free tier.
        assertEquals("free", api.register(RegisterRequest("ann@example.com", "secret123")).tier)
        val login = api.login(LoginRequest("ann@example.com", "secret123"))
        // The login reply's token, email and tier are saved, and the state flow must then report
        // the same email and tier.
        AuthRepository(app).save(login.token, login.email, login.tier)
        assertEquals(AuthState("ann@example.com", "free"), AuthRepository(app).state.first())
        // me() is called after the save, so it goes through the api with the stored session in
        // place.
        assertEquals("ann@example.com", api.me().email)
    }

    // The codes the Auth screen maps to auth_error_*: 401, 409, 422, and an IOException.
    @Test fun eachRefusalTheAuthScreenShows() {
        // bob must already exist for the wrong-password 401 and the duplicate-registration 409 to
        // occur.
        TestSupport.signIn("bob@example.com", "secret123")
        val api = NetworkModule.api
        assertEquals(401, status { api.login(LoginRequest("bob@example.com", "wrong1234")) })
        assertEquals(409, status { api.register(RegisterRequest("bob@example.com", "other1234")) })
        // A new address with a short password is refused with 422.
        assertEquals(422, status { api.register(RegisterRequest("cy@example.com", "short")) })
        // Once the stub is down there is no HTTP reply at all, so the failure surfaces as an
        // IOException and is checked with assertThrows rather than status.
        TestSupport.stopStub()
        assertThrows(IOException::class.java) { runBlocking { api.login(LoginRequest("bob@example.com", "secret123")) } }
    }

    @Test fun workersTreatA401AsSignedOut() = runBlocking {
        // The freshly started stub never issued this token, so calls made with it are refused.
        AuthRepository(app).save("expired", "dan@example.com", "free")
        // The diary worker still returns success, and the watermark staying at 0 shows nothing was
        // synced.
        assertEquals(Result.success(), TestListenableWorkerBuilder.from(app, DiarySyncWorker::class.java).build().doWork())
        assertEquals(0L, DiarySyncRepository(app).syncedThrough())

        // A client with every permission granted and one 30-minute running session that ended an
        // hour ago gives the workout worker something to send.
        healthConnectClientOverride = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = true)).apply {
            val end = Instant.now().minusSeconds(3600)
            insertRecords(listOf(ExerciseSessionRecord(end.minusSeconds(1800), null, end, null, Metadata.manualEntry(),
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null)))
        }
        // The workout worker also returns success and records the sign-in message as its status
        // instead of failing the work.
        assertEquals(Result.success(), TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build().doWork())
        assertEquals("FAILED: Sign in to sync workouts", SyncStatusRepository(app).lastSyncStatus.first())

        // After a real sign-in with the same email, the diary sync succeeds and moves the
        // watermark above 0.
        TestSupport.signIn("dan@example.com", "secret123")
        assertTrue(DiarySyncRepository(app).syncNow())
        assertTrue(DiarySyncRepository(app).syncedThrough() > 0)
    }
}
