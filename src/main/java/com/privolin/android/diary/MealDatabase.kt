/*
 * Single Room database holding the meal, water, weight, diet-plan and step tables at schema
 * version 6, built once and cached by getInstance. Upgrades run as a chain of migrations from
 * version 2 upward. Each step adds columns or tables without rewriting existing data, apart from
 * the v3 backfill of sync fields.
 */
package com.privolin.android.diary

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.privolin.android.health.StepDao
import com.privolin.android.health.StepEntry
import com.privolin.android.water.WaterDao
import com.privolin.android.water.WaterEntry
import com.privolin.android.weight.WeightDao
import com.privolin.android.weight.WeightEntry

@Database(
    entities = [MealEntry::class, WaterEntry::class, WeightEntry::class, DietPlanEntry::class, StepEntry::class],
    version = 6,
    exportSchema = true
)
abstract class MealDatabase : RoomDatabase() {
    abstract fun mealDao(): MealDao
    abstract fun waterDao(): WaterDao
    abstract fun weightDao(): WeightDao
    abstract fun dietPlanDao(): DietPlanDao
    abstract fun stepDao(): StepDao

    companion object {
        @Volatile
        private var instance: MealDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built. The
         * second check inside synchronized stops two threads that both saw null from building two
         * databases.
         */
        fun getInstance(context: Context): MealDatabase = instance ?: synchronized(this) {
            // The application context keeps the cached singleton from holding on to a caller's
            // activity or service.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                MealDatabase::class.java,
                "meal_diary.db"
            )
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .build()
                .also { instance = it }
        }

        /**
         * Room validates the migrated schema against the entity classes on open, so these column
         * names, types and nullability have to match the step entity exactly.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS step_entries (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "uuid TEXT NOT NULL, updatedAt INTEGER NOT NULL, " +
                        "deleted INTEGER NOT NULL, dateIso TEXT NOT NULL, " +
                        "steps INTEGER NOT NULL, source TEXT)"
                )
                // The unique index allows at most one step row per dateIso value.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_step_entries_dateIso " +
                        "ON step_entries (dateIso)"
                )
            }
        }

        // v5 adds the per-slot diet-plan table; pure addition, no existing
        // rows touched.
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS diet_plan_entries (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "uuid TEXT NOT NULL, updatedAt INTEGER NOT NULL, " +
                        "deleted INTEGER NOT NULL, mealType TEXT NOT NULL, " +
                        "itemsJson TEXT NOT NULL)"
                )
            }
        }

        // v4 adds the nullable source and imageUrl columns to meal entries.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // New columns are nullable with no default, so existing meal rows read back with
                // source and imageUrl as null.
                db.execSQL("ALTER TABLE meal_entries ADD COLUMN source TEXT")
                db.execSQL("ALTER TABLE meal_entries ADD COLUMN imageUrl TEXT")
            }
        }

        // v2 -> v3: sync columns across all three tables. Existing rows get a
        // random hex uuid and updatedAt = epochMs; deleted defaults to 0.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                for (table in listOf("meal_entries", "water_entries", "weight_entries")) {
                    // SQLite requires a non-null default when adding a NOT NULL column, hence the
                    // empty-string placeholder that the UPDATE below then replaces.
                    db.execSQL("ALTER TABLE $table ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                    db.execSQL("ALTER TABLE $table ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE $table ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
                    // randomblob(16), hex-encoded and lowercased, gives a 32-character uuid per
                    // row; filtering on uuid = '' touches only the rows that got the placeholder.
                    db.execSQL(
                        "UPDATE $table SET uuid = lower(hex(randomblob(16))), updatedAt = epochMs WHERE uuid = ''"
                    )
                }
            }
        }
    }
}
