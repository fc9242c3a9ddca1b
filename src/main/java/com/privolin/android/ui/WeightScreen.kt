/*
 * Shows a body-weight screen that reads all weight entries from the database as a flow and the
 * profile from SettingsRepository, and redraws as either emits. Entries become one value per day
 * over the last CHART_DAYS days, which feed the trend chart and the lowest, highest and to-go
 * stats. The first and latest entries plus the profile target drive the progress ring. A wheel
 * picker, seeded once from the data, chooses the weight that logWeight stores and copies into the
 * profile. A collapsible history list lets single entries be deleted.
 */
package com.privolin.android.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.ui.theme.ChartColorWeight
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.weight.WeightDao
import com.privolin.android.weight.WeightEntry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Uses the default locale, so the decimal separator follows the device: 72.46f gives "72.5", or
 * "72,5" under a German locale.
 */
private fun formatKg(kg: Float): String = "%.1f".format(Locale.getDefault(), kg)

@Composable
fun WeightScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both are wrapped in remember so recompositions reuse one DAO and one repository instead of
    // building new ones.
    val weightDao = remember { MealDatabase.getInstance(context).weightDao() }
    val settingsRepository = remember { SettingsRepository(context) }

    // The flow itself is remembered so collectAsState keeps one subscription; until the first
    // emission the list is empty, so the ring, stats and history start out blank.
    val entries by remember { weightDao.observeAll() }.collectAsState(initial = emptyList())

    // Null both before the first emission and when no profile is stored, so the target hint can
    // show briefly while loading.
    val profile by settingsRepository.profile.collectAsState(initial = null)

    val zone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(zone) }
    // Recomputed only when entries change; each pair is (timestamp, kg), and the resulting days
    // carry a nullable value, as periodValues drops the nulls.
    val weightDays = remember(entries) {
        entries.map { it.epochMs to it.weightKg }.lastValuePerDay(CHART_DAYS, today, zone)
    }
    // Values over the charted period only, used for the summary stats below the chart.
    val periodValues = remember(weightDays) { weightDays.mapNotNull { it.value } }

    var historyExpanded by remember { mutableStateOf(false) }

    // The wheel index counts tenths of a kg above MIN_WEIGHT_TENTHS.
    var wheelIndex by remember { mutableStateOf(0) }
    // Once set, later emissions, such as the one after logging, no longer move the wheel away from
    // the user's choice.
    var wheelInitialised by remember { mutableStateOf(false) }
    // Holds 2201 labels, one per tenth from 300 to 2500, so index i shows (i + 300) / 10: index
    // 425 is "72.5".
    val wheelLabels = remember {
        (MIN_WEIGHT_TENTHS..MAX_WEIGHT_TENTHS)
            .map { formatKg(it / 10f) }
    }
    // Maps the index back to kilograms: index 425 gives (425 + 300) / 10 = 72.5f.
    val selectedKg = (wheelIndex + MIN_WEIGHT_TENTHS) / 10f

    // Initialise the wheel to the latest logged weight, falling back to the
    // stored profile weight, exactly once when data first loads.
    LaunchedEffect(entries, profile) {
        if (wheelInitialised) return@LaunchedEffect
        // observeAll emits oldest first, so lastOrNull is the latest log; with no entries
        // and no profile the wheel stays at index 0 (30.0 kg) and the effect retries on the next
        // emission.
        val seed = entries.lastOrNull()?.weightKg ?: profile?.weightKg
        if (seed != null) {
            // A seed of 72.46 gives 724.6, rounded to 725, so index 425; a seed of 260 is clamped
            // to 2500, index 2200; a seed of 25 is clamped to 300, index 0.
            val tenths = (seed * 10f).roundToInt().coerceIn(MIN_WEIGHT_TENTHS, MAX_WEIGHT_TENTHS)
            wheelIndex = tenths - MIN_WEIGHT_TENTHS
            wheelInitialised = true
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
    ) {
        item {
            // Null whenever the profile is absent or not yet loaded, which hides the ring and the
            // to-go stat and shows the hint below.
            val goalWeight = profile?.targetWeightKg
            Text(text = stringResource(R.string.weight_title), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(16.dp))

            // Target ring: the way from the first logged weight to the target, the latest inside.
            val latestKg = entries.lastOrNull()?.weightKg
            // A non-null latestKg means entries is not empty, so entries.first() below cannot
            // throw.
            if (goalWeight != null && latestKg != null) {
                TargetRing(
                    progress = weightProgress(entries.first().weightKg, latestKg, goalWeight),
                    value = formatKg(latestKg),
                    label = stringResource(R.string.weight_latest),
                    caption = stringResource(R.string.weight_ring_target, formatKg(goalWeight)),
                    color = ChartColorWeight,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
            }

            ChartCard(
                title = null,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    TrendLineChart(
                        days = weightDays,
                        lineColor = ChartColorWeight,
                        yLabelSuffix = stringResource(R.string.dashboard_unit_kg),
                        target = goalWeight,
                        valueFormatter = { formatKg(it) },
                    )
                    // Needs at least two charted days with a value; this also keeps min(), max()
                    // and last() from running on an empty list, where they would throw.
                    if (periodValues.size >= 2) {
                        Spacer(Modifier.height(14.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            WeightStat(
                                label = stringResource(R.string.weight_stat_lowest),
                                value = formatKg(periodValues.min()),
                            )
                            WeightStat(
                                label = stringResource(R.string.weight_stat_highest),
                                value = formatKg(periodValues.max()),
                            )
                            // periodValues.last() is the latest day in the charted period that has
                            // a value, not the last entry overall; abs makes the figure positive
                            // for both gaining and losing, e.g. 75.0 against a 70.0 target shows
                            // "5.0".
                            if (goalWeight != null) {
                                WeightStat(
                                    label = stringResource(R.string.weight_stat_to_go),
                                    value = formatKg(abs(periodValues.last() - goalWeight)),
                                )
                            }
                        }
                    }
                }
            }

            if (goalWeight == null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.weight_set_target_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(14.dp))
            Text(
                text = stringResource(R.string.weight_input_label),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            // The picker reports the new index through the callback and this screen stores it, so
            // the selection survives recomposition.
            WheelPicker(
                values = wheelLabels,
                selectedIndex = wheelIndex,
                onSelectedIndexChange = { wheelIndex = it },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // Logs the weight currently on the wheel, not the latest stored entry.
            Button(
                onClick = { logWeight(scope, weightDao, settingsRepository, selectedKg) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ControlHeight),
            ) { Text(stringResource(R.string.weight_log_button)) }

            Spacer(Modifier.height(20.dp))

            // The whole header row is clickable, so a tap anywhere on it flips historyExpanded.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { historyExpanded = !historyExpanded },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.weight_history),
                    style = MaterialTheme.typography.titleMedium,
                )
                Icon(
                    imageVector = if (historyExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(8.dp))
        }

        if (historyExpanded) {
            // Rows are composed only while expanded and keyed by entry id, so deleting one keeps
            // the identity of the rest; they follow the order of entries, and delete runs
            // softDelete in the screen's scope.
            items(entries, key = { it.id }) { entry ->
                WeightRow(
                    entry = entry,
                    onDelete = { scope.launch { weightDao.softDelete(entry.id) } },
                )
            }
        }
    }
}

/**
 * Inserts the entry first, then reads the current profile once through first() and saves a copy
 * carrying the new weight; with no stored profile only the entry is written. The timestamp is the
 * wall clock at the time the coroutine runs.
 */
private fun logWeight(
    coroutineScope: CoroutineScope,
    weightDao: WeightDao,
    settingsRepository: SettingsRepository,
    kg: Float,
) {
    coroutineScope.launch {
        weightDao.insert(
            WeightEntry(
                epochMs = System.currentTimeMillis(),
                weightKg = kg,
            ),
        )
        val existing = settingsRepository.profile.first()
        if (existing != null) {
            settingsRepository.saveProfile(existing.copy(weightKg = kg))
        }
    }
}

/**
 * Shows the value above its smaller label, both centred, as one column of the stats row.
 */
@Composable
private fun WeightStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = value, style = MaterialTheme.typography.titleSmall)
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows the weight, then the date and time of the entry in the system zone, with a delete button
 * at the end.
 */
@Composable
private fun WeightRow(
    entry: WeightEntry,
    onDelete: () -> Unit,
) {
    // withZone is required because an Instant has no zone and formatting the day and month fields
    // would fail without one; ofPattern takes the default locale, so month names are localised.
    val dateFmt = remember {
        DateTimeFormatter.ofPattern("d MMM").withZone(ZoneId.systemDefault())
    }
    val timeFmt = remember {
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    }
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
                text = stringResource(R.string.weight_kg_value, formatKg(entry.weightKg)),
            )
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = dateFmt.format(Instant.ofEpochMilli(entry.epochMs)),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = timeFmt.format(Instant.ofEpochMilli(entry.epochMs)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onDelete) {
                Icon(imageVector = Icons.Outlined.Delete, contentDescription = null)
            }
        }
    }
}

/**
 * Number of days the chart covers; it is a Long to match what lastValuePerDay takes.
 */
private const val CHART_DAYS = 7L

/**
 * Height of the log button.
 */
private val ControlHeight = 56.dp

// Picker covers 30.0-250.0 kg in 0.1 kg steps.
private const val MIN_WEIGHT_TENTHS = 300
private const val MAX_WEIGHT_TENTHS = 2500
