/*
 * Reads the last seven days of Health Connect workouts in the background, uploads them to the
 * server and records a status message for each outcome. Missing permissions, an empty window and a
 * 401 response all end as success, so no retry is scheduled. Other HTTP errors and any other
 * throwable ask WorkManager to retry.
 */
package com.privolin.android.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.privolin.android.health.HealthConnectManager
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.HealthIngestRequest
import java.time.Instant
import java.time.temporal.ChronoUnit
import retrofit2.HttpException

class SyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val healthConnectManager = HealthConnectManager(appContext)
    private val statusRepository = SyncStatusRepository(appContext)

    override suspend fun doWork(): Result {
        return try {
            if (!healthConnectManager.hasAllPermissions()) {
                statusRepository.recordSyncResult(false, "Health Connect permissions not granted")
                // This counts as success, so no retry is scheduled until permissions change; the
                // status message carries the reason.
                return Result.success()
            }

            // Read a 7-day window.
            val since = Instant.now().minus(SYNC_LOOKBACK_HOURS, ChronoUnit.HOURS)
            val workouts = healthConnectManager.readRecentWorkouts(since)

            if (workouts.isEmpty()) {
                statusRepository.recordSyncResult(true, "0 workouts found in Health Connect in the last 7 days (nothing to sync)")
                return Result.success()
            }

            // All workouts that were read go out in one request, and the saved counts from the
            // response go into the status text.
            val response = NetworkModule.api.ingestHealth(HealthIngestRequest(workouts = workouts))
            statusRepository.recordSyncResult(
                true,
                "${workouts.size} found in Health Connect, " +
                "${response.workouts_saved} workouts / " +
                "${response.hr_samples_saved} hr samples saved"
            )
            Result.success()
        } catch (error: HttpException) {
            // A 401 means the user must sign in, and retrying would fail the same way.
            if (error.code() == 401) {
                statusRepository.recordSyncResult(false, "Sign in to sync workouts")
                Result.success()
            } else {
                statusRepository.recordSyncResult(false, error.message ?: error.toString())
                Result.retry()
            }
        } catch (error: Throwable) {
            // Any other failure, such as a network error, is retried.
            statusRepository.recordSyncResult(false, error.message ?: error.toString())
            Result.retry()
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "iron_coach_health_sync"
        private const val SYNC_LOOKBACK_HOURS = 168L // 7 days
    }
}
