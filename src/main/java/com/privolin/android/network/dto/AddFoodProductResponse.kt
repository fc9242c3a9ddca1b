/*
 * Serializable response whose only field is a Long id.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddFoodProductResponse(
    val id: Long,
)
