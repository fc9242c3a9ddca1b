/*
 * Draws a round 72dp glass button with a drink icon above a one-line label, both tinted in the
 * water ring colour. The whole button is one tap target, and the label also serves as the icon's
 * content description.
 */
package com.privolin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.ui.theme.RingColorWater

@Composable
fun GlassTapButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, followed by the fixed size and glass
    // surface. Clickable comes last, so taps register anywhere in the 72dp bounds.
    Box(
        modifier = modifier
            .size(72.dp)
            .glassSurface(shape = CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The column wraps its content, so the box centres the icon and label together as one
        // group.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(
                imageVector = Icons.Outlined.LocalDrink,
                contentDescription = label,
                tint = RingColorWater,
                modifier = Modifier.size(22.dp),
            )
            // The 22dp icon, this 2dp gap and the label must all fit inside the 72dp circle.
            Spacer(modifier = Modifier.height(2.dp))
            // With maxLines set to 1, a long label stays on one line instead of growing taller
            // than the circle.
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = RingColorWater,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
