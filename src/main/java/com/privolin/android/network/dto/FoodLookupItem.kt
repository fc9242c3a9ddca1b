/*
 * One lookup result: only name is required, and the other fields default to null when missing.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FoodLookupItem(
    val name: String,
    val source: String? = null,
    val image_url: String? = null,
    val matched_name: String? = null,
)
