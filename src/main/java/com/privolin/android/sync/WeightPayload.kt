package com.privolin.android.sync

import kotlinx.serialization.Serializable

/**
 * Renaming weightKg changes the serialized key; internal limits use to this module.
 */
@Serializable
internal data class WeightPayload(val weightKg: Float)
