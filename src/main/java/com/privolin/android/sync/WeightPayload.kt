package com.privolin.android.sync

import kotlinx.serialization.Serializable

/**
 * Renaming weightKg changes the serialized key; private limits use to this file.
 */
@Serializable
internal data class WeightPayload(val weightKg: Float)
