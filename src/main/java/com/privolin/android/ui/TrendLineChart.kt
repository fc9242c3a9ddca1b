/*
 * Draws a compact line chart of daily values on a Compose canvas, with the highest value above it,
 * the lowest below, then the latest value and the target as text. Values are joined with their day
 * positions so missing days keep their horizontal place. The vertical scale covers the present
 * values and the target together, so the dashed target line always falls inside the canvas.
 */
package com.privolin.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import kotlin.math.roundToInt

/**
 * Line through the days that have a value (days without one are skipped, the line joins across
 * them), scaled between the lowest and highest of the values and the target, with the target as a
 * dashed line; the highest and lowest values label the axis, the latest value and target follow.
 */
@Composable
fun TrendLineChart(
    days: List<DayValue>,
    lineColor: Color,
    yLabelSuffix: String,
    modifier: Modifier = Modifier,
    target: Float? = null,
    valueFormatter: (Float) -> String = { it.roundToInt().toString() },
) {
    // Keeps each value with its day index: values on days 0, 2 and 3 of four plot at 0, two thirds
    // and full width.
    val points = days.withIndex().mapNotNull { (i, day) -> day.value?.let { i to it } }
    // The target joins the scale, so a target below every value becomes the low label.
    val scale = points.map { it.second } + listOfNotNull(target)
    val low = scale.minOrNull() ?: 0f
    val high = scale.maxOrNull() ?: 0f
    // Flat data would divide by zero, so span falls back to 1: with every value 70, all points sit
    // on the bottom edge.
    val span = (high - low).takeIf { it > 0f } ?: 1f
    val label = { v: Float -> "${valueFormatter(v)} $yLabelSuffix" }
    Column(modifier = modifier.fillMaxWidth()) {
        if (scale.isNotEmpty()) {
            Text(label(high), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
            // A single day sits at mid-width; otherwise the first day is the left edge and the
            // last the right.
            fun x(i: Int) = if (days.size > 1) size.width * i / (days.size - 1) else size.width / 2
            // Higher values go up: low maps to the canvas bottom and high to the top.
            fun y(v: Float) = size.height * (1f - (v - low) / span)
            if (target != null) {
                drawLine(
                    color = Color.White.copy(alpha = 0.5f),
                    start = Offset(0f, y(target)),
                    end = Offset(size.width, y(target)),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                )
            }
            val path = Path()
            // The path starts at the first point and joins the rest in order, bridging skipped
            // days.
            points.forEachIndexed { n, (i, v) -> if (n == 0) path.moveTo(x(i), y(v)) else path.lineTo(x(i), y(v)) }
            drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // Dots mark the real values so bridged gaps stay visible.
            points.forEach { (i, v) -> drawCircle(lineColor, radius = 3.dp.toPx(), center = Offset(x(i), y(v))) }
        }
        if (scale.isNotEmpty()) {
            Text(label(low), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        points.lastOrNull()?.let { Text(stringResource(R.string.chart_latest, label(it.second)), style = MaterialTheme.typography.labelMedium) }
        target?.let { Text(stringResource(R.string.chart_target_line, label(it)), style = MaterialTheme.typography.labelSmall) }
    }
}
