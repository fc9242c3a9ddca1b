/*
 * Serializable request body pairing a since value with outgoing sync entries.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    val since: Long,
    val entries: List<SyncEntryDto>,
)
