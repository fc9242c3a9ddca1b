/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme built from the Coach constants.
 * No system dark-mode or dynamic-colour check is made, so device settings never change the
 * colours.
 */
package com.privolin.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not passed here keep the darkColorScheme defaults.
 */
private val PrivoLinDarkColors = darkColorScheme(
    primary = CoachPrimary,
    onPrimary = CoachOnPrimary,
    primaryContainer = CoachPrimaryContainer,
    onPrimaryContainer = CoachOnPrimaryContainer,
    secondary = CoachSecondary,
    onSecondary = CoachOnSecondary,
    secondaryContainer = CoachSecondaryContainer,
    onSecondaryContainer = CoachOnSecondaryContainer,
    background = CoachBackground,
    onBackground = CoachOnBackground,
    surface = CoachSurface,
    onSurface = CoachOnSurface,
    surfaceVariant = CoachSurfaceVariant,
    error = CoachError,
    onError = CoachOnError,
    outline = CoachOutline,
)

/**
 * PrivoLin Design System: fixed dark palette, no light fallback.
 */
@Composable
fun PrivoLinTheme(content: @Composable () -> Unit) {
    // Typography and shapes are not passed, so MaterialTheme's defaults apply to them.
    MaterialTheme(
        colorScheme = PrivoLinDarkColors,
        content = content,
    )
}
