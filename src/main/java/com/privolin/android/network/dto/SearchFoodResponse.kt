/*
 * Holds search results as a list of MealItemDto, decoded through the kotlinx-generated serializer.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchFoodResponse(val results: List<MealItemDto>)
