package com.privolin.android.health

import com.privolin.android.network.dto.HrSampleDto

class WorkoutHeartRateSampleOrder : Comparator<HrSampleDto> {
    /**
     * Same ascending-timestamp order as the heart-rate comparator.
     */
    override fun compare(a: HrSampleDto, b: HrSampleDto): Int = compareValues(a.ts, b.ts)
}
