/*
 * Holds whether the water reminder is on and how many minutes apart it fires.
 */
package com.privolin.android.water

data class WaterReminderSettings(
    val enabled: Boolean,
    val intervalMinutes: Int,
)
