/*
 * Binds a MealEntry to one INSERT OR ABORT statement for meal_entries, one placeholder per column
 * in declaration order.
 */
package com.privolin.android.diary

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class MealEntryInsertAdapter : EntityInsertAdapter<MealEntry>() {
    /**
     * nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; any other id is
     * inserted as given, and OR ABORT makes a duplicate id fail the statement.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `meal_entries` (`id`,`uuid`,`updatedAt`,`deleted`,`epochMs`,`food`,`grams`,`kcal`,`proteinG`,`fatG`,`carbsG`,`fiberG`,`sugarG`,`netCarbsG`,`photoPath`,`mealType`,`source`,`imageUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MealEntry) {
        // Indexes are 1-based and must follow the column list above; moving a column without
        // renumbering would store values in the wrong fields.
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
