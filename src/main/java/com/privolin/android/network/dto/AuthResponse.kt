/*
 * Decodes an authentication reply in which token, email and tier are all required strings.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val email: String, val tier: String)
