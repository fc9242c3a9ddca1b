package com.privolin.android.health

import com.privolin.android.network.dto.HrSampleDto

class HeartRateSampleOrder<T> : Comparator<T> {
    /**
     * Orders samples by ascending timestamp; throws ClassCastException on non-HrSampleDto items.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as HrSampleDto).ts, (b as HrSampleDto).ts)
}
