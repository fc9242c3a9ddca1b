/*
 * Renders the water-intake screen: a day picker, a seven-day bar chart, reminder controls, add
 * buttons and the log of entries for the chosen day. Entries come from the water DAO as two
 * observed ranges. One covers the selected day and drives the log and the highlighted total. The
 * other covers the last seven local days, which are bucketed per day for the chart. Adds and
 * deletes go through the same DAO in coroutines, and the observed flows then refresh the UI.
 * Reminder changes are saved to the reminder prefs and mirrored in WorkManager as a single unique
 * periodic job.
 */
package com.privolin.android.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.ui.theme.RingColorWater
import com.privolin.android.water.WaterEntry
import com.privolin.android.water.WaterReminderPrefs
import com.privolin.android.water.WaterReminderSettings
import com.privolin.android.water.WaterReminderWorker
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Volume of one quick-add tap, in millilitres; it is also the default for the adjustable amount.
 */
private const val GLASS_ML = 250
/**
 * Number of days the chart shows, ending with today; a Long because it feeds LocalDate.minusDays
 * directly.
 */
private const val CHART_DAYS = 7L
private val ControlHeight = 56.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaterScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the DAO, repository and prefs are looked up once per composition lifetime
    // rather than on every recomposition.
    val waterDao = remember { MealDatabase.getInstance(context).waterDao() }
    val settingsRepository = remember { SettingsRepository(context) }
    val reminderPrefs = remember { WaterReminderPrefs(context) }
    // Null until the stored target loads, so the chart has no goal line or goal label at first.
    val waterTargetMl by settingsRepository.waterTargetMl.collectAsState(initial = null)
    // The initial value keeps the switch off and the fields on the default interval until the
    // stored settings arrive.
    val reminder by reminderPrefs.settings.collectAsState(
        initial = WaterReminderSettings(enabled = false, intervalMinutes = WaterReminderPrefs.DEFAULT_INTERVAL_MIN),
    )

    // Reminder interval split into hours and minutes fields.
    var reminderHoursText by remember(reminder) { mutableStateOf((reminder.intervalMinutes / 60).toString()) }
    // Keyed on reminder, so every saved change re-seeds both fields from the stored minutes. For
    // example, 90 gives "1" and "30".
    var reminderMinutesText by remember(reminder) { mutableStateOf((reminder.intervalMinutes % 60).toString()) }

    // Saves the settings and then keeps WorkManager in step with them. Enabling replaces any
    // existing job under the unique name, so a changed interval takes effect without leaving a
    // second job behind. Disabling cancels that job.
    fun applyReminder(enabled: Boolean, intervalMinutes: Int) {
        scope.launch { reminderPrefs.save(enabled, intervalMinutes) }
        val workManager = WorkManager.getInstance(context)
        if (enabled) {
            // The interval stored in prefs is not clamped here; only the scheduled period is
            // raised to 15 minutes.
            val interval = intervalMinutes.toLong().coerceAtLeast(15L) // PeriodicWork minimum is 15 min
            val request = PeriodicWorkRequest.Builder(WaterReminderWorker::class.java, interval, TimeUnit.MINUTES).build()
            workManager.enqueueUniquePeriodicWork(WaterReminderWorker.UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, request)
        } else {
            workManager.cancelUniqueWork(WaterReminderWorker.UNIQUE_WORK_NAME)
        }
    }

    // Used only when the notification permission is missing. The interval is applied only if the
    // user grants it; on denial nothing is saved, so the switch stays off.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Empty or non-numeric fields count as 0. For example, "2" and "" give 120 minutes
            // before the minimum is applied.
            val minutes = (reminderHoursText.toIntOrNull() ?: 0) * 60 + (reminderMinutesText.toIntOrNull() ?: 0)
            applyReminder(true, minutes.coerceAtLeast(WaterReminderPrefs.MIN_INTERVAL_MIN))
        }
    }

    // The switch calls this. Turning off keeps the stored interval so it comes back when the
    // reminder is re-enabled.
    fun onReminderToggled(enabled: Boolean) {
        if (!enabled) {
            applyReminder(false, reminder.intervalMinutes)
            return
        }
        // Below API 33 notifications need no runtime permission, so the check passes straight away
        // there.
        val hasPermission = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            val minutes = (reminderHoursText.toIntOrNull() ?: 0) * 60 + (reminderMinutesText.toIntOrNull() ?: 0)
            applyReminder(true, minutes.coerceAtLeast(WaterReminderPrefs.MIN_INTERVAL_MIN))
        } else {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    val zone = ZoneId.systemDefault()
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showDatePicker by remember { mutableStateOf(false) }

    // Start and end of the selected day in the device zone; atStartOfDay handles days that are not
    // 24 hours long.
    val selectedStart = selectedDate.atStartOfDay(zone).toInstant().toEpochMilli()
    val selectedEnd = selectedDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // Re-subscribes only when the selected day changes; the flow's items feed both the log list
    // and the day total.
    val entries by remember(selectedDate) { waterDao.observeForRange(selectedStart, selectedEnd) }
        .collectAsState(initial = emptyList())
    val selectedDayTotal = entries.sumOf { it.amountMl }

    // The chart window runs from the start of the day six days ago to the start of tomorrow, which
    // is seven whole local days.
    val chartEnd = LocalDate.now().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val chartStart = LocalDate.now().minusDays(CHART_DAYS - 1).atStartOfDay(zone).toInstant().toEpochMilli()
    // Keyed on the window's start, so the first composition after midnight moves the window to
    // the new day, matching the days dailyTotals recomputes from LocalDate.now().
    val recentEntries by remember(chartStart) { waterDao.observeForRange(chartStart, chartEnd) }
        .collectAsState(initial = emptyList())
    // Builds CHART_DAYS pairs of (day, total ml), oldest first, because daysAgo counts down from 6
    // to 0. Each entry is counted in the day whose [start, next start) span holds its timestamp.
    val dailyTotals = remember(recentEntries) {
        (0..(CHART_DAYS - 1)).reversed().map { daysAgo ->
            val day = LocalDate.now().minusDays(daysAgo)
            val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            day to recentEntries.filter { it.epochMs in dayStart until dayEnd }.sumOf { it.amountMl }
        }
    }
    // The amount for the Add button; the stepper keeps it within 50..2000 in 50 ml steps.
    var pendingAmountMl by remember { mutableStateOf(GLASS_ML) }
    fun addWater(amountMl: Int) {
        // Zero or negative amounts are ignored, so no empty rows are stored.
        if (amountMl <= 0) return
        // Timestamp a backdated entry at noon of the viewed day; "today" uses the real clock.
        val epochMs = if (selectedDate == LocalDate.now()) {
            System.currentTimeMillis()
        } else {
            selectedDate.atTime(LocalTime.NOON).atZone(zone).toInstant().toEpochMilli()
        }
        // The insert runs asynchronously; the new row reaches the log and chart through the
        // observed flows, not through local state.
        scope.launch {
            waterDao.insert(
                WaterEntry(
                    epochMs = epochMs,
                    amountMl = amountMl,
                ),
            )
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
    ) {
        item {
            Text(text = stringResource(R.string.water_title), style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(16.dp))
            // Picking a day from the strip or the calendar only changes selectedDate; the entry
            // flow and labels follow from it.
            DateStrip(
                selectedDate = selectedDate,
                onSelect = { selectedDate = it },
                onOpenCalendar = { showDatePicker = true },
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The bar chart always covers the last seven days, while selectedValue shows the total
            // for whichever day is being viewed.
            ChartCard(null) {
                DailyBarChart(
                    dailyTotals,
                    RingColorWater,
                    stringResource(R.string.water_unit_ml),
                    goalValue = waterTargetMl,
                    selectedValue = selectedDayTotal,
                    selectedLabel = if (selectedDate == LocalDate.now()) {
                        stringResource(R.string.water_today_label)
                    } else {
                        // Days other than today are labelled with a day-and-short-month pattern in
                        // the default locale.
                        selectedDate.format(DateTimeFormatter.ofPattern("d MMM"))
                    },
                    goalLabel = waterTargetMl?.let { stringResource(R.string.water_ml_value, it) },
                    goalLegendLabel = stringResource(R.string.water_ring_goal),
                    valueBarColor = RingColorWater,
                )
            }

            // Reminders section — same glass card language as the rest of the screen.
            Spacer(modifier = Modifier.height(12.dp))
            // Each stepper change is saved straight away. The new total is combined with the other
            // field's current text and raised to the minimum interval.
            ReminderCard(
                settings = reminder,
                hoursText = reminderHoursText,
                minutesText = reminderMinutesText,
                onToggle = { onReminderToggled(it) },
                onHours = {
                    reminderHoursText = it.toString()
                    applyReminder(true, (it * 60 + (reminderMinutesText.toIntOrNull() ?: 0)).coerceAtLeast(WaterReminderPrefs.MIN_INTERVAL_MIN))
                },
                onMinutes = {
                    reminderMinutesText = it.toString()
                    applyReminder(true, ((reminderHoursText.toIntOrNull() ?: 0) * 60 + it).coerceAtLeast(WaterReminderPrefs.MIN_INTERVAL_MIN))
                },
            )

            Spacer(modifier = Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The adjustable amount sits beside a fixed one-glass button that adds GLASS_ML in
                // a single tap.
                IntervalStepper(
                    value = pendingAmountMl,
                    unitLabel = stringResource(R.string.water_unit_ml),
                    range = 50..2000,
                    onValueChange = { pendingAmountMl = it },
                    modifier = Modifier.weight(1f),
                    step = 50,
                )
                GlassTapButton(
                    stringResource(R.string.water_quick_add, GLASS_ML),
                    { addWater(GLASS_ML) },
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Adds whatever amount the stepper currently shows, timestamped as addWater decides.
            Button(
                onClick = { addWater(pendingAmountMl) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ControlHeight),
            ) {
                Text(stringResource(R.string.water_add_amount, pendingAmountMl))
            }
            Spacer(modifier = Modifier.height(20.dp))
            Text(stringResource(R.string.water_today_log), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Keyed by entry id, so rows keep their identity as entries are added or removed.
        items(entries, key = { it.id }) { entry ->
            WaterRow(entry = entry, onDelete = { scope.launch { waterDao.softDelete(entry.id) } })
        }
    }

    if (showDatePicker) {
        // The picker works in UTC days, so the initial selection is the UTC start of the day.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        selectedDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    showDatePicker = false
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text(stringResource(R.string.cancel)) }
            },
        ) { DatePicker(state = pickerState) }
    }
}

/**
 * Stateless card for the reminder toggle and interval; all changes go out through the callbacks.
 */
@Composable
private fun ReminderCard(
    settings: WaterReminderSettings,
    hoursText: String,
    minutesText: String,
    onToggle: (Boolean) -> Unit,
    onHours: (Int) -> Unit,
    onMinutes: (Int) -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth().glassSurface()) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.water_reminder_section), style = MaterialTheme.typography.titleMedium)
                // The switch shows the stored enabled flag, so it flips only after the save emits
                // new settings.
                Switch(checked = settings.enabled, onCheckedChange = onToggle)
            }
            // The interval controls appear only while the reminder is on, so onHours and
            // onMinutes, which always enable, are only reachable then.
            if (settings.enabled) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.water_reminder_every),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unparseable text shows as 0; hours range from 0 to 12.
                    IntervalStepper(
                        value = hoursText.toIntOrNull() ?: 0,
                        unitLabel = stringResource(R.string.water_reminder_hours),
                        range = 0..12,
                        onValueChange = onHours,
                        modifier = Modifier.weight(1f),
                    )
                    // Minutes step by 5 up to 55, so together with hours any multiple of five
                    // minutes from 0 to 12 h 55 min can be entered before the minimum is applied.
                    IntervalStepper(
                        value = minutesText.toIntOrNull() ?: 0,
                        unitLabel = stringResource(R.string.water_reminder_minutes),
                        range = 0..55,
                        onValueChange = onMinutes,
                        step = 5,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.water_reminder_min_note),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun WaterRow(entry: WaterEntry, onDelete: () -> Unit) {
    // Times are shown in the device zone, so an entry backdated to noon appears as 12:00.
    val timeFormatter = remember { DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .glassSurface(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(
                    R.string.water_entry_row,
                    entry.amountMl,
                    timeFormatter.format(Instant.ofEpochMilli(entry.epochMs)),
                ),
            )
            // Deletion is passed up to the caller; this row keeps no state of its own.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.water_delete_desc))
            }
        }
    }
}
