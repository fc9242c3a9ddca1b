/*
 * Wraps the food names to look up under a single names field.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FoodLookupRequest(val names: List<String>)
