/*
 * Shows workouts in three tabs: a readiness score and session suggestion for today, the recent
 * workout list with sync controls, and per-sport totals over a week or month. WorkoutsScreen
 * fetches the backend's recent workouts and hands the same list to every tab. TodayTab joins those
 * workouts with the stored profile, yesterday's and today's logged meals and 28 days of Health
 * Connect activity, passes the figures to TrainingReadiness and TrainingPlanner, and renders the
 * results through mappers that turn enum values into string resources. Workout times are parsed
 * with parseInstantLeniently throughout.
 */
package com.privolin.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.health.HealthConnectManager
import com.privolin.android.health.burnedFor
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.WorkoutOut
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.UserProfile
import com.privolin.android.sync.SyncStatusRepository
import com.privolin.android.training.EnergyAvailability
import com.privolin.android.training.Rationale
import com.privolin.android.training.ReadinessInput
import com.privolin.android.training.ReadinessReason
import com.privolin.android.training.SessionKind
import com.privolin.android.training.TrainingPlanner
import com.privolin.android.training.TrainingReadiness
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.ui.theme.ironSegmentShape
import com.privolin.android.ui.theme.ironSegmentedColors
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Days of exercise load fed to the acute:chronic ratio. */
private const val LOAD_DAYS = 28

/** A workout whose average heart rate reaches this share of HRmax (the intervals band) is hard. */
private const val HARD_HR_SHARE = 0.8

/** Resistance sets one logged strength workout counts for (a full-body session's sets). */
private const val SETS_PER_STRENGTH_WORKOUT = 6

/** Sports counted as resistance work; every other sport counts as cardio minutes. */
private val STRENGTH_SPORTS = setOf("Strength training", "Weightlifting", "Calisthenics")

