package com.privolin.android.water

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The unique uuid index makes a REPLACE insert swap the row that shares a uuid; the epoch_ms index
 * serves day-range queries.
 */
@Entity(
    tableName = "water_entries",
    indices = [Index(value = ["uuid"], unique = true), Index("epoch_ms")],
)
data class WaterEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
    val deleted: Boolean = false,
    @ColumnInfo(name = "epoch_ms") val epochMs: Long,
    val amountMl: Int,
)
