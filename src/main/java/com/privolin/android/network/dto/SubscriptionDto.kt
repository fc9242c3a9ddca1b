/*
 * Serializable subscription record; expires_at defaults to null, so payloads may omit it.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionDto(
    val provider: String,
    val tier: String,
    val status: String,
    val expires_at: String? = null,
)
