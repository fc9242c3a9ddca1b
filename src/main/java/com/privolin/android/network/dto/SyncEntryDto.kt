/*
 * Describes one synced entry keyed by uuid; deleted is false when the serialized input leaves it
 * out.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncEntryDto(
    val uuid: String,
    val kind: String,
    val epoch_ms: Long,
    val updated_at: Long,
    val deleted: Boolean = false,
    val payload_json: String,
)
