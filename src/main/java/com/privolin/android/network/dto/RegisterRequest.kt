/*
 * Pairs an email and a password in one kotlinx-serializable registration request body.
 */
package com.privolin.android.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(val email: String, val password: String)
