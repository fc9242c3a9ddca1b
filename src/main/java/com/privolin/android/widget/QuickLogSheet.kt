/*
 * Draws a Material 3 modal bottom sheet whose body is picked by a `when` over the `phase`
 * argument. It holds no state of its own, so the caller moves the flow on by passing a new
 * `Phase`, which recomposes the sheet. Every way of leaving goes through a caller callback: swipe,
 * scrim, Done and Cancel all call `onDismiss`, retry calls `onTryAgain`, and OK hands the reviewed
 * plan to `onApplyDietPlan`. Nothing in the sheet closes itself, so after OK or retry it stays up
 * until the caller changes `phase` or dismisses.
 */
package com.privolin.android.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import com.privolin.android.diary.MealType
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.ui.theme.AccentSuccess
import com.privolin.android.ui.theme.CoachBackground
import com.privolin.android.ui.theme.GlassCardShape
import com.privolin.android.ui.theme.PillShape
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Bottom sheet over the transparent [VoiceCaptureActivity], one face per [Phase]: progress while
 * the phrase is analysed, the final message, an error with a retry, or the diet-plan review.
 * Dismissing the sheet (swipe, scrim or button) ends the activity through [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun QuickLogSheet(
    phase: Phase,
    onDismiss: () -> Unit,
    onTryAgain: () -> Unit,
    onApplyDietPlan: (List<MealItemDto>, MealType, LocalDate) -> Unit,
) {
    // Passing `onDismiss` as the dismiss request routes a swipe or scrim tap to the same callback
    // as the Done and Cancel buttons. The container keeps 0.96 alpha, so it is very slightly
    // see-through.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = GlassCardShape,
        containerColor = CoachBackground.copy(alpha = 0.96f),
    ) {
        // Only the start, end and bottom are padded. The 12 dp spacing applies between every child
        // of whichever branch is shown.
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The `when` is used as a statement, so each branch emits its own children straight
            // into the Column.
            when (phase) {
                // `Loading` is matched by equality rather than `is`, so it is a single instance.
                // Here the spinner and text sit side by side instead of stacking.
                Phase.Loading -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The progress indicator is kept to 24 dp with a 2 dp stroke so it sits on one
                    // line beside the bodyLarge text.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.widget_analyzing), style = MaterialTheme.typography.bodyLarge)
                }
                is Phase.Done -> {
                    // The icon is optional: a null icon emits no node at all. Its content
                    // description is null because the message text below carries the meaning.
                    phase.icon?.let { Icon(it, contentDescription = null, tint = AccentSuccess) }
                    Text(phase.message, style = MaterialTheme.typography.bodyLarge)
                    // Done does not call a separate handler; it closes the sheet exactly as a
                    // swipe would.
                    Button(onClick = onDismiss, shape = PillShape, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.widget_done))
                    }
                }
                is Phase.Error -> {
                    Text(stringResource(R.string.widget_error_title), style = MaterialTheme.typography.titleMedium)
                    Text(phase.message, style = MaterialTheme.typography.bodyMedium)
                    // Retry calls `onTryAgain` and leaves the sheet open, so the caller is
                    // expected to move `phase` back to another face.
                    Button(onClick = onTryAgain, shape = PillShape, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.widget_speak_again))
                    }
                }
                is Phase.DietPlanReview -> {
                    // The day is written out in the app's locale, so "вчера" reads back as a date.
                    val day = phase.date.format(DateTimeFormatter.ofPattern("EEE, d MMM"))
                    // The title fills two arguments: the localized meal-type label and `day`. For
                    // example, 2024-03-08 under the "EEE, d MMM" pattern gives "Fri, 8 Mar" in an
                    // English locale.
                    Text(
                        stringResource(R.string.widget_diet_plan_review_title, stringResource(phase.mealType.labelRes), day),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Each item gets one line, with grams and kcal rounded by `roundToInt`. For
                    // example, 59.5 g becomes 60 and 230.4 kcal becomes 230. A NaN value makes
                    // `roundToInt` throw. An empty list leaves just the title and the buttons.
                    phase.items.forEach { item ->
                        Text(
                            stringResource(
                                R.string.widget_diet_plan_item_line,
                                item.food, item.grams.roundToInt(), item.kcal.roundToInt(),
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The buttons are pushed to the end of the row with 8 dp between them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        // Cancel discards the plan through `onDismiss`, the same path as swiping
                        // the sheet away.
                        TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                        // OK passes the items, meal type and date from the `phase` value this
                        // composition was drawn with, so what is applied matches what was listed.
                        Button(
                            onClick = { onApplyDietPlan(phase.items, phase.mealType, phase.date) },
                            shape = PillShape,
                        ) { Text(stringResource(R.string.ok)) }
                    }
                }
            }
        }
    }
}
