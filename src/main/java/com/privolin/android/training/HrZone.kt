package com.privolin.android.training

/** Heart-rate zone bounds in bpm. */
data class HrZone(val lowBpm: Int, val highBpm: Int)
