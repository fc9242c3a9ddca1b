/*
 * Binds a MealEntry to a plain INSERT into meal_entries, using the same column order and id
 * handling as the abort insert adapter.
 */
package com.privolin.android.diary

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class MealEntryUpsertInsertAdapter : EntityInsertAdapter<MealEntry>() {
    /**
     * With no conflict clause SQLite falls back to ABORT, so an existing id raises a constraint
     * error instead of replacing the row; an upsert can catch that error and issue the matching
     * update.
     */
    protected override fun createQuery(): String = "INSERT INTO `meal_entries` (`id`,`uuid`,`updatedAt`,`deleted`,`epochMs`,`food`,`grams`,`kcal`,`proteinG`,`fatG`,`carbsG`,`fiberG`,`sugarG`,`netCarbsG`,`photoPath`,`mealType`,`source`,`imageUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MealEntry) {
        // Binding 0 here lets nullif in the query hand id assignment to SQLite.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.updatedAt)
        statement.bindLong(4, if (entity.deleted) 1L else 0L)
        statement.bindLong(5, entity.epochMs)
        statement.bindText(6, entity.food)
        statement.bindDouble(7, entity.grams)
        statement.bindDouble(8, entity.kcal)
        statement.bindDouble(9, entity.proteinG)
        statement.bindDouble(10, entity.fatG)
        statement.bindDouble(11, entity.carbsG)
        statement.bindDouble(12, entity.fiberG)
        statement.bindDouble(13, entity.sugarG)
        statement.bindDouble(14, entity.netCarbsG)
        statement.bindText(15, entity.photoPath)
        statement.bindText(16, entity.mealType)
        // Nullable fields become SQL NULL rather than text, matching the nullable columns added in
        // v4.
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _tmpSource)
        }
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
            statement.bindNull(18)
        } else {
            statement.bindText(18, _tmpImageUrl)
        }
    }
}
