package com.privolin.android.diary

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.privolin.android.health.StepDao
import com.privolin.android.health.StepDao_Impl
import com.privolin.android.water.WaterDao
import com.privolin.android.water.WaterDao_Impl
import com.privolin.android.weight.WeightDao
import com.privolin.android.weight.WeightDao_Impl
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class MealDatabase_Impl : MealDatabase() {
  private val _mealDao: Lazy<MealDao> = lazy {
    MealDao_Impl(this)
  }

  private val _waterDao: Lazy<WaterDao> = lazy {
    WaterDao_Impl(this)
  }

  private val _weightDao: Lazy<WeightDao> = lazy {
    WeightDao_Impl(this)
  }

  private val _dietPlanDao: Lazy<DietPlanDao> = lazy {
    DietPlanDao_Impl(this)
  }

  private val _stepDao: Lazy<StepDao> = lazy {
    StepDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "68ffb4df0e9e812143300c034b77c6ab", "3e4d9b4a46778996f1132ddcaaa3a831") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meal_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `epochMs` INTEGER NOT NULL, `food` TEXT NOT NULL, `grams` REAL NOT NULL, `kcal` REAL NOT NULL, `proteinG` REAL NOT NULL, `fatG` REAL NOT NULL, `carbsG` REAL NOT NULL, `fiberG` REAL NOT NULL, `sugarG` REAL NOT NULL, `netCarbsG` REAL NOT NULL, `photoPath` TEXT NOT NULL, `mealType` TEXT NOT NULL, `source` TEXT, `imageUrl` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `water_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `epochMs` INTEGER NOT NULL, `amountMl` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weight_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `epochMs` INTEGER NOT NULL, `weightKg` REAL NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diet_plan_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `mealType` TEXT NOT NULL, `itemsJson` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `step_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dateIso` TEXT NOT NULL, `steps` INTEGER NOT NULL, `source` TEXT)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_step_entries_dateIso` ON `step_entries` (`dateIso`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '68ffb4df0e9e812143300c034b77c6ab')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `meal_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `water_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `weight_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `diet_plan_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `step_entries`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsMealEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMealEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("epochMs", TableInfo.Column("epochMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("food", TableInfo.Column("food", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("grams", TableInfo.Column("grams", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("kcal", TableInfo.Column("kcal", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("proteinG", TableInfo.Column("proteinG", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("fatG", TableInfo.Column("fatG", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("carbsG", TableInfo.Column("carbsG", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("fiberG", TableInfo.Column("fiberG", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("sugarG", TableInfo.Column("sugarG", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("netCarbsG", TableInfo.Column("netCarbsG", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("photoPath", TableInfo.Column("photoPath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("mealType", TableInfo.Column("mealType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("source", TableInfo.Column("source", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMealEntries.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMealEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMealEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMealEntries: TableInfo = TableInfo("meal_entries", _columnsMealEntries,
            _foreignKeysMealEntries, _indicesMealEntries)
        val _existingMealEntries: TableInfo = read(connection, "meal_entries")
        if (!_infoMealEntries.equals(_existingMealEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |meal_entries(com.privolin.android.diary.MealEntry).
              | Expected:
              |""".trimMargin() + _infoMealEntries + """

              | Found:
              |""".trimMargin() + _existingMealEntries)
        }
        val _columnsWaterEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWaterEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEntries.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEntries.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEntries.put("epochMs", TableInfo.Column("epochMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEntries.put("amountMl", TableInfo.Column("amountMl", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaterEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaterEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWaterEntries: TableInfo = TableInfo("water_entries", _columnsWaterEntries,
            _foreignKeysWaterEntries, _indicesWaterEntries)
        val _existingWaterEntries: TableInfo = read(connection, "water_entries")
        if (!_infoWaterEntries.equals(_existingWaterEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |water_entries(com.privolin.android.water.WaterEntry).
              | Expected:
              |""".trimMargin() + _infoWaterEntries + """

              | Found:
              |""".trimMargin() + _existingWaterEntries)
        }
        val _columnsWeightEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWeightEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("epochMs", TableInfo.Column("epochMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("weightKg", TableInfo.Column("weightKg", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWeightEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWeightEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWeightEntries: TableInfo = TableInfo("weight_entries", _columnsWeightEntries,
            _foreignKeysWeightEntries, _indicesWeightEntries)
        val _existingWeightEntries: TableInfo = read(connection, "weight_entries")
        if (!_infoWeightEntries.equals(_existingWeightEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |weight_entries(com.privolin.android.weight.WeightEntry).
              | Expected:
              |""".trimMargin() + _infoWeightEntries + """

              | Found:
              |""".trimMargin() + _existingWeightEntries)
        }
        val _columnsDietPlanEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDietPlanEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDietPlanEntries.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDietPlanEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDietPlanEntries.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDietPlanEntries.put("mealType", TableInfo.Column("mealType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDietPlanEntries.put("itemsJson", TableInfo.Column("itemsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDietPlanEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDietPlanEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDietPlanEntries: TableInfo = TableInfo("diet_plan_entries",
            _columnsDietPlanEntries, _foreignKeysDietPlanEntries, _indicesDietPlanEntries)
        val _existingDietPlanEntries: TableInfo = read(connection, "diet_plan_entries")
        if (!_infoDietPlanEntries.equals(_existingDietPlanEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |diet_plan_entries(com.privolin.android.diary.DietPlanEntry).
              | Expected:
              |""".trimMargin() + _infoDietPlanEntries + """

              | Found:
              |""".trimMargin() + _existingDietPlanEntries)
        }
        val _columnsStepEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStepEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStepEntries.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStepEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStepEntries.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStepEntries.put("dateIso", TableInfo.Column("dateIso", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStepEntries.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStepEntries.put("source", TableInfo.Column("source", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStepEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStepEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStepEntries.add(TableInfo.Index("index_step_entries_dateIso", true,
            listOf("dateIso"), listOf("ASC")))
        val _infoStepEntries: TableInfo = TableInfo("step_entries", _columnsStepEntries,
            _foreignKeysStepEntries, _indicesStepEntries)
        val _existingStepEntries: TableInfo = read(connection, "step_entries")
        if (!_infoStepEntries.equals(_existingStepEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |step_entries(com.privolin.android.health.StepEntry).
              | Expected:
              |""".trimMargin() + _infoStepEntries + """

              | Found:
              |""".trimMargin() + _existingStepEntries)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "meal_entries", "water_entries",
        "weight_entries", "diet_plan_entries", "step_entries")
  }

  public override fun clearAllTables() {
    super.performClear(false, "meal_entries", "water_entries", "weight_entries",
        "diet_plan_entries", "step_entries")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MealDao::class, MealDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WaterDao::class, WaterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WeightDao::class, WeightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DietPlanDao::class, DietPlanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StepDao::class, StepDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun mealDao(): MealDao = _mealDao.value

  public override fun waterDao(): WaterDao = _waterDao.value

  public override fun weightDao(): WeightDao = _weightDao.value

  public override fun dietPlanDao(): DietPlanDao = _dietPlanDao.value

  public override fun stepDao(): StepDao = _stepDao.value
}
