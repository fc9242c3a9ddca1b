/*
 * Renders a sync screen with three parts: a Health Connect permission card, a card showing the
 * last sync time and status, and a button that queues one background sync. Two local flags hold
 * the permission state. A one-time check fills them when the screen enters composition, and the
 * permission launcher's result overwrites them later. The last sync time and status come from
 * flows on a status repository and stay null until those flows emit. Pressing sync sets a shared
 * isSyncing flag, enqueues a one-time SyncWorker request with WorkManager, and hands the request
 * and the flag's state holder to a coroutine in the screen's scope.
 */
package com.privolin.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.privolin.android.R
import com.privolin.android.health.HealthConnectManager
import com.privolin.android.sync.SyncStatusRepository
import com.privolin.android.sync.SyncWorker
import com.privolin.android.ui.theme.glassSurface

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

@Composable
fun SyncScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the manager and the repository are built once for the composition, not again
    // on every recomposition.
    val healthConnectManager = remember { HealthConnectManager(context) }
    val statusRepository = remember { SyncStatusRepository(context) }
    // Null until the flow first emits, so the card briefly shows the never-synced label even if a
    // sync has already run.
    val lastSyncTime by statusRepository.lastSyncTime.collectAsState(initial = null)
    val lastSyncStatus by statusRepository.lastSyncStatus.collectAsState(initial = null)
    var hasPermissions by remember { mutableStateOf(false) }
    var missingOptional by remember { mutableStateOf(false) }
    // The grant result replaces both flags: a full grant clears missingOptional and anything less
    // sets it. When hasPermissions is false, though, the grant-button branch below is shown first
    // anyway.
    val permissionLauncher = rememberLauncherForActivityResult(healthConnectManager.requestPermissionsContract()) { granted ->
        hasPermissions = granted.containsAll(healthConnectManager.permissions)
        missingOptional = !hasPermissions
    }

    // Kept as an explicit state holder, not only a delegated var, so the same object can be passed
    // to the coroutine block launched by the sync button.
    val isSyncingState = remember { mutableStateOf(false) }
    var isSyncing by isSyncingState

    // Keyed on Unit, so the check runs once when the screen enters composition and not on
    // recompositions. Later changes arrive only through the launcher callback.
    LaunchedEffect(Unit) {
        hasPermissions = healthConnectManager.hasAllPermissions()
        missingOptional = healthConnectManager.missingPermissions().isNotEmpty()
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.sync_title), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().glassSurface()) {
            Column(Modifier.padding(16.dp)) {
                // The branches are checked in order: availability, then full permissions, then
                // missing ones. The missing-calories notice therefore appears only when
                // hasAllPermissions was true while missingPermissions was non-empty at the initial
                // check.
                if (!healthConnectManager.isAvailable()) {
                    Text(stringResource(R.string.sync_hc_unavailable))
                } else if (!hasPermissions) {
                    Button(onClick = { permissionLauncher.launch(healthConnectManager.permissions) }) {
                        Text(stringResource(R.string.sync_grant_permissions))
                    }
                } else if (missingOptional) {
                    Column {
                        Text(stringResource(R.string.sync_missing_active_calories))
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = { permissionLauncher.launch(healthConnectManager.permissions) }) {
                            Text(stringResource(R.string.sync_grant_permissions))
                        }
                    }
                } else {
                    Text(stringResource(R.string.sync_permissions_granted))
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Box(Modifier.fillMaxWidth().glassSurface()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.sync_last_sync), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                // Remembered to avoid rebuilding the formatter on each recomposition. The zone is
                // the system default read once, and the pattern gives a 24-hour clock down to
                // seconds.
                val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()) }
                val lastSyncLabel = lastSyncTime?.let { formatter.format(it) } ?: stringResource(R.string.sync_never)
                Text(lastSyncLabel)
                // The status line and its spacer are drawn only when a status has been recorded.
                lastSyncStatus?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Disabled while isSyncing is true, so repeated taps cannot enqueue another request until
        // the flag is reset.
        Button(
            enabled = !isSyncing,
            onClick = {
            isSyncing = true
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .build()
            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(request)
            scope.launch(block = ClearSyncingWhenFinished(workManager, request, isSyncingState))
        }) { Text(if (isSyncing) stringResource(R.string.sync_syncing) else stringResource(R.string.sync_now)) }
    }
}
