/*
 * Statistics periods, each carrying its length in days: WEEK is 7 and MONTH is 30.
 */
package com.privolin.android.ui

internal enum class StatsPeriod(val days: Long) {
    WEEK(7), MONTH(30)
}
