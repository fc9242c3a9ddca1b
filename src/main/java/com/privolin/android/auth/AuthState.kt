/*
 * Session view built by AuthRepository.state; email is null until saved or after signOut.
 */
package com.privolin.android.auth

data class AuthState(
    val email: String?,
    val tier: String,
)
