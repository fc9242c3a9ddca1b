package com.privolin.android.widget

import com.privolin.android.diary.MealType
import com.privolin.android.network.dto.MealItemDto
import java.time.LocalDate

/**
 * Callback that forwards a recognized diet plan to the given
 * [VoiceCaptureActivity]'s `applyDietPlan`.
 */
internal class ApplyDietPlanCallback(
    private val receiver: VoiceCaptureActivity,
) : (List<MealItemDto>, MealType, LocalDate) -> Unit {
    /**
     * Passes the arguments through unchanged, in the same order, to applyDietPlan.
     */
    override fun invoke(items: List<MealItemDto>, mealType: MealType, targetDay: LocalDate) {
        // No checks and no reordering: an empty items list is passed on as is for applyDietPlan to
        // handle.
        receiver.applyDietPlan(items, mealType, targetDay)
    }
}
