/*
 * Binds a MealEntry to an UPDATE that rewrites every column of the meal_entries row whose id
 * equals the entity's id.
 */
package com.privolin.android.diary

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class MealEntryUpsertUpdateAdapter : EntityDeleteOrUpdateAdapter<MealEntry>() {
    /**
     * The row is matched by id, not uuid; an entity whose id matches no row changes nothing, and
     * id is rewritten to the same value.
     */
    protected override fun createQuery(): String = "UPDATE `meal_entries` SET `id` = ?,`uuid` = ?,`updatedAt` = ?,`deleted` = ?,`epochMs` = ?,`food` = ?,`grams` = ?,`kcal` = ?,`proteinG` = ?,`fatG` = ?,`carbsG` = ?,`fiberG` = ?,`sugarG` = ?,`netCarbsG` = ?,`photoPath` = ?,`mealType` = ?,`source` = ?,`imageUrl` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: MealEntry) {
        // Placeholders 1 to 18 mirror the insert adapters' column order, so one entity binds the
        // same way in both.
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
        // Index 19 is the WHERE placeholder; leaving it unbound would leave it NULL, and the
        // update would match no row.
        statement.bindLong(19, entity.id)
    }
}
