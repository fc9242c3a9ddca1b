package com.privolin.android.ui

import com.privolin.android.network.dto.AnalyzeResponse

/**
 * Phase of the analysis flow: upload running, no food recognised, result to
 * review, or an error with its message.
 */
sealed interface FrozenPhase {
    data object Uploading : FrozenPhase
    data object NotFood : FrozenPhase
    /**
     * Only Review carries the analysis result; Uploading and NotFood carry no data, so each is a
     * single object.
     */
    data class Review(val result: AnalyzeResponse) : FrozenPhase
    data class Error(val message: String) : FrozenPhase
}
