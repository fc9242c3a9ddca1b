/*
 * Runs an update check whenever the manual request count changes and, when a check returns an
 * UpdateInfo, shows a dialog offering that update. Three remembered values decide what is drawn:
 * the found update, the current UpdateState step and a dismissed flag. Install calls startUpdate,
 * which sets Downloading, downloads in a coroutine, then tries to install. If install returns
 * false, the step becomes NeedsPermission holding the apk, and the button switches to Allow. Allow
 * opens the settings intent through permissionLauncher, whose result retries the install.
 */
package com.privolin.android.update

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.privolin.android.R
import com.privolin.android.ui.theme.RingColorCalories
import kotlinx.coroutines.launch

/**
 * Drives the update check and, when an update is available, shows a
 * "rocket launch" dialog offering it. Renders nothing otherwise.
 */
@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means there is nothing to offer, and the composable returns before building the dialog.
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    // Starts at Offered and goes back to Offered after a successful install call, so the same
    // dialog can start another download.
    var state by remember { mutableStateOf<UpdateState>(UpdateState.Offered) }
    // Set by Later or by tapping outside the dialog, and cleared only when a later check finds an
    // update.
    var dismissed by remember { mutableStateOf(false) }

    // Back from the "install unknown apps" settings screen: try installing the
    // downloaded apk again; if it still isn't allowed, stay on the Allow step.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Results from any other step are ignored. The activity's result code is never read; the
        // install is simply tried again.
        val pending = (state as? UpdateState.NeedsPermission) ?: return@rememberLauncherForActivityResult
        // If the install still fails, the same apk is kept in a fresh NeedsPermission, so Allow
        // can be pressed repeatedly without downloading again.
        state = if (UpdateManager.install(context, pending.apk)) UpdateState.Offered
        else UpdateState.NeedsPermission(pending.apk)
    }

    // Defined inside the composable so it can write the remembered state and use the composition's
    // scope.
    fun startUpdate(info: UpdateInfo) {
        // Set before the coroutine starts, so the buttons and outside-dismiss are disabled from
        // the very next recomposition.
        state = UpdateState.Downloading
        // rememberCoroutineScope is cancelled when the prompt leaves composition, which stops an
        // unfinished download along with it.
        scope.launch {
            val apk = UpdateManager.download(context, info)
            state = when {
                // Failed leaves Install enabled, and its onClick else-branch calls startUpdate
                // again, so tapping retries the full download.
                apk == null -> UpdateState.Failed
                // A true result returns to Offered; the dialog stays up until dismissed or until a
                // later check finds nothing.
                UpdateManager.install(context, apk) -> UpdateState.Offered
                // Downloaded but the installer needs the unknown-apps toggle —
                // hold the apk so it can be installed once allowed.
                else -> UpdateState.NeedsPermission(apk)
            }
        }
    }

    // Re-run the check whenever the manual request count changes; a non-zero
    // count means the user asked, so say so when nothing was found.
    val manualRequestCount by UpdateCheckTrigger.requestCount.collectAsState()
    // Keyed on the count, so the first composition runs one check, and each increment cancels any
    // check still running and starts a new one.
    LaunchedEffect(manualRequestCount) {
        val manual = manualRequestCount > 0
        // Each check overwrites the previous result. A null here hides a dialog that was already
        // showing, because of the early return below.
        update = UpdateManager.checkForUpdate(context)
        // A count of 0 counts as an automatic check, so a miss on it stays silent.
        if (manual && update == null) {
            Toast.makeText(context, context.getString(R.string.update_none_found), Toast.LENGTH_SHORT).show()
        }
        // Each check re-earns the chance to surface (a fresh check isn't "dismissed").
        if (update != null) dismissed = false
    }

    // Captured as a non-null local so the dialog body can read version_name and notes without null
    // checks.
    val info = update ?: return
    if (dismissed) return

    // Back presses and outside taps are ignored while Downloading, which keeps the download from
    // being left without a visible dialog.
    Dialog(onDismissRequest = {
        if (state != UpdateState.Downloading) dismissed = true
    }) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(RingColorCalories.copy(alpha = 0.16f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.RocketLaunch,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = RingColorCalories,
                        )
                    }
                    Spacer(Modifier.size(14.dp))
                    Column {
                        Text(
                            stringResource(R.string.update_dialog_title),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            stringResource(R.string.update_dialog_version, info.version_name),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // Release notes, one line = one bullet. Scrolls once the list gets
                // long rather than growing the dialog.
                val notes = info.notes.lines().map { it.trim() }.filter { it.isNotEmpty() }
                // When every note line is blank, the spacer and list are skipped entirely, so no
                // empty gap appears. For example, "Fixes\n\n  Faster sync " becomes the two
                // bullets "Fixes" and "Faster sync".
                if (notes.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Column(
                        modifier = Modifier
                            .heightIn(max = 260.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        notes.forEach { note ->
                            Row(
                                modifier = Modifier.padding(bottom = 8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The 7dp top padding lowers the 5dp dot so it lines up with the
                                // first text line when a note wraps.
                                Box(
                                    modifier = Modifier
                                        .padding(top = 7.dp)
                                        .size(5.dp)
                                        .background(RingColorCalories, CircleShape),
                                )
                                Spacer(Modifier.size(10.dp))
                                Text(
                                    note,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }

                // The bar has no progress value, so it shows indeterminate motion; it only appears
                // and disappears as the step enters or leaves Downloading.
                AnimatedVisibility(visible = state == UpdateState.Downloading) {
                    Column {
                        Spacer(Modifier.height(20.dp))
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                            color = RingColorCalories,
                            trackColor = RingColorCalories.copy(alpha = 0.18f),
                        )
                    }
                }
                // Shown for as long as the apk is held waiting for the unknown-apps permission,
                // together with the Allow label below.
                if (state is UpdateState.NeedsPermission) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.update_needs_permission),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Uses the error colour. It disappears as soon as Install is tapped again, because
                // state changes to Downloading.
                if (state == UpdateState.Failed) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.update_failed),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                Spacer(Modifier.height(22.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only hides this dialog. The update value is kept, and dismissed resets only
                    // when a later check finds an update.
                    TextButton(
                        onClick = { dismissed = true },
                        enabled = state != UpdateState.Downloading,
                    ) { Text(stringResource(R.string.update_later)) }
                    Spacer(Modifier.size(8.dp))
                    // The state is read into a local first because a delegated var cannot be
                    // smart-cast, and the NeedsPermission branch needs the narrowed type.
                    Button(
                        onClick = {
                            val pending = state
                            if (pending is UpdateState.NeedsPermission) {
                                // The result comes back through permissionLauncher's callback
                                // above, which retries the install with the held apk.
                                permissionLauncher.launch(UpdateManager.installPermissionIntent(context))
                            } else {
                                // Reached from both Offered and Failed, and in each case it starts
                                // a fresh download.
                                startUpdate(info)
                            }
                        },
                        enabled = state != UpdateState.Downloading,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = RingColorCalories),
                    ) {
                        // The label follows the same NeedsPermission test as onClick, so Allow
                        // always opens settings and Install always downloads.
                        Text(stringResource(
                            if (state is UpdateState.NeedsPermission) R.string.update_allow
                            else R.string.update_install
                        ))
                    }
                }
            }
        }
    }
}
