/*
 * Serializable request body for a food product: name and kcal, protein, fat and carbs per 100 g
 * are required; sugar, shop and image URL default to null.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddFoodProductRequest(
    val name: String,
    val kcal_100g: Double,
    val protein_100g: Double,
    val fat_100g: Double,
    val carbs_100g: Double,
    val sugar_100g: Double? = null,
    val shop: String? = null,
    val image_url: String? = null,
)
