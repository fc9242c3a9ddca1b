package com.privolin.android.ui

import java.io.File

// State of the capture screen: idle, or frozen on a taken photo in a given phase.
sealed interface CaptureState {
    data object Idle : CaptureState
    /**
     * photoFile is nullable, so a Frozen state may hold no photo.
     */
    data class Frozen(val photoFile: File?, val phase: FrozenPhase) : CaptureState
}
