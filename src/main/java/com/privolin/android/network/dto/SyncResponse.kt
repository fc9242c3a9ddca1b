/*
 * Serializable sync reply; has_more falls back to false when the JSON omits it.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val entries: List<SyncEntryDto>,
    val server_time: Long,
    val has_more: Boolean = false,
)
