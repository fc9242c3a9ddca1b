package com.privolin.android.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A navigation destination: its [route], [icon] and label string resource.
 */
internal data class NavDestination(
    val route: String,
    val icon: ImageVector,
    @StringRes val labelRes: Int,
)
