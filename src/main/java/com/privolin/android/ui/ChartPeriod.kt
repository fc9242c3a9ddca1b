package com.privolin.android.ui

import com.privolin.android.R

// Period selection for the dashboard charts, as a number of days back.
enum class ChartPeriod(val days: Long, val labelRes: Int) {
    WEEK(7, R.string.dashboard_period_week),
    MONTH(30, R.string.dashboard_period_month),
    /**
     * ALL is capped at 180 days rather than the whole history.
     */
    ALL(180, R.string.dashboard_period_all),
}
