/*
 * Runs delta sync between the local diary database and the server, one page per round. Each round
 * gathers every meal, water, weight, diet plan and step row changed since the stored watermark,
 * plus the profile when its stamp is newer. It sends them with that watermark and merges the
 * returned entries by last-write-wins on updated_at, with local rows winning ties. It then stores
 * the server's server_time as the new watermark through WatermarkEdit in a dedicated DataStore
 * file. syncNow needs a non-blank auth token; syncedThrough exposes the watermark, or
 * Long.MAX_VALUE when signed out.
 */
package com.privolin.android.sync

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.privolin.android.auth.AuthRepository
import com.privolin.android.diary.DietPlanEntry
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.health.StepEntry
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.water.WaterEntry
import com.privolin.android.weight.WeightEntry
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Declared at top level so the delegate gives one DataStore per process for the "diary_sync" file,
 * kept apart from the settings store.
 */
private val Context.syncDataStore by preferencesDataStore(name = "diary_sync")

/**
 * Kind strings are the wire discriminator that applyRemote switches on; an entry whose kind
 * matches none of them is silently ignored.
 */
private const val KIND_MEAL = "meal"
private const val KIND_PROFILE = "profile"
private const val KIND_DIET_PLAN = "diet_plan"
private const val KIND_WATER = "water"
private const val KIND_WEIGHT = "weight"
private const val KIND_STEPS = "steps"
/**
 * Fixed uuid so the profile is always a single row on the server, replaced by newer updated_at
 * rather than duplicated.
 */
private const val PROFILE_UUID = "profile"

/**
 * Orchestrates diary↔platform delta sync. The watermark persists in
 * DataStore so the pull survives process death.
 */
class DiarySyncRepository(private val context: Context) {

    private val db = MealDatabase.getInstance(context)
    private val auth = AuthRepository(context)
    private val settings = SettingsRepository(context)
    /**
     * ignoreUnknownKeys lets payloads carrying extra fields still decode; encodeDefaults writes
     * default-valued fields too, so every pushed payload is complete.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Internal so WatermarkEdit, in its own file, can write the same key this class reads.
     */
    internal object Keys {
        val WATERMARK = longPreferencesKey("watermark")
    }

    /**
     * An absent key reads as 0L, so a device that never synced asks for everything since 0.
     */
    private suspend fun watermark(): Long = context.syncDataStore.data.first()[Keys.WATERMARK] ?: 0L
    internal suspend fun setWatermark(value: Long) {
        context.syncDataStore.edit(WatermarkEdit(value))
    }

    /**
     * One full reconciliation round. Loops pull pages until the server's
     * has_more drains, so an emptied phone catches up on the whole backlog
     * in one sync, and the watermark advances after EVERY page: a failure
     * mid-catch-up resumes where it left off instead of re-pulling the
     * corpus. Returns false when signed out or on any failure.
     */
    suspend fun syncNow(): Boolean {
        // Checked before any network call; signed out means false without touching the watermark.
        if (auth.currentToken().isNullOrBlank()) return false
        return try {
            var since = watermark()
            // Cap the loop so a server that never drains cannot spin forever.
            var more = true
            var rounds = 0
            // The post-increment admits rounds 0 through 19, so at most 20 pages run; if has_more
            // is still true after that, the call returns true and the next sync resumes from the
            // stored watermark.
            while (more && rounds++ < MAX_ROUNDS) {
                // Collect this round's local changes since the watermark.
                val push = collectLocalChanges(since)
                // Push is rebuilt from the advanced since on every round, so later rounds send
                // only rows whose change stamp is past the previous server_time.
                val response = NetworkModule.api.syncDiary(
                    com.privolin.android.network.dto.SyncRequest(since = since, entries = push),
                )
                // Applied before the watermark moves: if merging throws, the watermark stays put
                // and the same page is pulled again next time.
                applyRemote(response.entries)
                since = response.server_time
                setWatermark(since)
                more = response.has_more
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "diary sync failed", t)
            false
        }
    }

