/*
 * Shows a list of strings as a vertical wheel in which the centre row is the selection, reports
 * changes to the caller and follows changes made outside. Vertical padding lets the first visible
 * item sit in the centre slot, so firstVisibleItemIndex is used as the selected index throughout.
 * One effect watches that index while scrolling and triggers a haptic tick and the callback. A
 * second effect jumps the list when the caller passes a different index.
 */
package com.privolin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.privolin.android.ui.theme.glassSurface
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Snap-to-centre vertical wheel. Haptic tick when the centred row
 * changes, fades at the top/bottom edges, glass centre row highlight.
 */
@Composable
fun WheelPicker(
    values: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    visibleCount: Int = 5,
) {
    val rowHeight = 44.dp
    // Starting the state at selectedIndex shows the chosen row centred on first composition
    // without a scroll.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    val haptics = LocalHapticFeedback.current
    val snap = rememberSnapFlingBehavior(listState)
    // Index of the row at the centre of the viewport.
    val centeredIndexState: State<Int> = remember { derivedStateOf { listState.firstVisibleItemIndex } }

    // The effect outlives recompositions, so it reads the latest callback and list.
    val currentOnSelectedIndexChange by rememberUpdatedState(onSelectedIndexChange)
    val currentValues by rememberUpdatedState(values)
    LaunchedEffect(listState) {
        // This emits during drags and flings too, so the tick and the callback fire for each row
        // that passes the centre, not only where scrolling stops.
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { index ->
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                // Clamping keeps the reported index within the latest list's indices.
                currentOnSelectedIndexChange(index.coerceIn(currentValues.indices))
            }
    }

    // External changes scroll the wheel to the new index.
    LaunchedEffect(selectedIndex) {
        // When the new index came from the wheel itself, the caller echoes it back equal to the
        // first visible index, so nothing scrolls and an ongoing fling is not interrupted.
        if (selectedIndex != listState.firstVisibleItemIndex) {
            // scrollToItem jumps without animation, and an index beyond the list is clamped first.
            listState.scrollToItem(selectedIndex.coerceIn(values.indices))
        }
    }

    val windowHeight = rowHeight * visibleCount
    // The children draw in order: the highlight at the bottom, the list above it and the fade on
    // top. The fade is solid background at the edges and clear between 22% and 78%, which is about
    // 48 dp at each end of a 220 dp window.
    Box(
        modifier = modifier.height(windowHeight),
        contentAlignment = Alignment.Center,
    ) {
        // Glass highlight for the centred row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .glassSurface(shape = RoundedCornerShape(14.dp)),
        )

        // With the defaults, 44 dp × 5 gives a 220 dp window and (220 − 44) / 2 = 88 dp of padding
        // per side, which puts item 0 exactly over the highlight.
        LazyColumn(
            state = listState,
            flingBehavior = snap,
            contentPadding = PaddingValues(vertical = (windowHeight - rowHeight) / 2),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The centred index is passed as a State object and not read here, so WheelPicker
            // itself does not recompose when the centred row changes.
            items(
                count = values.size,
                contentType = WheelRowContentType(values),
                itemContent = wheelRowContent(
                    values,
                    rowHeight,
                    centeredIndexState,
                ),
            )
        }

        // Top/bottom fade so off-centre rows read as receding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(windowHeight)
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to MaterialTheme.colorScheme.background,
                            0.22f to Color.Transparent,
                            0.78f to Color.Transparent,
                            1f to MaterialTheme.colorScheme.background,
                        )
                    )
                ),
        )
    }
}
