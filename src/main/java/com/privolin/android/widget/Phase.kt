/*
 * Closed set of widget states; a when expression over Phase must handle loading, done, error and
 * diet-plan review.
 */
package com.privolin.android.widget

import androidx.compose.ui.graphics.vector.ImageVector
import com.privolin.android.diary.MealType
import com.privolin.android.network.dto.MealItemDto
import java.time.LocalDate

/** Widget state machine. */
internal sealed class Phase {
    object Loading : Phase()
    data class Done(val message: String, val icon: ImageVector? = null) : Phase()
    data class Error(val message: String) : Phase()
    /**
     * Carries meal items waiting for review for one meal type and date.
     */
    data class DietPlanReview(
        val items: List<MealItemDto>,
        val mealType: MealType,
        val date: LocalDate,
    ) : Phase()
}
