package com.privolin.android.diary

import kotlinx.serialization.json.Json

/**
 * Reads and writes DietPlanEntry.itemsJson; unknown keys from newer item shapes are skipped.
 */
internal val json = Json { ignoreUnknownKeys = true }
