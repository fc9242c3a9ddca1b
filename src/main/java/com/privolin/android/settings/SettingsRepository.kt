/*
 * Keeps app settings and the user's body profile in the "app_settings" Preferences DataStore. Each
 * value is read as a Flow over dataStore.data and written through suspend functions that call
 * dataStore.edit. The top-level functions turn a profile and a weight into energy, macro and water
 * targets. dailyTarget feeds them the latest weight logged in Room, while waterTargetMl uses only
 * the profile's weight. Each profile write also stores an update time.
 */
package com.privolin.android.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.privolin.android.diary.MealDatabase
import com.privolin.android.weight.WeightDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.math.roundToInt

/**
 * Converts a weight change into a total energy change: a 5 kg loss counts as -38,500 kcal.
 */
private const val KCAL_PER_KG_BODY_FAT = 7700.0

/**
 * The delegate yields one DataStore per process for this name, and the constructor reaches it
 * through the application context.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by
preferencesDataStore(name = "app_settings")

/** Mifflin-St Jeor basal metabolic rate in kcal/day. */
fun bmrFor(profile: UserProfile, currentWeightKg: Float): Double =
    10f * currentWeightKg + profile.heightCm * 6.25 - profile.age * 5 +
        (if (profile.sex == Sex.MALE) 5 else -161)

fun dailyTargetFor(profile: UserProfile, currentWeightKg: Float): DailyTarget {
    val tdee = bmrFor(profile, currentWeightKg) * profile.activityLevel.multiplier
    // A dated weight target overrides the goal's fixed adjustment, clamped to a safe daily deficit/surplus.
    val adjustment: Double =
        if (profile.targetWeightKg != null && profile.targetWeeks != null && profile.targetWeeks > 0) {
            // Example: going from 80 kg to 75 kg over 10 weeks gives -5 kg, so -38,500 kcal and
            // -550 kcal/day. Over 4 weeks it would be -1,375, clamped to -1,000. The weeks > 0
            // check keeps the division away from zero.
            val deltaKg = profile.targetWeightKg - currentWeightKg
            val totalKcalDelta = deltaKg * KCAL_PER_KG_BODY_FAT
            (totalKcalDelta / (profile.targetWeeks * 7)).coerceIn(-1000.0, 500.0)
        } else {
            // Also taken when a target weight is set but its weeks are null or 0.
            profile.goal.kcalAdjustment.toDouble()
        }
    // Applied after the adjustment, so a deficit never takes the target below 1,500 kcal for male
    // profiles or 1,200 otherwise. For example, a 2,000 kcal TDEE with -1,000 gives 1,000, which
    // is raised to 1,200 for a female profile.
    val safeFloor = if (profile.sex == Sex.MALE) 1500.0 else 1200.0
    val target = (tdee + adjustment).coerceAtLeast(safeFloor)
    // Fat is fixed first as a share of the target; protein is set per kg of weight, capped at what
    // remains, and carbs take the rest, never below zero.
    val fatKcal = profile.goal.fatRatio * target
    val fatG = fatKcal / 9.0
    // Example: if fatRatio were 0.3 with a 1,200 kcal target, fat takes 360 kcal and protein at
    // most 840. The zero floor matters only when fat alone exceeds the target.
    val proteinKcal = (currentWeightKg * profile.goal.proteinPerKg * 4.0)
        .coerceAtMost((target - fatKcal).coerceAtLeast(0.0))
    val proteinG = proteinKcal / 4.0
    val carbsKcal = (target - proteinKcal - fatKcal).coerceAtLeast(0.0)
    val carbsG = carbsKcal / 4.0
    // 14 g of fiber per 1,000 kcal of target, so 2,000 kcal gives 28 g.
    val fiberG = target / 1000.0 * 14.0
    return DailyTarget(
        tdee.roundToInt(),
        target.roundToInt(),
        proteinG.roundToInt(),
        fatG.roundToInt(),
        carbsG.roundToInt(),
        fiberG.roundToInt(),
    )
}

