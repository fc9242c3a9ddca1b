/*
 * Persists the signed-in session in the "auth" DataStore: save writes token, email and tier in one
 * edit, updateTier changes only the tier, and signOut clears every key. state and token stream
 * every change, while currentToken reads a single snapshot.
 */
package com.privolin.android.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The signed-in session (token, email and tier), persisted in a small DataStore.
internal val Context.authDataStore by preferencesDataStore(name = "auth")

class AuthRepository(private val context: Context) {

    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val EMAIL = stringPreferencesKey("email")
        val TIER = stringPreferencesKey("tier")
    }

    // A missing tier, as after signOut or before any save, reads as TIER_FREE, so state never
    // carries a null tier.
    val state: Flow<AuthState> = context.authDataStore.data.map { prefs ->
        AuthState(email = prefs[Keys.EMAIL], tier = prefs[Keys.TIER] ?: TIER_FREE)
    }

    // Null once signed out.
    val token: Flow<String?> = context.authDataStore.data.map { it[Keys.TOKEN] }

    // Suspends only for the first emitted snapshot, for callers that need the token once rather
    // than observing it.
    suspend fun currentToken(): String? = context.authDataStore.data.first()[Keys.TOKEN]

    suspend fun save(token: String, email: String, tier: String) {
        context.authDataStore.edit { prefs ->
            prefs[Keys.TOKEN] = token
            prefs[Keys.EMAIL] = email
            prefs[Keys.TIER] = tier
        }
    }

    suspend fun updateTier(tier: String) {
        context.authDataStore.edit { prefs -> prefs[Keys.TIER] = tier }
    }

    suspend fun signOut() {
        context.authDataStore.edit { it.clear() }
    }

    companion object {
        const val TIER_FREE = "free"
    }
}
