package com.privolin.android.diary

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privolin.android.sync.DiarySyncRepository
import java.util.concurrent.TimeUnit

/**
 * Daily tombstone collection: soft-deleted meals and water rows older than [RETENTION_DAYS]
 * whose last change the backend already has are removed for good, meals with their photo files.
 */
class DiaryCleanupWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val db = MealDatabase.getInstance(applicationContext)
        val syncedThrough = DiarySyncRepository(applicationContext).syncedThrough()
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_DAYS)
        val photos = PhotoStore(applicationContext)
        // The photos go first, read with the same filter the delete below uses, so no file is
        // left behind without a row that points at it.
        db.mealDao().findOlderThan(cutoff, syncedThrough).forEach { photos.delete(it.photoPath) }
        db.mealDao().deleteOlderThan(cutoff, syncedThrough)
        db.waterDao().deleteOlderThan(cutoff, syncedThrough)
        return Result.success()
    }

    companion object {
        const val UNIQUE_WORK_NAME = "iron_coach_diary_cleanup"
        private const val RETENTION_DAYS = 30L
    }
}