/** 30 ml per kg of body weight, rounded to 50 ml, at least 500 ml. */
fun waterTargetMlFor(weightKg: Float): Int =
    ((30f * weightKg / 50f).roundToInt() * 50).coerceAtLeast(500)

/**
 * Wrapper around Jetpack DataStore (Preferences flavor) for app-wide settings.
 */
class SettingsRepository private constructor(
    private val dataStore: DataStore<Preferences>,
    private val context: Context,
) {

    // Using applicationContext for both means the repository never holds the passed-in Activity.
    constructor(context: Context) : this(context.applicationContext.settingsDataStore, context.applicationContext)

    /** Weight history kept in the Room database. */
    private val weightDao: WeightDao by lazy {
        // First read while dailyTarget is built below, so the database instance is obtained when
        // the repository is created.
        MealDatabase.getInstance(context).weightDao()
    }

    val stepsSource: Flow<String?> = SettingsRepositoryStepsSourceFlow(dataStore.data)

    // Nothing in this repository removes this key, so once a language is stored the fallback no
    // longer applies.
    val language: Flow<String> = dataStore.data.map { prefs ->
        prefs[Keys.LANGUAGE] ?: "en" // default to English
    }

    // The goal flows emit null while their key is absent, and they re-emit on every DataStore
    // change.
    val calorieGoalKcal: Flow<Int?> =
        dataStore.data.map { prefs ->
            prefs[Keys.CALORIE_GOAL]
        }

    val weeklyActiveDaysGoal: Flow<Int?> =
        dataStore.data.map { prefs ->
            prefs[Keys.WEEKLY_ACTIVE_DAYS_GOAL]
        }

    val proteinGoalG: Flow<Int?> =
        dataStore.data.map { prefs ->
            prefs[Keys.PROTEIN_GOAL_G]
        }

    val fiberGoalG: Flow<Int?> =
        dataStore.data.map { prefs ->
            prefs[Keys.FIBER_GOAL_G]
        }

    // Emits null until sex, weight, height, age and activity level are all stored and parseable.
    val profile: Flow<UserProfile?> =
        SettingsRepositoryProfileFlow(dataStore.data, this)

    /**
     * The daily target derived from the profile and the latest logged weight,
     * falling back to the profile's weight when none is logged.
     */
    val dailyTarget: Flow<DailyTarget?> =
        combine(profile, weightDao.observeLatest()) { p, latest ->
            p?.let {
                // combine waits for the first value of both flows, then recomputes whenever either
                // changes. A profile at 80 kg with 78 kg logged uses 78.
                dailyTargetFor(
                    it,
                    latest?.weightKg ?: it.weightKg,
                )
            }
        }

    // Uses the profile's stored weight only, so a newer logged weight changes dailyTarget but not
    // this.
    val waterTargetMl: Flow<Int?> =
        SettingsRepositoryWaterTargetFlow(profile)

    val lastProfileUpdatedAtMillis: Flow<Long?> =
        dataStore.data.map { prefs ->
            prefs[Keys.PROFILE_UPDATED_AT]
        }

    // Null removes the key, so calorieGoalKcal emits null again; the protein, fiber and steps
    // setters work the same way.
    suspend fun setCalorieGoal(kcal: Int?) {
        dataStore.edit { prefs ->
            if (kcal == null) prefs.remove(Keys.CALORIE_GOAL) else prefs[Keys.CALORIE_GOAL] = kcal
        }
    }

    suspend fun setWeeklyActiveDaysGoal(days: Int?) {
        // Clamped inside the edit: 0 is stored as 1 and 9 as 7, while null removes the key.
        dataStore.edit { prefs ->
            val clamped = days?.coerceIn(1, 7)
            if (clamped == null) {
                prefs.remove(Keys.WEEKLY_ACTIVE_DAYS_GOAL)
            } else {
                prefs[Keys.WEEKLY_ACTIVE_DAYS_GOAL] = clamped
            }
        }
    }

    suspend fun setProteinGoal(grams: Int?) {
        dataStore.edit { prefs ->
            if (grams == null) prefs.remove(Keys.PROTEIN_GOAL_G) else prefs[Keys.PROTEIN_GOAL_G] = grams
        }
    }

    suspend fun setFiberGoal(grams: Int?) {
        dataStore.edit { prefs ->
            if (grams == null) prefs.remove(Keys.FIBER_GOAL_G) else prefs[Keys.FIBER_GOAL_G] = grams
        }
    }

    suspend fun setStepsSource(packageName: String?) {
        dataStore.edit { prefs ->
            if (packageName == null) prefs.remove(Keys.STEPS_SOURCE) else prefs[Keys.STEPS_SOURCE] = packageName
        }
    }

    suspend fun setLanguage(language: String) {
        dataStore.edit { prefs ->
            prefs[Keys.LANGUAGE] = language
        }
    }

    /** Time the profile was last written; 0 when never set. */
    suspend fun profileUpdatedAt(): Long =
        dataStore.data.first()[Keys.PROFILE_UPDATED_AT] ?: 0L

    /** Saves the profile edited on this device, stamped with the current time. */
    suspend fun saveProfile(profile: UserProfile) = writeProfile(profile, System.currentTimeMillis())

    /** Applies a profile received from the backend, stamped with the given update time. */
    suspend fun applyRemoteProfile(profile: UserProfile, updatedAt: Long) =
        writeProfile(profile, updatedAt)

    // One edit transaction writes every profile key and the timestamp, so profile never emits a
    // mix of old and new fields.
    suspend fun writeProfile(profile: UserProfile, updatedAtUtcMillis: Long) {
        dataStore.edit(writeProfileBlock(updatedAtUtcMillis, profile))
    }

    // Leaves the goals, language and steps source in place. Afterwards profile emits null and
    // profileUpdatedAt returns 0.
    suspend fun clearProfile() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.SEX)
            prefs.remove(Keys.WEIGHT_KG)
            prefs.remove(Keys.HEIGHT_CM)
            prefs.remove(Keys.AGE)
            prefs.remove(Keys.ACTIVITY_LEVEL)
            prefs.remove(Keys.GOAL)
            prefs.remove(Keys.TARGET_WEIGHT_KG)
            prefs.remove(Keys.TARGET_WEEKS)
            prefs.remove(Keys.PROFILE_UPDATED_AT)
        }
    }

    internal object Keys {
        val CALORIE_GOAL = intPreferencesKey("calorie_goal_kcal")
        val WEEKLY_ACTIVE_DAYS_GOAL = intPreferencesKey("weekly_active_days_goal")
        val PROTEIN_GOAL_G = intPreferencesKey("protein_goal_g")
        val FIBER_GOAL_G = intPreferencesKey("fiber_goal_g")
        val SEX = stringPreferencesKey("user_sex")
        val WEIGHT_KG = floatPreferencesKey("user_weight_kg")
        val HEIGHT_CM = floatPreferencesKey("user_height_cm")
        val AGE = intPreferencesKey("user_age_years")
        val ACTIVITY_LEVEL = stringPreferencesKey("user_activity_level")
        val GOAL = stringPreferencesKey("user_goal")
        val TARGET_WEIGHT_KG = floatPreferencesKey("user_target_weight_kg")
        val TARGET_WEEKS = intPreferencesKey("user_target_weeks")
        val PROFILE_UPDATED_AT = longPreferencesKey("profile_updated_at_utc_millis")
        val LANGUAGE = stringPreferencesKey("language")
        val STEPS_SOURCE = stringPreferencesKey("steps_source")
    }

    companion object {
        internal fun forDataStore(dataStore: DataStore<Preferences>, context: Context): SettingsRepository =
            SettingsRepository(dataStore, context.applicationContext)
    }
}
