package com.privolin.android.diary

import java.util.UUID

/**
 * A single logged meal.
 *
 * The photo lives as a file under app-internal storage; the row holds only its absolute path.
 *
 * Carries sync-shaped fields: a stable [uuid] identity, an [updatedAt] change cursor, and a [deleted]
 * tombstone.
 */
data class MealEntry(
    val id: Long = 0L,
    /** Client-generated stable identity, minted once at creation. */
    val uuid: String = UUID.randomUUID().toString(),
    /** Unix millis of the last local write — the change cursor. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Tombstone: a soft delete. */
    val deleted: Boolean = false,
    val epochMs: Long,
    val food: String,
    val grams: Double,
    val kcal: Double,
    val proteinG: Double,
    val fatG: Double,
    val carbsG: Double,
    val fiberG: Double,
    val sugarG: Double,
    val netCarbsG: Double,
    val photoPath: String,
    val mealType: String = MealType.SNACK.name,

    /** The source this entry was logged from, by name, or null for meals logged without one. A non-null
     *  value other than "ai" means the food came from a catalogue source — see [isFromCatalogue]. */
    val source: String? = null,
    /** The catalogue item's image to show on a diary entry's detail screen. Null for meals without one —
     *  their photo is the local [photoPath]. */
    val imageUrl: String? = null,
) {
    /** Whether this entry was logged from a catalogue source rather than estimated by the AI. */
    val isFromCatalogue: Boolean get() = source != null && source != "ai"
}
