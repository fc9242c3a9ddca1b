/*
 * Shows the diet plan card and the dialog that applies a plan to a day. For each meal type it
 * lists that slot's planned items, each with a delete button that reports the item's position
 * through onRemove. Each slot that has items gets an apply button, which stores its meal type in
 * applyType. While applyType is set, a dialog offers today, yesterday, the day before, or a
 * weekday. The chosen date goes to onApply together with the type, and the dialog then closes.
 */
package com.privolin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import com.privolin.android.diary.DietPlanEntry
import com.privolin.android.diary.MealType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt

/**
 * The pairs run Monday first, and this order is the left-to-right order of the weekday buttons in
 * the apply dialog.
 */
private val WEEKDAYS = listOf(
    DayOfWeek.MONDAY to R.string.meals_diet_plan_mon,
    DayOfWeek.TUESDAY to R.string.meals_diet_plan_tue,
    DayOfWeek.WEDNESDAY to R.string.meals_diet_plan_wed,
    DayOfWeek.THURSDAY to R.string.meals_diet_plan_thu,
    DayOfWeek.FRIDAY to R.string.meals_diet_plan_fri,
    DayOfWeek.SATURDAY to R.string.meals_diet_plan_sat,
    DayOfWeek.SUNDAY to R.string.meals_diet_plan_sun,
)

/** One slot per meal type with its planned items; a slot's items apply to a chosen day. */
@Composable
internal fun DietPlanSection(
    plans: Map<MealType, DietPlanEntry>,
    onRemove: (MealType, Int) -> Unit,
    onApply: (MealType, LocalDate) -> Unit,
) {
    // When null, no dialog is shown; otherwise it holds the meal type the dialog will apply. It is
    // shared between the card's apply buttons and the dialog below.
    var applyType by remember { mutableStateOf<MealType?>(null) }
    GlassCard {
        Text(stringResource(R.string.meals_diet_plan_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.meals_diet_plan_subtitle),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Every meal type gets a heading even when plans has no entry for it. A missing entry
        // gives an empty list, so the slot shows the not-set line and no apply button.
        MealType.entries.forEach { type ->
            val items = plans[type]?.items.orEmpty()
            Spacer(modifier = Modifier.height(6.dp))
            Text(stringResource(type.labelRes), style = MaterialTheme.typography.titleSmall)
            if (items.isEmpty()) {
                Text(stringResource(R.string.meals_diet_plan_not_set), style = MaterialTheme.typography.bodySmall)
            }
            // The index given to onRemove is the item's position in this slot's list, so the
            // caller must remove by position in that same list.
            items.forEachIndexed { index, item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.meals_diet_plan_item_grams_kcal, item.food, item.grams.roundToInt(), item.kcal.roundToInt()),
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { onRemove(type, index) }) {
                        Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.meals_delete_desc))
                    }
                }
            }
            // Apply is only offered when the slot has something to apply.
            if (items.isNotEmpty()) {
                OutlinedButton(onClick = { applyType = type }) { Text(stringResource(R.string.meals_diet_plan_apply_button)) }
            }
        }
    }

    // The dialog is composed only while a type is pending. today is read on each composition, so
    // every offered date is relative to the current day.
    applyType?.let { type ->
        val today = LocalDate.now()
        // Clearing applyType after reporting closes the dialog; without it, the dialog would stay
        // open after a day was chosen.
        fun apply(date: LocalDate) {
            onApply(type, date)
            applyType = null
        }
        // Dismissing the dialog clears the pending type without applying anything.
        GlassDialog(onDismissRequest = { applyType = null }) {
            Text(stringResource(R.string.meals_diet_plan_apply_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.meals_diet_plan_apply_desc, stringResource(type.labelRes)), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { apply(today) }) { Text(stringResource(R.string.meals_diet_plan_day_today)) }
            TextButton(onClick = { apply(today.minusDays(1)) }) { Text(stringResource(R.string.meals_diet_plan_day_yesterday)) }
            TextButton(onClick = { apply(today.minusDays(2)) }) { Text(stringResource(R.string.meals_diet_plan_day_before_yesterday)) }
            Text(stringResource(R.string.meals_diet_plan_pick_weekday), style = MaterialTheme.typography.labelMedium)
            // A weekday is its latest day on or before today, as a spoken weekday is (RelativeDate).
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // previousOrSame gives today for today's own weekday and otherwise goes back up to
                // six days. If today is Wednesday, Wed gives today, Mon gives two days ago and Fri
                // gives five days ago.
                WEEKDAYS.forEach { (day, label) ->
                    TextButton(
                        onClick = { apply(today.with(TemporalAdjusters.previousOrSame(day))) },
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(label), maxLines = 1) }
                }
            }
            // Cancel does the same as dismissing: nothing is applied.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { applyType = null }) { Text(stringResource(R.string.meals_cancel)) }
            }
        }
    }
}
