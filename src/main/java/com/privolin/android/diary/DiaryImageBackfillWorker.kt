package com.privolin.android.diary

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.FoodLookupRequest
import retrofit2.HttpException

/**
 * One-shot backfill: recognised meals logged before catalogue images existed get the image_url
 * and source that the backend's food lookup finds for their names. Each written row gets a new
 * updatedAt, so the next diary sync sends it.
 */
class DiaryImageBackfillWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = try {
        val mealDao = MealDatabase.getInstance(applicationContext).mealDao()
        do {
            val batch = mealDao.withoutProvenance(BATCH_SIZE)
            val found = if (batch.isEmpty()) emptyMap() else NetworkModule.api
                .foodLookup(FoodLookupRequest(batch.map { it.food }))
                .results.associateBy { it.name }
            val now = System.currentTimeMillis()
            val filled = batch.mapNotNull { meal ->
                val item = found[meal.food]?.takeIf { !it.image_url.isNullOrBlank() } ?: return@mapNotNull null
                meal.copy(imageUrl = item.image_url, source = item.source ?: meal.source, updatedAt = now)
            }
            if (filled.isNotEmpty()) mealDao.upsertAll(filled)
            // Names the catalogue doesn't know stay in withoutProvenance, so a batch that fills
            // nothing ends the run instead of asking for them again.
        } while (filled.isNotEmpty())
        Result.success()
    } catch (e: HttpException) {
        // Signed out: retrying can't help until the user signs in.
        if (e.code() == 401) Result.success() else Result.retry()
    } catch (t: Throwable) {
        Result.retry()
    }

    companion object {
        const val UNIQUE_WORK_NAME = "diary-image-backfill"
        private const val BATCH_SIZE = 50
    }
}
