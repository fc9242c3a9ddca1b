/*
 * Kotlinx-serializable payload holding the list of FoodLookupItem results of a food lookup.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FoodLookupResponse(val results: List<FoodLookupItem>)
