package com.privolin.android.ui

import java.time.LocalDate

// One day's point in a chart series; value is null when the day has no value.
data class DayValue(val date: LocalDate, val value: Float?)
