/*
 * Turns the selected date into the date actually shown and a relative or formatted label, then
 * draws one row with arrows around the label and a calendar button. It holds no date state. Each
 * arrow passes the shown date moved by one day to onSelect, so the label only moves once the
 * caller passes the new date back in.
 */
package com.privolin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// One-day selector: previous/next day arrows around the day label, plus a calendar button.
// LocalDate.MIN as the selected date stands for today.
@Composable
fun DateStrip(
    selectedDate: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onOpenCalendar: () -> Unit,
) {
    // The formatter is created once and kept across recompositions.
    val monthFormatter = remember { DateTimeFormatter.ofPattern("d MMMM") }
    // Read from the clock on each recomposition, so after midnight both the label and the
    // next-arrow limit move on by themselves.
    val today = LocalDate.now()
    // Both arrows step from this date, never from MIN. With today on 10 March, MIN shows 10 March
    // and the left arrow selects 9 March.
    val shown = if (selectedDate == LocalDate.MIN) today else selectedDate
    val label = when (shown) {
        // A date one day before today gets the yesterday string. Any other date, including a
        // future one passed in, falls to the "d MMMM" format, for example 3 March.
        today -> stringResource(R.string.date_today)
        today.minusDays(1) -> stringResource(R.string.date_yesterday)
        else -> shown.format(monthFormatter)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { onSelect(shown.minusDays(1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.date_previous_day))
        }
        // weight(1f) gives the label the width the three buttons leave, and maxLines keeps the row
        // one line tall.
        Text(
            label,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 4.dp),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // No "next" past today — the window can't move into the future.
        IconButton(
            onClick = { onSelect(shown.plusDays(1)) },
            enabled = shown < today,
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.date_next_day))  // disabled when at today
        }
        IconButton(onClick = onOpenCalendar) {
            Icon(Icons.Filled.CalendarToday, contentDescription = null)  // opens the calendar
        }
    }
}
