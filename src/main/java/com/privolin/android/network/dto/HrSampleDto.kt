/*
 * Serializable record pairing a string ts with an integer bpm; neither field has a default, so
 * both are required when decoding.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HrSampleDto(val ts: String, val bpm: Int)
