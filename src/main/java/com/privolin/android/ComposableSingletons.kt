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
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * Entry composable: applies the app theme before anything else so every child reads the same
   * color scheme.
   */
  internal val `lambda$349039282`: @Composable () -> Unit = {
    PrivoLinTheme(content = `lambda$1594763118`)
  }

  internal val `lambda$1594763118`: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
      content = `lambda$_115052493`
    )
  }

  /**
   * The app content and the update prompt share one full-screen surface, so the prompt draws over
   * the app.
   */
  internal val `lambda$_115052493`: @Composable () -> Unit = {
    PrivoLinApp()
    UpdatePrompt()
  }
}
