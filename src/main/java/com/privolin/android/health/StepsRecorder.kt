package com.privolin.android.health

import android.content.Context
import com.privolin.android.diary.MealDatabase
import com.privolin.android.settings.SettingsRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first

/**
 * Mirrors daily step counts from Health Connect into the app's OWN DB.
 *
 *  - Each day is stored under a deterministic UUID (same day → same id), so
 *    repeated runs overwrite the same row.
 *  - **The source is chosen — NEVER summed.** The chosen source is used only if it
 *    has data today; otherwise we fall back to Health Connect's preferred
 *    source.
 *  - Zero days are never stored.
 */
class StepsRecorder(private val context: Context) {

    private val health = HealthConnectManager(context)
    private val settings = SettingsRepository(context)
    private val dao = MealDatabase.getInstance(context).stepDao()

    /**
     * Fetches the daily history and mirrors it. Returns the number of days
     * stored (0 when there is no source or nothing changed).
     */
    suspend fun recordRecentDays(days: Int = DEFAULT_WINDOW_DAYS): Int {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Sources are checked for data from midnight today only, not over the whole window.
        val windowStart = today.atStartOfDay(zone).toInstant()

        // A failed source read is treated as no sources at all.
        val sources = runCatching { health.readSources(windowStart, Instant.now()) }
            .getOrDefault(emptyList())
        val chosen = settings.stepsSource.first()
        // The chosen source counts only if it reported data today; otherwise the preferred source
        // is used, and with neither nothing is stored and 0 is returned.
        val source = chosen?.takeIf { id -> sources.any { it.packageName == id && it.hasData } }
            ?: health.preferredSource(sources)
            ?: return 0

        val toSave = mutableListOf<StepEntry>()
        // Offset 0 is today, so 7 covers today and the six days before; zero or fewer stores
        // nothing.
        repeat(days) { offset ->
            val day = today.minusDays(offset.toLong())
            val dayStart = day.atStartOfDay(zone).toInstant()
            // Today ends now; past days end at the next local midnight, so a daylight-saving day
            // is 23 or 25 hours long.
            val dayEnd = if (day == today) Instant.now() else day.plusDays(1).atStartOfDay(zone).toInstant()
            // A failed read skips only that day.
            val totals = runCatching {
                health.readActivity(dayStart, dayEnd, source)
            }.getOrNull() ?: return@repeat

            // Nolldagar sparas ALDRIG.
            if (totals.steps <= 0) return@repeat

            val date = day.toString()
            val existing = dao.byDate(date)
            // A deleted row with matching steps is still rewritten, which restores it.
            if (existing != null &&
                existing.steps == totals.steps &&
                existing.source == source && !existing.deleted
            ) {
                return@repeat // redan speglat — inget att spara
            }
            toSave += (existing ?: StepEntry(
                uuid = StepEntry.uuidFor(date),
                dateIso = date,
                steps = totals.steps,
            )).copy(
                steps = totals.steps,
                source = source,
                updatedAt = System.currentTimeMillis(),
                deleted = false,
            )
        }
        if (toSave.isNotEmpty()) dao.upsertAll(toSave)
        return toSave.size
    }

    companion object {
        /** En vecka tillbaka. */
        const val DEFAULT_WINDOW_DAYS = 7
    }
}
