package com.privolin.android.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Reduces (epochMs, value) pairs to one point per calendar day of [zone], for the [days] days
 * ending with [today], oldest first: the day's last value, or null when the day has none.
 */
fun List<Pair<Long, Float>>.lastValuePerDay(days: Long, today: LocalDate, zone: ZoneId): List<DayValue> {
    val byDay = groupBy { Instant.ofEpochMilli(it.first).atZone(zone).toLocalDate() }
    return (days - 1 downTo 0).map { back ->
        val day = today.minusDays(back)
        DayValue(day, byDay[day]?.maxByOrNull { it.first }?.second)
    }
}
