/*
 * Serializable email and password pair whose serial names equal the property names, since no
 * @SerialName is given.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
