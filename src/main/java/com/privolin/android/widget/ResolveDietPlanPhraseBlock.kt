package com.privolin.android.widget

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that resolves the recognized [text] into a diet plan on the
 * given [activity].
 */
internal class ResolveDietPlanPhraseBlock(
    private val activity: VoiceCaptureActivity,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Any exception from resolveDietPlanPhrase propagates to the coroutine that runs this body.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused; the work runs in whatever coroutine invokes this body.
        activity.resolveDietPlanPhrase(text)
    }
}
