/*
 * Serializable holder of three required Double values whose snake_case property names serve
 * unchanged as serialized keys.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MacrosDto(
    val protein_g: Double,
    val fat_g: Double,
    val carbs_g: Double,
)
