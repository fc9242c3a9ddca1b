package com.privolin.android.health

import com.privolin.android.network.dto.HrSampleDto

class WorkoutHeartRateSampleOrder<T> : Comparator<T> {
    /**
     * Same ascending-timestamp order as the heart-rate comparator; items must be HrSampleDto.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as HrSampleDto).ts, (b as HrSampleDto).ts)
}