    /**
     * Queries each DAO's changedSince in a fixed order and wraps every row as a SyncEntryDto whose
     * payload is JSON text. The profile goes last, as a synthetic row.
     */
    private suspend fun collectLocalChanges(since: Long): List<com.privolin.android.network.dto.SyncEntryDto> {
        val entries = mutableListOf<com.privolin.android.network.dto.SyncEntryDto>()
        db.mealDao().changedSince(since).forEach { m ->
            entries += com.privolin.android.network.dto.SyncEntryDto(
                uuid = m.uuid, kind = KIND_MEAL, epoch_ms = m.epochMs,
                updated_at = m.updatedAt, deleted = m.deleted,
                payload_json = json.encodeToString(
                    MealPayload.serializer(),
                    MealPayload.from(m),
                ),
            )
        }
        db.waterDao().changedSince(since).forEach { w ->
            entries += com.privolin.android.network.dto.SyncEntryDto(
                uuid = w.uuid, kind = KIND_WATER, epoch_ms = w.epochMs,
                updated_at = w.updatedAt, deleted = w.deleted,
                payload_json = json.encodeToString(WaterPayload.serializer(), WaterPayload(w.amountMl)),
            )
        }
        db.weightDao().changedSince(since).forEach { w ->
            entries += com.privolin.android.network.dto.SyncEntryDto(
                uuid = w.uuid, kind = KIND_WEIGHT, epoch_ms = w.epochMs,
                updated_at = w.updatedAt, deleted = w.deleted,
                payload_json = json.encodeToString(WeightPayload.serializer(), WeightPayload(w.weightKg)),
            )
        }
        db.dietPlanDao().changedSince(since).forEach { d ->
            entries += com.privolin.android.network.dto.SyncEntryDto(
                uuid = d.uuid, kind = KIND_DIET_PLAN,
                epoch_ms = d.updatedAt, // diet plans use updatedAt as their event time
                updated_at = d.updatedAt, deleted = d.deleted,
                payload_json = json.encodeToString(
                    DietPlanPayload.serializer(), DietPlanPayload(d.mealType, d.items)),
            )
        }
        // Steps, like diet plans, carry no event time of their own, so updatedAt fills epoch_ms;
        // the day itself travels as dateIso in the payload.
        db.stepDao().changedSince(since).forEach { s ->
            entries += com.privolin.android.network.dto.SyncEntryDto(
                uuid = s.uuid, kind = KIND_STEPS, epoch_ms = s.updatedAt,
                updated_at = s.updatedAt, deleted = s.deleted,
                payload_json = json.encodeToString(
                    StepsPayload.serializer(), StepsPayload(s.dateIso, s.steps, s.source)),
            )
        }
        // Goals & profile ride the same loop as one singleton row
        // (uuid = "profile") so last-write-wins is automatic via updated_at.
        // Push only when the local profile changed since the watermark.
        var profileStamp = settings.profileUpdatedAt()
        // If no profile has been saved, the stamp stays 0 and the check below, 0 > since with
        // since ≥ 0, never pushes it.
        if (profileStamp == 0L) {
            // No stamp yet: save the profile once so it gets one.
            settings.profile.first()?.let {
                settings.saveProfile(it)
                profileStamp = settings.profileUpdatedAt()
            }
        }
        // Strictly greater: a profile stamped exactly at the watermark, for example one stamped by
        // applyRemoteProfile with the server's time, is not sent back.
        if (profileStamp > since) {
            settings.profile.first()?.let { prof ->
                entries += com.privolin.android.network.dto.SyncEntryDto(
                    uuid = PROFILE_UUID, kind = KIND_PROFILE,
                    epoch_ms = profileStamp, // updated_at IS the event-time
                    updated_at = profileStamp, deleted = false,
                    payload_json = json.encodeToString(
                        ProfilePayload.serializer(), ProfilePayload.from(prof)),
                )
            }
        }
        return entries
    }

