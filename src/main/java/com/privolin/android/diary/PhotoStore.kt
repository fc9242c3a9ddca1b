package com.privolin.android.diary

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * Moves a freshly-captured meal photo into app-internal storage, so it has a path we own (the DB row
 * points at it).
 */
class PhotoStore(private val context: Context) {
    /**
     * mkdirs runs once, on first use. Its result is not checked, so a failure only shows up later,
     * when copyTo fails.
     */
    private val photosDir by lazy { File(context.filesDir, "meal_photos").apply { mkdirs() } }

    /** Copies [tempFile] to a permanent location and returns its absolute path. */
    fun persist(tempFile: File): String {
        val dest = File(photosDir, "${UUID.randomUUID()}.jpg")
        // The name is a fresh UUID, so overwrite should never replace an existing photo. A failed
        // copy throws before any path is returned.
        tempFile.copyTo(dest, overwrite = true)
        return dest.absolutePath
    }

    /** Removes a diary photo's file. Best-effort: the result of the delete is ignored. */
    fun delete(photoPath: String) {
        File(photoPath).delete()
    }
}
