/*
 * A serializable payload with a single integer water amount.
 */
package com.privolin.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class WaterPayload(val amountMl: Int)
