/*
 * Serializable holder for an account's email, tier and optional subscription.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

/**
 * Defaulting subscription to null lets input without that key still decode.
 */
@Serializable
data class MeResponse(
    val email: String,
    val tier: String,
    val subscription: SubscriptionDto? = null,
)
