/*
 * Room row for one weight reading; the defaults give each new object a random uuid, the current
 * time as updatedAt, and deleted set to false.
 */
package com.privolin.android.weight

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "weight_entries")
data class WeightEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    val epochMs: Long,
    val weightKg: Float,
)
