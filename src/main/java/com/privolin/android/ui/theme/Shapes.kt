/*
 * Holds shared shapes, ring and chart colours, and colour helpers for Material components. The
 * helpers layer translucent white and primary tints over the dark scheme. The @Composable helpers
 * read MaterialTheme.colorScheme, so they only get the Coach palette inside PrivoLinTheme. Outside
 * it they pick up whatever MaterialTheme is in scope.
 */
package com.privolin.android.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Pill buttons: fully rounded shape.
 * Glass card: translucent surface + thin border.
 */
val PillShape = RoundedCornerShape(32.dp)
/**
 * This shape is also the default clip, fill and border shape for glassSurface.
 */
val GlassCardShape = RoundedCornerShape(28.dp)

// Ring colours (on-dark)
val RingColorCalories = Color(0xFFFF8A3D)
/**
 * Ring colours are fixed literals, not scheme roles, so changing the theme leaves them unchanged.
 */
val RingColorWater = Color(0xFF4FC3F7)
val RingColorHeart = Color(0xFFFF5C7A)
val RingColorSteps = Color(0xFFB388FF)
val RingColorProtein = Color(0xFFFFD54F)
val RingColorFiber = Color(0xFF6FE39A)
val RingColorFat = Color(0xFF7FC4FF)
val RingColorCarbs = Color(0xFFCE93D8)
/**
 * Same literal as RingColorSteps, so weight and steps rings look the same.
 */
val RingColorWeight = Color(0xFFB388FF)

/**
 * An alias, so the weight chart and the weight ring always share one colour.
 */
val ChartColorWeight = RingColorWeight
/**
 * Same literal as RingColorFiber but declared apart, so editing one does not change the other.
 */
val AccentSuccess = Color(0xFF6FE39A)

/** Translucent capsule for the TextFields. */
val Color.asPillContainer: Color
    get() = copy(alpha = 0.55f)

/**
 * Focused and unfocused containers use the same 55% tint, so on focus only the border changes:
 * from outline at 35% alpha to full primary.
 */
@Composable
fun pillTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.asPillContainer,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.asPillContainer,
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
)

/**
 * Segment morphology: the group's outer corners are well rounded,
 * the inner corners stay sharper (crisp separators).
 */
fun ironSegmentShape(index: Int, count: Int): Shape {
    val outer = 14.dp
    val inner = 4.dp
    // Only the first segment gets rounded start corners. Start and end follow layout direction, so
    // they swap in right-to-left layouts.
    val start = if (index == 0) outer else inner
    // With count 3: index 0 gives 14/4, index 1 gives 4/4, index 2 gives 4/14. With count 1, both
    // ends are 14. An index outside 0..count-1 gets inner corners on both sides.
    val end = if (index == count - 1) outer else inner
    return RoundedCornerShape(topStart = start, topEnd = end, bottomEnd = end, bottomStart = start)
}

/**
 * The active tints (18% container, 55% border) match ironFilterChipColors and
 * ironFilterChipBorder, so segments and chips look alike when selected.
 */
@Composable
fun ironSegmentedColors(): SegmentedButtonColors = SegmentedButtonDefaults.colors(
    activeContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
    activeContentColor = MaterialTheme.colorScheme.primary,
    activeBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
    inactiveContainerColor = Color.Transparent,
    inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    inactiveBorderColor = Color.White.copy(alpha = 0.14f),
)

/**
 * Reusable glass treatment: very translucent background + bright border.
 */
fun Modifier.glassSurface(shape: Shape = GlassCardShape): Modifier = this
    .clip(shape)
    .background(Color.White.copy(alpha = 0.05f), shape)
    .border(1.dp, Color.White.copy(alpha = 0.14f), shape)

/**
 * Glass-style filter chip on a transparent background. Keeps the primary
 * saturation for the selected state.
 */
@Composable
fun ironFilterChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = Color.Transparent,
    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
    selectedLabelColor = MaterialTheme.colorScheme.primary,
)

/**
 * Enabled is fixed to true, so only selected switches the border between 14% white and 55%
 * primary.
 */
@Composable
fun ironFilterChipBorder(selected: Boolean): BorderStroke = FilterChipDefaults.filterChipBorder(
    enabled = true,
    selected = selected,
    borderColor = Color.White.copy(alpha = 0.14f),
    selectedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
)