/**
 * The chosen tab survives configuration changes through rememberSaveable, while the workouts are
 * fetched again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkoutsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var tab by rememberSaveable { mutableStateOf(WorkoutsTab.TODAY) }
    // The backend's recent workouts, loaded on each visit and again after each recorded sync;
    // null until they arrive.
    val lastSyncTime by remember { SyncStatusRepository(context).lastSyncTime }.collectAsState(initial = null)
    // Nullable so tabs can tell "not loaded yet" from an empty list.
    var workouts by remember { mutableStateOf<List<WorkoutOut>?>(null) }
    // Cleared on the next successful load; after a failure, workouts keeps the last good list.
    var loadFailed by remember { mutableStateOf(false) }
    // Keyed on lastSyncTime: runs on entry with its initial null and again whenever the stored
    // sync time changes; runCatching keeps a network error from escaping the effect.
    LaunchedEffect(lastSyncTime) {
        runCatching { NetworkModule.api.recentWorkouts() }
            .onSuccess { workouts = it; loadFailed = false }
            .onFailure { loadFailed = true }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(text = stringResource(R.string.workouts_title), style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(16.dp))
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            WorkoutsTab.entries.forEachIndexed { index, t ->
                SegmentedButton(
                    selected = tab == t,
                    onClick = { tab = t },
                    shape = ironSegmentShape(index, WorkoutsTab.entries.size),
                    colors = ironSegmentedColors(),
                ) {
                    Text(
                        stringResource(
                            when (t) {
                                WorkoutsTab.TODAY -> R.string.training_tab_today
                                WorkoutsTab.RECENT -> R.string.workouts_tab_recent
                                WorkoutsTab.STATS -> R.string.workouts_tab_stats
                            },
                        ),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        when (tab) {
            // Today waits for the workouts (or their failure) so the load it reads is complete.
            WorkoutsTab.TODAY -> if (workouts != null || loadFailed) TodayTab(workouts.orEmpty())
            // Gets the nullable list so it can show nothing while loading and a message when
            // empty.
            WorkoutsTab.RECENT -> RecentTab(workouts, loadFailed)
            // Treats not-yet-loaded as empty, so the no-data text shows until the list arrives.
            WorkoutsTab.STATS -> StatsTab(workouts.orEmpty())
        }
    }
}

/** Readiness from today's meals, activity and workouts, and the session it prescribes. */
@Composable
private fun TodayTab(workouts: List<WorkoutOut>) {
    val context = LocalContext.current
    val settingsRepository = remember { SettingsRepository(context) }
    // The DAO comes from the shared database instance, remembered so recomposition reuses it.
    val mealDao = remember { MealDatabase.getInstance(context).mealDao() }
    val health = remember { HealthConnectManager(context) }
    val profile by settingsRepository.profile.collectAsState(initial = null)
    val dailyTarget by settingsRepository.dailyTarget.collectAsState(initial = null)
    // Zone and dates are taken on each composition; the meal range below is fixed when first
    // remembered.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val todayStart = today.atStartOfDay(zone).toInstant().toEpochMilli()
    // Yesterday and today in one read; the DAO's end bound is exclusive.
    val meals by remember {
        mealDao.observeForRange(
            today.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1,
        )
    }.collectAsState(initial = emptyList())

    val p = profile
    // Until the profile flow emits, or when no profile is stored, only this prompt shows and
    // everything below is skipped.
    if (p == null) {
        Text(stringResource(R.string.training_need_profile))
        return
    }
    // Recomputed when the profile or workouts change; stays null while the suspend read runs.
    val dailyLoad by produceState<List<Double>?>(initialValue = null, p, workouts) {
        value = dailyExerciseKcal(health, p, workouts, today, zone)
    }
    // Nothing below draws until all 28 daily values arrive.
    val load = dailyLoad ?: return

    // Fat-free mass is both the divisor for energy availability and an input to the plan.
    val ffm = TrainingReadiness.fatFreeMassKg(p.sex, p.weightKg, p.heightCm, p.age)
    // Meals at or after local midnight are today's; load[size − 2] below is yesterday because the
    // list ends with today, so 2000 kcal eaten, 500 kcal of exercise and 50 kg fat-free mass give
    // (2000 − 500) / 50 = 30 for yesterday's band.
    val (todayMeals, yesterdayMeals) = meals.partition { it.epochMs >= todayStart }
    // Unknown when nothing was logged yesterday.
    val yesterdayBand = yesterdayMeals.takeIf { it.isNotEmpty() }
        ?.let { EnergyAvailability.of((it.sumOf { m -> m.kcal } - load[load.size - 2]) / ffm) }
    val maxHr = TrainingPlanner.maxHr(p.age)
    // A workout is hard when avg_hr ≥ maxHr × 0.8, so with maxHr 190 the cut is 152 bpm; a missing
    // avg_hr counts as 0 and is never hard. lastHard is the latest end time among them, or null.
    val lastHard = workouts.filter { (it.avg_hr ?: 0) >= maxHr * HARD_HR_SHARE }
        .maxOfOrNull { parseInstantLeniently(it.ts_end) }
    // The week is the last 7 × 24 hours from now, not calendar days.
    val weekStart = Instant.now().minus(7, ChronoUnit.DAYS)
    val (strength, cardio) = workouts.filter { parseInstantLeniently(it.ts_start) >= weekStart }
        .partition { it.sport in STRENGTH_SPORTS }
    // Strength volume is counted per workout, not per logged set: three strength workouts this
    // week give 18 sets.
    val weeklySets = strength.size * SETS_PER_STRENGTH_WORKOUT
    // Seconds are summed before the integer division, so 2700 s and 100 s give 46 minutes.
    val weeklyCardioMin = cardio.sumOf { it.duration_s } / 60

    // The protein target falls back to 0 when no daily target is stored; today's exercise is the
    // last load entry, and hours since the last hard session are truncated, so 5 h 50 min counts
    // as 5.
    val readiness = TrainingReadiness.evaluate(
        ReadinessInput(
            sex = p.sex,
            weightKg = p.weightKg,
            heightCm = p.heightCm,
            age = p.age,
            intakeKcal = todayMeals.sumOf { it.kcal },
            proteinG = todayMeals.sumOf { it.proteinG },
            proteinTargetG = dailyTarget?.proteinG ?: 0,
            exerciseKcalToday = load.last(),
            dailyLoadKcal = load,
            hoursSinceLastHardSession = lastHard?.let { Duration.between(it, Instant.now()).toHours().toInt() },
            yesterdayEaBand = yesterdayBand,
        ),
    )
    // The session comes from the readiness just computed plus the goal, weekly volume and activity
    // level.
    val session = TrainingPlanner.prescribe(
        readiness, p.goal, p.age, weeklySets, weeklyCardioMin, ffm, p.activityLevel,
    )

    GlassCard {
        Text(stringResource(R.string.training_readiness, readiness.score), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.training_metric_ea, readiness.energyAvailability) + " · " +
                stringResource(bandLabel(readiness.eaBand)),
        )
        // ACWR above 1.5 reads as rising, below 0.8 as falling, anything from 0.8 to 1.5 as
        // normal, so 1.2 is normal.
        readiness.acwr?.let { acwr ->
            val trend = when {
                acwr > 1.5 -> R.string.training_metric_acwr_up
                acwr < 0.8 -> R.string.training_metric_acwr_down
                else -> R.string.training_metric_acwr_normal
            }
            Text(stringResource(R.string.training_metric_acwr, acwr) + " · " + stringResource(trend))
        }
        // The comparison line appears only when yesterday's band is known.
        yesterdayBand?.let {
            Text(
                stringResource(
                    R.string.training_yesterday_today,
                    stringResource(bandLabel(it)),
                    stringResource(bandLabel(readiness.eaBand)),
                ),
            )
        }
        readiness.reasons.forEach { Text("• " + stringResource(reasonLabel(it.kind))) }
        Text(stringResource(R.string.training_sources), style = MaterialTheme.typography.bodySmall)
    }
    Spacer(modifier = Modifier.height(12.dp))
    GlassCard {
        Text(stringResource(kindLabel(session.kind)), style = MaterialTheme.typography.titleMedium)
        // A rest day shows its detail text in place of a duration.
        if (session.kind == SessionKind.REST) {
            Text(stringResource(R.string.training_rest_detail))
        } else {
            Text(stringResource(R.string.training_duration, session.durationMin))
        }
        // Sets and reps show only when the plan gives both.
        if (session.sets != null && session.repRange != null) {
            Text(stringResource(R.string.training_sets_reps, session.sets, session.repRange))
        }
        session.intensityPctOneRm?.let { Text(stringResource(R.string.training_intensity, it.first, it.last)) }
        session.hrZone?.let { Text(stringResource(R.string.training_hr_zone, it.lowBpm, it.highBpm)) }
        Text(stringResource(R.string.training_why, stringResource(whyLabel(session.rationale))))
        session.weeklySetsRemaining?.let { Text(stringResource(R.string.training_metric_sets_left, it)) }
        // The eating advice shows only for a positive amount.
        if (session.eatMoreKcal > 0) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(stringResource(R.string.training_eat_more_title), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.training_eat_more_body, session.eatMoreKcal))
        }
    }
    Spacer(modifier = Modifier.height(12.dp))
    // Weekly progress against the planner's cardio-minute and set targets.
    GlassCard {
        Text(stringResource(R.string.training_week_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(
                R.string.training_week_of_target,
                weeklyCardioMin, TrainingPlanner.WEEKLY_MODERATE_CARDIO_MIN,
                weeklySets, TrainingPlanner.WEEKLY_SETS_TARGET,
            ),
        )
    }
}

