/*
 * Sorts heart-rate samples oldest first by their ts values; samples with equal timestamps compare
 * as equal.
 */
package com.privolin.android.health

import com.privolin.android.network.dto.HrSampleDto

class HeartRateSampleOrder : Comparator<HrSampleDto> {
    /**
     * Orders samples by ascending timestamp.
     */
    override fun compare(a: HrSampleDto, b: HrSampleDto): Int = compareValues(a.ts, b.ts)
}
