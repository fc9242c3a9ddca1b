package com.privolin.android.ui

/**
 * Tabs of the workouts screen, listed in display order.
 */
private enum class WorkoutsTab { TODAY, RECENT, STATS }
