/*
 * Declares the fixed colours that Theme.kt passes, one per role, into its darkColorScheme. Each
 * value is opaque (alpha byte FF).
 */
package com.privolin.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * PrivoLin dark palette (accent orange + glass). No dynamic color:
 * the palette stays fixed.
 */

val CoachBackground = Color(0xFF121212)
val CoachSurface = Color(0xFF1C1B1F)
val CoachSurfaceVariant = Color(0xFF2A2830)

val CoachPrimary = Color(0xFFFFB74D)
val CoachOnPrimary = Color(0xFF3E2723)
val CoachPrimaryContainer = Color(0xFF5C3E15)
val CoachOnPrimaryContainer = Color(0xFFFFDDB3)

val CoachSecondary = Color(0xFF80CBC4)
val CoachOnSecondary = Color(0xFF00332E)
val CoachSecondaryContainer = Color(0xFF1F4A45)
val CoachOnSecondaryContainer = Color(0xFFB2F1E8)

val CoachError = Color(0xFFCF6679)
val CoachOnError = Color(0xFF3A0009)

/**
 * The on-background and on-surface roles share one value, so text looks the same on either layer.
 */
val CoachOnBackground = Color(0xFFE6E1E5)
val CoachOnSurface = Color(0xFFE6E1E5)
val CoachOutline = Color(0xFF938F99)
