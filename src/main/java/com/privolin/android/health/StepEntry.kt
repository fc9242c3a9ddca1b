/*
 * Room entity for step_entries: one day's steps, with a generated id, a default uuid and
 * timestamp, and a soft-delete flag.
 */
package com.privolin.android.health

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** One calendar day's step count. */
@Entity(tableName = "step_entries")
data class StepEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    val dateIso: String,
    val steps: Long,
    val source: String? = null,
) {
    companion object {
        /**
         * The uuid depends only on the date, e.g. "steps-" + dateIso.
         */
        fun uuidFor(dateIso: String) = "steps-$dateIso"
    }
}
