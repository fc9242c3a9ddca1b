package com.privolin.android.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Pause/dispose result of the dashboard's resume effect; there is nothing to undo.
class OnPauseOrDispose(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Called on pause and on disposal alike, so any cleanup added here must suit both.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
