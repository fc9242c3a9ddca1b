/*
 * Persists the outcome of the latest sync in a preferences DataStore and exposes it as two flows.
 * recordSyncResult writes the time and the status together in one edit, so neither flow sees one
 * value updated without the other.
 */
package com.privolin.android.sync

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The last health sync's time and status, in their own small DataStore.
private val Context.dataStore by preferencesDataStore(name = "sync_status")

class SyncStatusRepository(private val context: Context) {

    private object Keys {
        val LAST_SYNC_EPOCH_MS = longPreferencesKey("last_sync_epoch_ms")
        val LAST_SYNC_STATUS = stringPreferencesKey("last_sync_status")
    }

    // The time is stored as epoch milliseconds, and this flow emits null until a result has been
    // recorded.
    val lastSyncTime: Flow<Instant?> = context.dataStore.data.map { p ->
        p[Keys.LAST_SYNC_EPOCH_MS]?.let { Instant.ofEpochMilli(it) }
    }

    val lastSyncStatus: Flow<String?> = context.dataStore.data.map { p ->
        p[Keys.LAST_SYNC_STATUS]
    }

    suspend fun recordSyncResult(success: Boolean, detail: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.LAST_SYNC_EPOCH_MS] = System.currentTimeMillis()
            // The detail is prefixed with the outcome, so a success with detail "3 days" is stored
            // as "OK: 3 days".
            prefs[Keys.LAST_SYNC_STATUS] = if (success) "OK: $detail" else "FAILED: $detail"
        }
    }
}
