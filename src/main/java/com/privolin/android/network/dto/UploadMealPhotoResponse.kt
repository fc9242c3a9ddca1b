/*
 * Serializable response body holding one image_url string, required during decoding.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadMealPhotoResponse(
    val image_url: String,
)
