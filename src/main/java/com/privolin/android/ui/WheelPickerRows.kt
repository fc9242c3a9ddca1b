package com.privolin.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Content type of a wheel row: every row is alike, so none is given.
class WheelRowContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * This returns null for every index, so all rows share one content type and the lazy list may
     * reuse any row for any other.
     */
    override fun invoke(index: Int): Any? = null
}

// A wheel row: its value centred in the row, the centred row highlighted.
fun wheelRowContent(
    values: List<String>,
    rowHeight: Dp,
    centeredIndex: State<Int>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val centred = index == centeredIndex.value
    Box(modifier = Modifier.fillMaxWidth().height(rowHeight), contentAlignment = Alignment.Center) {
        // index has to be a valid position in values. The row count must not exceed values.size.
        Text(
            text = values[index],
            style = if (centred) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge,
            color = if (centred) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
