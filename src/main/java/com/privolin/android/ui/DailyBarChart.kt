package com.privolin.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// "750 ml", or the bare number when the series has no unit.
internal fun withUnit(value: Int, unit: String): String = if (unit.isEmpty()) "$value" else "$value $unit"

/**
 * One bar per day, oldest first, scaled to the larger of the highest day and the goal, with the
 * goal as a dashed line. Above the bars an optional selected day's value with a bar against the
 * goal; below them the daily average and the count of days with a value.
 */
@Composable
fun DailyBarChart(
    dailyTotals: List<Pair<LocalDate, Int>>,
    color: Color,
    unit: String,
    modifier: Modifier = Modifier,
    goalValue: Int? = null,
    selectedValue: Int? = null,
    selectedLabel: String? = null,
    goalLabel: String? = null,
    goalLegendLabel: String? = null,
    valueBarColor: Color = color,
) {
    // A zero or negative goal counts as no goal: no dashed line, no progress bar, and no division
    // by zero.
    val goal = goalValue?.takeIf { it > 0 }
    // Scale top, e.g. days of 1800 and 2400 with a goal of 2000 give 2400; all zeros and no goal
    // give 1, so dividing by it is always safe.
    val top = maxOf(dailyTotals.maxOfOrNull { it.second } ?: 0, goal ?: 0).coerceAtLeast(1)
    // Uses the default locale for the month name, e.g. "5 Mar".
    val dayFormatter = DateTimeFormatter.ofPattern("d MMM")
    Column(modifier = modifier.fillMaxWidth()) {
        if (selectedValue != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(selectedLabel.orEmpty(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(withUnit(selectedValue, unit), style = MaterialTheme.typography.titleLarge, color = valueBarColor)
            }
            if (goal != null) {
                Spacer(modifier = Modifier.height(6.dp))
                // Example: 1500 against a goal of 2000 fills three quarters of the bar.
                LinearProgressIndicator(
                    progress = { selectedValue.toFloat() / goal },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = valueBarColor,
                    trackColor = Color.White.copy(alpha = 0.1f),
                    strokeCap = StrokeCap.Round,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(120.dp)) {
            // An empty list divides by 1, so the canvas still draws the goal line, just with no
            // bars.
            val slot = size.width / dailyTotals.size.coerceAtLeast(1)
            // Each bar takes 60% of its slot and is centred in it; e.g. a width of 350 over 7 days
            // gives slots of 50, bars of 30 and gaps of 10 on each side.
            val barWidth = slot * 0.6f
            dailyTotals.forEachIndexed { i, (_, value) ->
                val barHeight = size.height * value / top
                drawRoundRect(
                    color = color,
                    topLeft = Offset(i * slot + (slot - barWidth) / 2, size.height - barHeight),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(barWidth / 4),
                )
            }
            if (goal != null) {
                // The goal line sits goal/top of the height above the bottom; e.g. goal 2000, top
                // 2500 on a 120 px canvas puts it at y 24.
                val y = size.height * (1f - goal.toFloat() / top)
                drawLine(
                    color = Color.White.copy(alpha = 0.5f),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                )
            }
        }
        // Date labels only when there are days; they mark the first and last day of the range.
        if (dailyTotals.isNotEmpty()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(dailyTotals.first().first.format(dayFormatter), style = MaterialTheme.typography.labelSmall)
                Text(dailyTotals.last().first.format(dayFormatter), style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The row shows only when goalLabel is set; a missing legend label leaves the left side
        // blank.
        if (goalLabel != null) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(goalLegendLabel.orEmpty(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(goalLabel, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Days without a value are left out of the average.
        val logged = dailyTotals.filter { it.second > 0 }
        // Integer division truncates, e.g. 1501 and 1500 average to 1500.
        val average = if (logged.isEmpty()) 0 else logged.sumOf { it.second } / logged.size
        Text(stringResource(R.string.chart_daily_average, withUnit(average, unit)), style = MaterialTheme.typography.labelMedium)
        Text(
            stringResource(R.string.chart_days_logged, logged.size, dailyTotals.size),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
