package com.privolin.android.sync

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per process for the "diary_sync" file; the delegate keeps a single instance per
 * name.
 */
private val Context.syncDataStore by preferencesDataStore(name = "diary_sync")

/**
 * Kind tags used to tell synced record types apart.
 */
private const val KIND_MEAL = "meal"
private const val KIND_PROFILE = "profile"
private const val KIND_DIET_PLAN = "diet_plan"
private const val KIND_WATER = "water"
private const val KIND_WEIGHT = "weight"
private const val KIND_STEPS = "steps"
private const val PROFILE_UUID = "profile"
