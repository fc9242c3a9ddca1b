package com.privolin.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.health.ActivityBasis
import com.privolin.android.health.DailyActivity
import com.privolin.android.health.HealthConnectManager
import com.privolin.android.health.burnedFor
import com.privolin.android.network.dto.HrSampleDto
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.ui.theme.AccentSuccess
import com.privolin.android.ui.theme.ChartColorWeight
import com.privolin.android.ui.theme.RingColorCalories
import com.privolin.android.ui.theme.RingColorHeart
import com.privolin.android.ui.theme.RingColorSteps
import com.privolin.android.ui.theme.RingColorWater
import com.privolin.android.ui.theme.ironSegmentShape
import com.privolin.android.ui.theme.ironSegmentedColors
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * One decimal in the device locale, e.g. 72.5 or 72,5.
 */
private fun formatKg(kg: Float): String = "%.1f".format(Locale.getDefault(), kg)

// Share of the way from the first weight to the target that the latest weight has come.
internal fun weightProgress(startKg: Float, latestKg: Float, targetKg: Float): Float =
    if (startKg == targetKg) 1f else ((startKg - latestKg) / (startKg - targetKg)).coerceIn(0f, 1f)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val database = remember { MealDatabase.getInstance(context) }
    val settingsRepository = remember { SettingsRepository(context) }
    val health = remember { HealthConnectManager(context) }

    val profile by settingsRepository.profile.collectAsState(initial = null)
    val dailyTarget by settingsRepository.dailyTarget.collectAsState(initial = null)
    val waterTargetMl by settingsRepository.waterTargetMl.collectAsState(initial = null)

    val zone = remember { ZoneId.systemDefault() }
    // Remembered once, so the screen keeps the date it was first composed on across midnight until
    // it leaves composition.
    val today = remember { LocalDate.now(zone) }
    var period by remember { mutableStateOf(ChartPeriod.WEEK) }
    // The period's days, oldest first, ending with today.
    val days = remember(period) { (period.days - 1 downTo 0).map { today.minusDays(it) } }
    // The range runs from the first day's midnight up to tomorrow's midnight in the system zone;
    // e.g. a 7-day period spans today and the six days before.
    val startMs = days.first().atStartOfDay(zone).toInstant().toEpochMilli()
    val endMs = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

    // Keyed on period alone; startMs and endMs follow from it and from today, which does not
    // change here.
    val meals by remember(period) { database.mealDao().observeForRange(startMs, endMs) }
        .collectAsState(initial = emptyList())
    val water by remember(period) { database.waterDao().observeForRange(startMs, endMs) }
        .collectAsState(initial = emptyList())
    // All weights, not only the period's: the weight ring measures progress from the first
    // recorded one.
    val weights by remember { database.weightDao().observeAll() }.collectAsState(initial = emptyList())
    // Step rows are queried by ISO date text such as 2024-03-05, not by epoch milliseconds.
    val steps by remember(period) { database.stepDao().observeRange(days.first().toString(), today.toString()) }
        .collectAsState(initial = emptyList())

    // Health Connect reads, refreshed on each resume and period change: each day's activity from
    // the steps source, today's workout kcal and the period's heart-rate samples.
    var dayActivity by remember { mutableStateOf(emptyMap<LocalDate, DailyActivity>()) }
    var workoutKcal by remember { mutableStateOf(0.0) }
    var hrSamples by remember { mutableStateOf(emptyList<HrSampleDto>()) }
    // Re-runs on each resume and period change; the reads run in the screen scope, so a pause does
    // not cancel one already started.
    LifecycleResumeEffect(period) {
        scope.launch {
            // Without Health Connect the earlier values stay, and activityOn falls back to stored
            // steps.
            if (!health.isAvailable()) return@launch
            val now = Instant.now()
            val periodStart = Instant.ofEpochMilli(startMs)
            // A chosen source wins; otherwise one is picked from the sources seen in the period,
            // and a failed read counts as no sources.
            val source = settingsRepository.stepsSource.first()
                ?: health.preferredSource(runCatching { health.readSources(periodStart, now) }.getOrDefault(emptyList()))
            // With no source, dayActivity keeps its last value.
            if (source != null) {
                dayActivity = days.mapNotNull { day ->
                    val dayEnd = minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), now)
                    // A failed day is dropped from the map, and activityOn then uses the stored
                    // steps for it.
                    runCatching { health.readActivity(day.atStartOfDay(zone).toInstant(), dayEnd, source) }
                        .getOrNull()?.let { day to it }
                }.toMap()
            }
            // Only today's workouts are read; the other days get 0 workout kcal below.
            workoutKcal = runCatching {
                health.readRecentWorkouts(today.atStartOfDay(zone).toInstant()).sumOf { it.calories ?: 0.0 }
            }.getOrDefault(0.0)
            // A failed read gives an empty list, so the pulse card shows its not-enough-data line.
            hrSamples = runCatching { health.readHeartRateSamples(periodStart, now) }.getOrDefault(emptyList())
        }
        OnPauseOrDispose(this)
    }

    fun dayOf(epochMs: Long): LocalDate = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
    // Meals are grouped by local day in the system zone; each day's kcal are summed, then rounded.
    val kcalByDay = meals.groupBy { dayOf(it.epochMs) }.mapValues { (_, list) -> list.sumOf { it.kcal }.roundToInt() }
    val waterByDay = water.groupBy { dayOf(it.epochMs) }.mapValues { (_, list) -> list.sumOf { it.amountMl } }
    // If two rows share a date, the later row wins.
    val stepsByDay = steps.associate { LocalDate.parse(it.dateIso) to it.steps }
    // Health Connect's day when it holds some activity, else the steps recorded for that day.
    fun activityOn(day: LocalDate): DailyActivity? =
        dayActivity[day]?.takeIf { it.steps > 0 || (it.totalKcal ?: 0.0) > 0 || (it.activeKcal ?: 0.0) > 0 }
            ?: stepsByDay[day]?.let { DailyActivity(it, null, null) }

    // The profile weight stands in only for the burn estimate; the weight ring shows no value
    // until a weight is recorded.
    val latestKg = weights.lastOrNull()?.weightKg
    val weightKg = latestKg ?: profile?.weightKg
    // Share of today already passed, e.g. 18:00 gives 0.75.
    val dayFraction = Duration.between(today.atStartOfDay(zone), ZonedDateTime.now(zone)).toMillis() / 86_400_000.0
    val burnedToday = profile?.let { burnedFor(it, weightKg ?: it.weightKg, activityOn(today), dayFraction, workoutKcal) }
    // Past days count in full with no workout kcal; only today is scaled by the elapsed share and
    // gets the workouts. Without a profile the list is empty.
    val burnedDays = profile?.let { p ->
        days.map { day ->
            val fraction = if (day == today) dayFraction else 1.0
            day to burnedFor(p, weightKg ?: p.weightKg, activityOn(day), fraction, if (day == today) workoutKcal else 0.0)
                .totalKcal.roundToInt()
        }
    }.orEmpty()
    val kcalDays = days.map { it to (kcalByDay[it] ?: 0) }
    val waterDays = days.map { it to (waterByDay[it] ?: 0) }
    // Steps arrive as Long and are narrowed to Int for the bar chart.
    val stepDays = days.map { it to (activityOn(it)?.steps ?: 0L).toInt() }
    val weightDays = weights.map { it.epochMs to it.weightKg }.lastValuePerDay(period.days, today, zone)
    // Heart-rate timestamps are text, parsed for each sample and grouped by local day.
    val hrByDay = hrSamples.groupBy { parseInstantLeniently(it.ts).atZone(zone).toLocalDate() }
    // A day with no samples gets null rather than 0.
    val pulseDays = days.map { day -> DayValue(day, hrByDay[day]?.map { it.bpm }?.average()?.toFloat()) }

    val unitKcal = stringResource(R.string.dashboard_unit_kcal)
    val unitMl = stringResource(R.string.dashboard_unit_ml)
    val unitKg = stringResource(R.string.dashboard_unit_kg)
    val unitBpm = stringResource(R.string.dashboard_unit_bpm)
    val noValue = stringResource(R.string.dashboard_no_value)

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(text = stringResource(R.string.dashboard_title), style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Text(stringResource(R.string.dashboard_today), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                val eaten = kcalByDay[today] ?: 0
                // Progress is null without a target, so only the track is drawn; values over 1 are
                // clamped by TargetRing.
                TargetRing(
                    progress = dailyTarget?.let { eaten.toFloat() / it.kcal },
                    value = "$eaten",
                    label = stringResource(R.string.dashboard_ring_kcal),
                    caption = dailyTarget?.let { stringResource(R.string.dashboard_goal_kcal, it.kcal) },
                    color = RingColorCalories,
                    modifier = Modifier.weight(1f),
                )
                val drunk = waterByDay[today] ?: 0
                TargetRing(
                    progress = waterTargetMl?.let { drunk.toFloat() / it },
                    value = "$drunk",
                    label = stringResource(R.string.dashboard_ring_water),
                    caption = waterTargetMl?.let { stringResource(R.string.dashboard_goal_water, it) },
                    color = RingColorWater,
                    modifier = Modifier.weight(1f),
                )
                val goalKg = profile?.targetWeightKg
                // Starts from the first element of weights; e.g. start 90, latest 84 and target 80
                // give 0.6. The list is not empty here, because latestKg came from it.
                TargetRing(
                    progress = if (goalKg != null && latestKg != null) weightProgress(weights.first().weightKg, latestKg, goalKg) else null,
                    value = latestKg?.let { formatKg(it) } ?: noValue,
                    label = stringResource(R.string.dashboard_ring_weight),
                    caption = goalKg?.let { stringResource(R.string.dashboard_goal_weight, formatKg(it)) },
                    color = ChartColorWeight,
                    modifier = Modifier.weight(1f),
                )
                // There is no step goal, so this ring always shows only its track.
                TargetRing(
                    progress = null,
                    value = "${activityOn(today)?.steps ?: 0}",
                    label = stringResource(R.string.dashboard_ring_steps),
                    caption = stringResource(R.string.dashboard_steps_today),
                    color = RingColorSteps,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        item {
            ChartCard(stringResource(R.string.dashboard_burned_today)) {
                // Null only when no profile is set.
                if (burnedToday == null) {
                    Text(stringResource(R.string.dashboard_burned_no_profile), style = MaterialTheme.typography.bodyMedium)
                } else {
                    val active = burnedToday.activeKcal.roundToInt()
                    Text(
                        stringResource(R.string.dashboard_burned_total, burnedToday.totalKcal.roundToInt()),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        stringResource(R.string.dashboard_burned_split_resting, burnedToday.restingKcal.roundToInt()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        when (burnedToday.basis) {
                            ActivityBasis.MEASURED -> stringResource(R.string.dashboard_burned_split_measured, active)
                            ActivityBasis.WORKOUTS -> stringResource(R.string.dashboard_burned_split_workouts, active)
                            ActivityBasis.STEPS -> stringResource(R.string.dashboard_burned_split_steps, active)
                            ActivityBasis.NONE -> stringResource(R.string.dashboard_burned_none)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        item {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                ChartPeriod.entries.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = option == period,
                        onClick = { period = option },
                        shape = ironSegmentShape(index, ChartPeriod.entries.size),
                        colors = ironSegmentedColors(),
                    ) { Text(stringResource(option.labelRes)) }
                }
            }
        }

        item {
            TrendCard(stringResource(R.string.dashboard_calories_trend), kcalDays.all { it.second == 0 }) {
                DailyBarChart(kcalDays, RingColorCalories, unitKcal, goalValue = dailyTarget?.kcal)
            }
        }
        item {
            TrendCard(stringResource(R.string.dashboard_water_trend), waterDays.all { it.second == 0 }) {
                DailyBarChart(waterDays, RingColorWater, unitMl, goalValue = waterTargetMl)
            }
        }
        item {
            TrendCard(stringResource(R.string.dashboard_weight_trend), weightDays.all { it.value == null }) {
                TrendLineChart(
                    days = weightDays,
                    lineColor = ChartColorWeight,
                    yLabelSuffix = unitKg,
                    target = profile?.targetWeightKg,
                    valueFormatter = { formatKg(it) },
                )
            }
        }
        item {
            TrendCard(stringResource(R.string.dashboard_steps_trend), stepDays.all { it.second == 0 }) {
                DailyBarChart(stepDays, RingColorSteps, "")
                Text(stringResource(R.string.dashboard_total_line, stepDays.sumOf { it.second }), style = MaterialTheme.typography.labelMedium)
            }
        }
        item {
            // burnedDays is empty only without a profile; otherwise it holds one entry per day,
            // zeros included.
            TrendCard(stringResource(R.string.dashboard_burned_trend), burnedDays.isEmpty()) {
                DailyBarChart(burnedDays, AccentSuccess, unitKcal)
                Text(stringResource(R.string.dashboard_total_line, burnedDays.sumOf { it.second }), style = MaterialTheme.typography.labelMedium)
            }
        }
        item {
            // maxOf throws on an empty list; the empty check means this block runs only when
            // samples exist.
            TrendCard(stringResource(R.string.dashboard_pulse_trend), hrSamples.isEmpty()) {
                TrendLineChart(days = pulseDays, lineColor = RingColorHeart, yLabelSuffix = unitBpm)
                Text(
                    stringResource(R.string.dashboard_max_avg_line, hrSamples.maxOf { it.bpm }, hrSamples.map { it.bpm }.average().roundToInt()),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

// A trend's card: its chart, or the not-enough-data line when the series is empty.
@Composable
private fun TrendCard(title: String, empty: Boolean, chart: @Composable () -> Unit) {
    ChartCard(title) {
        // The chart lambda is not called when empty, so it may rely on its data being present.
        if (empty) {
            Text(
                stringResource(R.string.dashboard_not_enough_data),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            chart()
        }
    }
}

/**
 * Ring with the value inside and the label and caption below; the arc shows progress (clamped to a
 * full ring), or only the track when progress is null.
 */
@Composable
fun TargetRing(
    progress: Float?,
    value: String,
    label: String,
    caption: String?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(76.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val stroke = Stroke(width = 7.dp.toPx(), cap = StrokeCap.Round)
                // Inset by half the stroke width so the whole ring stays inside the 76dp box.
                val topLeft = Offset(stroke.width / 2, stroke.width / 2)
                val arcSize = Size(size.width - stroke.width, size.height - stroke.width)
                drawArc(color.copy(alpha = 0.18f), 0f, 360f, false, topLeft, arcSize, style = stroke)
                if (progress != null) {
                    // Starts at 12 o'clock (-90°) and runs clockwise; e.g. 0.25 draws a quarter
                    // arc to 3 o'clock.
                    drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, topLeft, arcSize, style = stroke)
                }
            }
            Text(value, style = MaterialTheme.typography.titleSmall)
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
        if (caption != null) {
            Text(
                caption,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