/**
 * Exercise kcal of each of the last [LOAD_DAYS] days, oldest first and ending today: the active
 * burn that [burnedFor] picks from Health Connect's preferred source and the day's workouts.
 */
private suspend fun dailyExerciseKcal(
    health: HealthConnectManager,
    profile: UserProfile,
    workouts: List<WorkoutOut>,
    today: LocalDate,
    zone: ZoneId,
): List<Double> {
    val now = Instant.now()
    // One source is picked for the whole 28-day window from the sources read over that window,
    // then used for every day.
    val source = health.preferredSource(
        health.readSources(today.minusDays(LOAD_DAYS - 1L).atStartOfDay(zone).toInstant(), now),
    )
    // Counts down from 27 to 0 days ago, so the first entry is the oldest day and the last is
    // today.
    return (LOAD_DAYS - 1 downTo 0).map { daysAgo ->
        val day = today.minusDays(daysAgo.toLong())
        // Today's window ends at now instead of the coming midnight.
        val dayEnd = minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), now)
        // Without a preferred source no activity is read and burnedFor receives null.
        val activity = source?.let { health.readActivity(day.atStartOfDay(zone).toInstant(), dayEnd, it) }
        // Workouts are assigned to days by their local start date; missing calories count as 0.
        val workoutKcal = workouts
            .filter { parseInstantLeniently(it.ts_start).atZone(zone).toLocalDate() == day }
            .sumOf { it.calories ?: 0.0 }
        // Only the active part of burnedFor's result is kept as the day's load.
        burnedFor(profile, profile.weightKg, activity, 0.0, workoutKcal).activeKcal
    }
}

