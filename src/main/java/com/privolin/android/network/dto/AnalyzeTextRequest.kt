/*
 * Serializable request body for text analysis, where use_catalogue stays true unless the caller
 * sets it.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeTextRequest(
    val description: String,
    val lang: String,
    val use_catalogue: Boolean = true,
)
