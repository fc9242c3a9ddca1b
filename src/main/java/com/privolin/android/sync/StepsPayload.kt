/*
 * Serializable record of one date's step count, with an optional source that defaults to null.
 */
package com.privolin.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class StepsPayload(
    val dateIso: String,
    val steps: Long,
    val source: String? = null,
)