/** Sync state and actions, then the backend's recent workouts. */
@Composable
private fun RecentTab(workouts: List<WorkoutOut>?, loadFailed: Boolean) {
    val context = LocalContext.current
    // Pattern "d MMM HH:mm" in the device zone, such as 3 Mar 14:05, with month names in the
    // default locale.
    val formatter = remember { DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault()) }
    SyncScreen()
    Spacer(modifier = Modifier.height(16.dp))
    Text(stringResource(R.string.sync_recent_workouts), style = MaterialTheme.typography.titleMedium)
    Spacer(modifier = Modifier.height(8.dp))
    // The failure text takes priority, so after a failed reload it shows even though workouts may
    // still hold an earlier list.
    when {
        loadFailed -> Text(stringResource(R.string.sync_couldnt_load_workouts))
        // Still loading: nothing is shown under the heading.
        workouts == null -> Unit
        workouts.isEmpty() -> Text(stringResource(R.string.sync_no_workouts))
        else -> workouts.forEach { w ->
            val details = listOfNotNull(
                stringResource(R.string.sync_duration_min, w.duration_s / 60),
                w.distance_m?.let { stringResource(R.string.workouts_distance_km, it / 1000) },
                w.avg_hr?.let { stringResource(R.string.sync_avg_bpm, it) },
                w.max_hr?.let { stringResource(R.string.sync_max_bpm, it) },
                w.calories?.let { stringResource(R.string.sync_kcal, it.toInt()) },
            )
            // Details keep only present fields: 1800 s, 5200 m and no heart rate read as 30 min
            // and the distance string given 5.2; calories are truncated to whole kcal.
            GlassCard(Modifier.padding(vertical = 4.dp)) {
                Text(localizedSportLabel(context, w.sport), style = MaterialTheme.typography.titleSmall)
                Text(formatter.format(parseInstantLeniently(w.ts_start)), style = MaterialTheme.typography.bodySmall)
                Text(details.joinToString(" · "))
            }
        }
    }
}

/** Count, time and distance per sport over the chosen period. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatsTab(workouts: List<WorkoutOut>) {
    val context = LocalContext.current
    // The chosen period survives configuration changes like the tab.
    var period by rememberSaveable { mutableStateOf(StatsPeriod.WEEK) }
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        StatsPeriod.entries.forEachIndexed { index, p ->
            SegmentedButton(
                selected = period == p,
                onClick = { period = p },
                shape = ironSegmentShape(index, StatsPeriod.entries.size),
                colors = ironSegmentedColors(),
            ) {
                Text(stringResource(if (p == StatsPeriod.WEEK) R.string.workouts_period_week else R.string.workouts_period_month))
            }
        }
    }
    Spacer(modifier = Modifier.height(12.dp))
    // The period counts back period.days from now, recomputed on each composition.
    val since = Instant.now().minus(period.days, ChronoUnit.DAYS)
    // Workouts are grouped by their exact sport string, and each group becomes one card.
    val bySport = workouts.filter { parseInstantLeniently(it.ts_start) >= since }.groupBy { it.sport }
    // With nothing in the period, the loop below draws no cards.
    if (bySport.isEmpty()) Text(stringResource(R.string.workouts_no_data_period))
    bySport.forEach { (sport, list) ->
        val distanceM = list.sumOf { it.distance_m ?: 0.0 }
        // Duration is divided once over the total: three workouts of 1000 s give 50 min, not the
        // 48 that per-workout rounding would give.
        val details = listOfNotNull(
            stringResource(R.string.workouts_count, list.size),
            stringResource(R.string.sync_duration_min, list.sumOf { it.duration_s } / 60),
            distanceM.takeIf { it > 0 }?.let { stringResource(R.string.workouts_distance_km, it / 1000) },
        )
        GlassCard(Modifier.padding(vertical = 4.dp)) {
            Text(localizedSportLabel(context, sport), style = MaterialTheme.typography.titleSmall)
            Text(details.joinToString(" · "))
        }
    }
}

/**
 * Glass card like SettingsCard but without title or spacing; the caller's modifier is applied
 * before fillMaxWidth and the surface.
 */
