package com.privolin.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privolin.android.ui.theme.glassSurface

// Glass card around a chart, with an optional title above it.
@Composable
fun ChartCard(
    title: String?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxWidth().glassSurface()) {
        // A fixed 16dp inner padding keeps the content off the glass edge.
        Column(modifier = Modifier.padding(16.dp)) {
            // With a null title the content starts at the top padding, without the 10dp gap.
            if (title != null) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(10.dp))
            }
            content()
        }
    }
}
