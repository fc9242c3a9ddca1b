/*
 * Serializable record of three required strings with no defaults, so decoding needs all three
 * fields present.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VoiceEntryRequest(
    val text: String,
    val lang: String,
    val now_iso: String
)
