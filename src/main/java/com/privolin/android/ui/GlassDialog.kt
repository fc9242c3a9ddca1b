/*
 * Wraps caller-supplied column content in a rounded, almost opaque card with a faint white border
 * and 20dp inner padding, shown inside a platform Dialog. Dismissal is left to the caller through
 * onDismissRequest.
 */
package com.privolin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.privolin.android.ui.theme.CoachBackground
import com.privolin.android.ui.theme.GlassCardShape

/**
 * Coach glass card shown in a platform `Dialog`.
 */
@Composable
fun GlassDialog(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With default dialog properties, a back press or a tap outside calls onDismissRequest, but
    // the dialog only closes once the caller stops emitting GlassDialog.
    Dialog(onDismissRequest = onDismissRequest) {
        // Clipping comes before background and border so both follow GlassCardShape, and padding
        // comes last so the content sits inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GlassCardShape)
                .background(CoachBackground.copy(alpha = 0.96f), GlassCardShape)
                .border(1.dp, Color.White.copy(alpha = 0.14f), GlassCardShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
