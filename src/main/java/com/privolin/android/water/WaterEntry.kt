package com.privolin.android.water

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A REPLACE insert swaps the row that shares the id; sync reuses the local id of a known uuid.
 */
@Entity(
    tableName = "water_entries",
)
data class WaterEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    val epochMs: Long,
    val amountMl: Int,
)
