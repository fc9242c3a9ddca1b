/*
 * Edit action handed to DataStore.edit that overwrites the watermark key with a fixed value.
 */
package com.privolin.android.sync

import androidx.datastore.preferences.core.MutablePreferences

/** Stores [value] as the sync watermark. */
internal class WatermarkEdit(
  private val value: Long,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[DiarySyncRepository.Keys.WATERMARK] = value
  }
}
