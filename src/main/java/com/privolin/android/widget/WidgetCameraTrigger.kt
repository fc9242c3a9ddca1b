package com.privolin.android.widget

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One-shot signal from the home-screen widget's camera tap. A request counter
 * carries it: [request] bumps the counter and [consume] resets it to 0.
 */
object WidgetCameraTrigger {
    /** Each [request] call bumps this; `> 0` means a capture is pending. */
    val requestCount = MutableStateFlow(0)

    fun request() {
        // Read-then-write is not atomic, so concurrent calls may lose an increment; any count
        // above 0 still signals a pending capture.
        requestCount.value = requestCount.value + 1
    }

    /** Resets the pending request count to 0. */
    fun consume() {
        // Setting 0 clears every pending request at once, so several taps before consume yield one
        // capture.
        requestCount.value = 0
    }
}
