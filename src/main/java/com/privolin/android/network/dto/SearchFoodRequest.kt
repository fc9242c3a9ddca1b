/*
 * Wraps a single query string in a kotlinx-serializable request for food search.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchFoodRequest(val query: String)
