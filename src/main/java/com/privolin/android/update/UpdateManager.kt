package com.privolin.android.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import com.privolin.android.network.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import java.security.MessageDigest

/**
 * In-app update: asks the backend for the newest release, downloads its apk into the cache,
 * checks it against the published sha256 and hands it to the system package installer.
 */
object UpdateManager {

    /**
     * The same action string builds both the status intent and the receiver's filter, so the two
     * must stay equal.
     */
    private const val ACTION_INSTALL_STATUS = "com.privolin.android.update.INSTALL_STATUS"

    /**
     * The backend's update manifest when it names a newer version than the installed one, else
     * null. A failed check is also null, so callers never see a network error. The installed
     * versionCode is the package's own, as the system reports it.
     */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = runCatching {
        // The long form of the version code is used so it compares directly with the manifest's
        // version_code.
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
        // An update is offered only for a strictly higher version. An equal version is not
        // offered.
        NetworkModule.api.updateManifest().takeIf { it.version_code > installed }
    }.getOrNull()

    /**
     * Fetches the apk into the app's cache; returns the file only when its sha256 matches
     * [UpdateInfo.sha256], otherwise (or on any failure) deletes it and returns null.
     */
    suspend fun download(context: Context, info: UpdateInfo): File? = withContext(Dispatchers.IO) {
        // The version code in the file name keeps releases apart. A repeated download of the same
        // version overwrites its file.
        val apk = File(context.cacheDir, "update-${info.version_code}.apk")
        runCatching {
            URL(info.url).openStream().use { input -> apk.outputStream().use { input.copyTo(it) } }
            // The whole apk is read into memory to hash it.
            val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
            // Each byte becomes two lowercase hex digits. The published hash is trimmed and
            // compared ignoring case. A mismatch gives null, and the file is deleted below.
            apk.takeIf { digest.joinToString("") { "%02x".format(it) }.equals(info.sha256.trim(), ignoreCase = true) }
        }.getOrNull() ?: run { apk.delete(); null }
    }

    /**
     * False while the app may not request package installs (the user has to allow it first, see
     * [installPermissionIntent]); otherwise writes the apk into an installer session, commits it
     * and returns true. The system's confirmation screen is opened when the session asks for it.
     */
    fun install(context: Context, apk: File): Boolean {
        if (!context.packageManager.canRequestPackageInstalls()) return false
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(out)
            }
            // The receiver is registered before commit so the status broadcast cannot arrive
            // unheard. The application context lets it outlive the caller.
            listenForStatus(context.applicationContext)
            // The session id as request code gives each session its own PendingIntent. It is
            // mutable because the installer adds the status extras. setPackage keeps delivery
            // within this app.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
        return true
    }

    @Volatile private var listening = false

    /** Registers [InstallStatusReceiver] once, for this app's own status broadcasts only. */
    private fun listenForStatus(context: Context) {
        // Once set, the receiver stays registered on the application context and serves every
        // later session.
        if (listening) return
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        // From API 33 a runtime receiver must state its export. Not exported, it takes only this
        // app's broadcasts.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(InstallStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(InstallStatusReceiver, filter)
        listening = true
    }

    /** The system "install unknown apps" setting for this app. */
    fun installPermissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /**
     * Session status: when the installer needs the user to confirm, its confirmation screen is
     * started; every other status ends the session's part here.
     */
    private object InstallStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status reads as 0, which is STATUS_SUCCESS, so it is ignored like any
            // other non-pending status.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // NEW_TASK is needed because this starts an activity from a receiver's context.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
