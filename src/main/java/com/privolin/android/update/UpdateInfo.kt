/*
 * A serializable update record whose property names are its JSON keys; notes may be absent.
 */
package com.privolin.android.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val version_code: Int,
    val version_name: String,
    val url: String,
    val sha256: String,
    val notes: String = ""
)
