package com.privolin.android.health

import android.content.Context
import com.privolin.android.diary.MealDatabase
import com.privolin.android.settings.SettingsRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first

/**
 * Speglar dagliga stegtal från Health Connect till appens EGEN DB.
 *
 *  - Varje dag sparas med ett deterministiskt UUID (samma dag → samma id), så
 *    att upprepade körningar skriver över samma rad.
 *  - **Källan väljs — ALDRIG summeras.** Den valda källan används bara om den
 *    har data i dag; annars faller vi tillbaka på Health Connects föredragna
 *    källa.
 *  - Nolldagar sparas aldrig.
 */
class StepsRecorder(private val context: Context) {

    private val health = HealthConnectManager(context)
    private val settings = SettingsRepository(context)
    private val dao = MealDatabase.getInstance(context).stepDao()

    /**
     * Hämtar daghistoriken och speglar den. Returnerar antalet dagar som
     * sparades (0 om ingen källa finns eller inget ändrats).
     */
    suspend fun recordRecentDays(days: Int = DEFAULT_WINDOW_DAYS): Int {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val windowStart = today.atStartOfDay(zone).toInstant()

        val sources = runCatching { health.readSources(windowStart, Instant.now()) }
            .getOrDefault(emptyList())
        val chosen = settings.stepsSource.first()
        val source = chosen?.takeIf { id -> sources.any { it.packageName == id && it.hasData } }
            ?: health.preferredSource(sources)
            ?: return 0

        val toSave = mutableListOf<StepEntry>()
        repeat(days) { offset ->
            val day = today.minusDays(offset.toLong())
            val dayStart = day.atStartOfDay(zone).toInstant()
            val dayEnd = if (day == today) Instant.now() else day.plusDays(1).atStartOfDay(zone).toInstant()
            val totals = runCatching {
                health.readActivity(dayStart, dayEnd, source)
            }.getOrNull() ?: return@repeat

            // Nolldagar sparas ALDRIG.
            if (totals.steps <= 0) return@repeat

            val date = day.toString()
            val existing = dao.byDate(date)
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