@Composable
private fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier = modifier.fillMaxWidth().glassSurface()) {
        Column(modifier = Modifier.padding(16.dp)) { content() }
    }
}

/**
 * Exhaustive when over the enum without else, so a new band fails to compile until it gets a
 * label.
 */
private fun bandLabel(band: EnergyAvailability): Int = when (band) {
    EnergyAvailability.LOW -> R.string.training_metric_ea_low
    EnergyAvailability.REDUCED -> R.string.training_metric_ea_reduced
    EnergyAvailability.OPTIMAL -> R.string.training_metric_ea_optimal
}

/**
 * Each readiness reason maps to one sentence shown as a bullet in the readiness card.
 */
private fun reasonLabel(kind: ReadinessReason.Kind): Int = when (kind) {
    ReadinessReason.Kind.ENERGY_LOW -> R.string.training_reason_energy_low
    ReadinessReason.Kind.ENERGY_REDUCED -> R.string.training_reason_energy_reduced
    ReadinessReason.Kind.PROTEIN_LOW -> R.string.training_reason_protein_low
    ReadinessReason.Kind.LOAD_SPIKE -> R.string.training_reason_load_spike
    ReadinessReason.Kind.LOAD_LOW -> R.string.training_reason_load_low
    ReadinessReason.Kind.FRESH -> R.string.training_reason_fresh
    ReadinessReason.Kind.RECENT_HARD_SESSION -> R.string.training_reason_recent_session
    ReadinessReason.Kind.TWO_DAY_LOW_ENERGY -> R.string.training_reason_two_day_low
}

/**
 * Title of the prescribed session kind.
 */
private fun kindLabel(kind: SessionKind): Int = when (kind) {
    SessionKind.REST -> R.string.training_kind_rest
    SessionKind.RECOVERY_WALK -> R.string.training_kind_recovery_walk
    SessionKind.EASY_CARDIO -> R.string.training_kind_easy_cardio
    SessionKind.STEADY_CARDIO -> R.string.training_kind_steady_cardio
    SessionKind.INTERVALS -> R.string.training_kind_intervals
    SessionKind.STRENGTH -> R.string.training_kind_strength
    SessionKind.FULL_BODY_STRENGTH -> R.string.training_kind_full_body
}

/**
 * Text inserted into the "why" line under the session.
 */
private fun whyLabel(rationale: Rationale): Int = when (rationale) {
    Rationale.UNDER_FUELLED -> R.string.training_why_under_fuelled
    Rationale.RECOVERING -> R.string.training_why_recovering
    Rationale.LOAD_SPIKE -> R.string.training_why_load_spike
    Rationale.PRESERVE_LEAN_MASS -> R.string.training_why_preserve_lean
    Rationale.BUILD_STRENGTH -> R.string.training_why_build_strength
    Rationale.BUILD_MUSCLE -> R.string.training_why_build_muscle
    Rationale.AEROBIC_DOSE -> R.string.training_why_aerobic
    Rationale.MAINTAIN -> R.string.training_why_maintain
    Rationale.EASE_MOVEMENT -> R.string.training_why_ease_movement
}
