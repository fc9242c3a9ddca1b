/*
 * Nests the main screen's composables: the app theme wraps a full-screen surface in the theme
 * background, which hosts the app UI and then the update prompt.
 */
package com.privolin.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.privolin.android.ui.PrivoLinApp
import com.privolin.android.ui.theme.PrivoLinTheme
import com.privolin.android.update.UpdatePrompt

/**
 * Root content of the main screen: the themed surface holding the app and the update prompt.
 */
internal object MainActivityContent {
  /**
   * Sibling vals are read only when a lambda runs during composition, so their declaration order
   * here doesn't matter.
   */
  internal val themedContent: @Composable () -> Unit = {
    PrivoLinTheme(content = surfaceContent)
  }

  internal val surfaceContent: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
      content = appContent
    )
  }

  internal val appContent: @Composable () -> Unit = {
    PrivoLinApp()
    UpdatePrompt()
  }
}