    /**
     * Decides per entry and buffers accepted rows by kind, then writes each kind in one upsertAll.
     * return@forEach skips only the current entry, so one bad payload drops that row alone.
     */
    private suspend fun applyRemote(remote: List<com.privolin.android.network.dto.SyncEntryDto>) {
        val meals = mutableListOf<MealEntry>()
        val waters = mutableListOf<WaterEntry>()
        val weights = mutableListOf<WeightEntry>()
        val dietPlans = mutableListOf<DietPlanEntry>()
        val stepsRows = mutableListOf<StepEntry>()
        remote.forEach { r ->
            when (r.kind) {
                KIND_MEAL -> {
                    // Last-write-wins, local wins ties: only take a remote
                    // row strictly newer than our local copy of that uuid.
                    val cur = db.mealDao().byUuid(r.uuid)
                    // Worked case: local updatedAt 500 with remote 500 keeps the local row; remote
                    // 501 replaces it.
                    if (cur == null || cur.updatedAt < r.updated_at) {
                        val data = runCatching {
                            json.decodeFromString(MealPayload.serializer(), r.payload_json)
                        }.getOrNull() ?: return@forEach
                        // Reusing the local id turns the upsert into an update of the existing row
                        // instead of a second row with the same uuid.
                        meals += MealEntry(
                            id = cur?.id ?: 0, // same uuid updates in place
                            uuid = r.uuid, updatedAt = r.updated_at, deleted = r.deleted, epochMs = r.epoch_ms,
                            food = data.food, grams = data.grams, kcal = data.kcal,
                            proteinG = data.proteinG, fatG = data.fatG, carbsG = data.carbsG,
                            mealType = data.mealType,
                            // photo_path is device-local only: a pulled row
                            // keeps the local photo path, or has none.
                            photoPath = cur?.photoPath ?: "",
                            source = data.source ?: cur?.source,
                            fiberG = data.fiberG, sugarG = data.sugarG,
                            netCarbsG = data.netCarbsG,
                            imageUrl = data.imageUrl ?: cur?.imageUrl,
                        )
                    }
                }
                KIND_WATER -> {
                    val cur = db.waterDao().byUuid(r.uuid)
                    // Same rule as meals: only strictly newer remote rows are decoded and
                    // buffered.
                    if (cur == null || cur.updatedAt < r.updated_at) {
                        val data = runCatching {
                            json.decodeFromString(WaterPayload.serializer(), r.payload_json)
                        }.getOrNull() ?: return@forEach
                        waters += WaterEntry(
                            id = cur?.id ?: 0,
                            uuid = r.uuid, updatedAt = r.updated_at, deleted = r.deleted,
                            epochMs = r.epoch_ms, amountMl = data.amountMl,
                        )
                    }
                }
                KIND_WEIGHT -> {
                    val cur = db.weightDao().byUuid(r.uuid)
                    // Same strictly-newer rule; an undecodable payload is skipped, not stored
                    // empty.
                    if (cur == null || cur.updatedAt < r.updated_at) {
                        val data = runCatching {
                            json.decodeFromString(WeightPayload.serializer(), r.payload_json)
                        }.getOrNull() ?: return@forEach
                        weights += WeightEntry(
                            id = cur?.id ?: 0,
                            uuid = r.uuid, updatedAt = r.updated_at, deleted = r.deleted,
                            epochMs = r.epoch_ms, weightKg = data.weightKg,
                        )
                    }
                }
                KIND_DIET_PLAN -> {
                    val cur = db.dietPlanDao().byUuid(r.uuid)
                    if (cur == null || cur.updatedAt < r.updated_at) {
                        val data = runCatching {
                            json.decodeFromString(DietPlanPayload.serializer(), r.payload_json)
                        }.getOrNull() ?: return@forEach
                        // itemsJson is re-encoded from the decoded items with this Json, so it is
                        // stored in this encoder's form rather than the raw wire text.
                        dietPlans += DietPlanEntry(
                            id = cur?.id ?: 0,
                            uuid = r.uuid, updatedAt = r.updated_at, deleted = r.deleted,
                            mealType = data.mealType,
                            itemsJson = json.encodeToString(
                                ListSerializer(MealItemDto.serializer()), data.items),
                        )
                    }
                }
                KIND_STEPS -> {
                    // One row per date: match by uuid OR date so a cross-device
                    // pull of a date we already have upserts in place.
                    // Newer updatedAt wins.
                    val data = runCatching {
                        json.decodeFromString(StepsPayload.serializer(), r.payload_json)
                    }.getOrNull() ?: return@forEach
                    // If the uuid is unknown but the date exists, the local row's id is reused and
                    // the row takes on the remote uuid.
                    val cur = db.stepDao().byUuid(r.uuid) ?: db.stepDao().byDate(data.dateIso)
                    if (cur == null || cur.updatedAt < r.updated_at) {
                        stepsRows += StepEntry(
                            id = cur?.id ?: 0, uuid = r.uuid, updatedAt = r.updated_at,
                            deleted = r.deleted, dateIso = data.dateIso, steps = data.steps,
                            source = data.source,
                        )
                    }
                }
                KIND_PROFILE -> {
                    // Singleton: local wins ties, same as every kind above.
                    // A malformed payload is a no-op.
                    if (settings.profileUpdatedAt() < r.updated_at) {
                        val profile = runCatching {
                            json.decodeFromString(ProfilePayload.serializer(), r.payload_json)
                        }.getOrNull()?.toProfile() ?: return@forEach
                        settings.applyRemoteProfile(profile, r.updated_at)
                    }
                }
            }
        }
        // Writes happen only after every entry is judged; a failing upsert propagates to syncNow,
        // so the watermark does not advance for this page.
        if (meals.isNotEmpty()) db.mealDao().upsertAll(meals)
        if (waters.isNotEmpty()) db.waterDao().upsertAll(waters)
        if (weights.isNotEmpty()) db.weightDao().upsertAll(weights)
        if (dietPlans.isNotEmpty()) db.dietPlanDao().upsertAll(dietPlans)
        if (stepsRows.isNotEmpty()) db.stepDao().upsertAll(stepsRows)
    }

    /**
     * The logged-in watermark. MAX_VALUE when signed out makes every
     * pending row "already covered".
     */
    suspend fun syncedThrough(): Long =
        if (auth.currentToken().isNullOrBlank()) Long.MAX_VALUE else watermark()

    private companion object {
        const val TAG = "DiarySync"
        // Bounds one syncNow call to 20 pages.
        const val MAX_ROUNDS = 20
    }
}
