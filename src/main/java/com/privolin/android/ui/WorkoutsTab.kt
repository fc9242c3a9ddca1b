/*
 * The three workout tab choices, declared in the order TODAY, RECENT, STATS.
 */
package com.privolin.android.ui

internal enum class WorkoutsTab { TODAY, RECENT, STATS }
