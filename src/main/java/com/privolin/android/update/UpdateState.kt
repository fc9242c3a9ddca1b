package com.privolin.android.update

import java.io.File

/**
 * Steps of the update dialog: offered, downloading, failed, or downloaded and waiting for the
 * "install unknown apps" permission with the verified [NeedsPermission.apk] kept for the retry.
 */
sealed interface UpdateState {
    data object Offered : UpdateState
    data object Downloading : UpdateState
    data object Failed : UpdateState
    /**
     * Keeps the already verified file, so granting the permission retries the install without
     * downloading it again.
     */
    data class NeedsPermission(val apk: File) : UpdateState
}
