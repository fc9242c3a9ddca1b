/*
 * Supplies two reusable composable lambdas for an update dialog. One shows an indeterminate
 * progress bar with a downloading label, and the other gives the text for the later button. Their
 * receiver types, AnimatedVisibilityScope and RowScope, mean they can only be invoked inside an
 * AnimatedVisibility content block and inside a RowScope slot such as a button's content.
 */
package com.privolin.android.update

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import com.privolin.android.ui.theme.RingColorCalories

/**
 * Holds no state of its own, so each lambda is created once and reads only string resources and
 * theme values when it composes.
 */
object UpdateDialogContent {

    /**
     * Indeterminate progress bar with a "downloading" label, shown while an update is fetched.
     */
    internal val downloadingContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column {
            // This top spacing keeps the bar apart from any content above the animated region.
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = RingColorCalories
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.update_downloading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * Label of the "later" button.
     */
    internal val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_later))
    }
}
