package com.privolin.android.diary

import com.privolin.android.R
import java.time.LocalTime

/**
 * The four meals of the day, each with a label and an hour window used by [suggestedFor].
 * Persisted by [name] on [MealEntry].
 */
enum class MealType(val labelRes: Int, private val fromHour: Int, private val toHour: Int) {
    /**
     * The windows are half-open, so hour 11 belongs to LUNCH, not BREAKFAST.
     */
    BREAKFAST(R.string.meal_type_breakfast, fromHour = 5, toHour = 11),
    LUNCH(R.string.meal_type_lunch, fromHour = 11, toHour = 16),
    DINNER(R.string.meal_type_dinner, fromHour = 16, toHour = 21),
    /**
     * Here fromHour > toHour, so this window wraps past midnight and covers hours 21 through 4.
     */
    SNACK(R.string.meal_type_snack, fromHour = 21, toHour = 5),
    ;

    companion object {
        /**
         * Meal-word keyword → [MealType]. `detectIn` returns the [MealType] whose keyword appears EARLIEST
         * in the text, not the first list entry that matches — "завтрак" before "обедом" → BREAKFAST,
         * independent of list order. Substring match, so inflections hit too: "завтраком".
         */
        private val KEYWORDS: List<Pair<String, MealType>> = listOf(
            "завтрак" to BREAKFAST,
            "утром" to BREAKFAST,
            "breakfast" to BREAKFAST,
            "обед" to LUNCH,
            "lunch" to LUNCH,
            "ужин" to DINNER,
            "вечером" to DINNER,
            "dinner" to DINNER,
            "supper" to DINNER,
            "перекус" to SNACK,
            "полдник" to SNACK,
            "snack" to SNACK,
        )

        /**
         * The [MealType] a spoken/typed log sentence names, or null when no keyword matches.
         * Lowercases and reports the meal whose keyword appears at the smallest index — so precedence is
         * by WHERE it is said ("завтрак … обедом" → BREAKFAST), not by a fixed keyword order.
         */
        fun detectIn(text: String): MealType? {
            val lowered = text.lowercase()
            // If two keywords share the earliest index, minByOrNull keeps the first one in list
            // order.
            return KEYWORDS
                .mapNotNull { (keyword, type) -> lowered.indexOf(keyword).takeIf { it >= 0 }?.let { it to type } }
                .minByOrNull { it.first }
                ?.second
        }

        /**
         * Suggested meal for a time-of-day (24h windows, exhaustive over the 24 hours); pass
         * `LocalTime.now()` to resolve "now".
         */
        fun suggestedFor(time: LocalTime): MealType {
            val hour = time.hour
            // Hours 21 to 4 fall only in SNACK's wrap-around window, and the other windows split 5
            // to 20 with no gaps. The SNACK fallback is reached only if the windows stop covering
            // all 24 hours.
            return entries.firstOrNull { meal ->
                if (meal.fromHour <= meal.toHour) hour in meal.fromHour until meal.toHour
                else hour >= meal.fromHour || hour < meal.toHour  // wrap-around night window
            } ?: SNACK
        }
    }
}
