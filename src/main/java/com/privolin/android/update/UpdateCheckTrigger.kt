package com.privolin.android.update

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide trigger for on-demand update checks. [request] increments the count so
 * collectors of [requestCount] see a new value.
 */
object UpdateCheckTrigger {
    /**
     * Starts at 0, which collectors receive immediately.
     */
    val requestCount: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Increments the request count so any active collector sees a new value.
     */
    fun request() {
        // StateFlow drops a value equal to the current one, so incrementing guarantees each
        // request emits a fresh value.
        requestCount.value = requestCount.value + 1
    }
}
