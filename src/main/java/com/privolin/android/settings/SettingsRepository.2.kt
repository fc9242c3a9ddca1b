package com.privolin.android.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.privolin.android.diary.MealDatabase
import com.privolin.android.weight.WeightDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Repository for user settings stored in Preferences DataStore.
 */
class SettingsRepository(private val context: Context) {

    private object Keys {
        val LANGUAGE = stringPreferencesKey("language")
        val SEX = stringPreferencesKey("sex")
        val WEIGHT_KG = floatPreferencesKey("weight_kg")
        val HEIGHT_CM = floatPreferencesKey("height_cm")
        val AGE = intPreferencesKey("age")
        val ACTIVITY_LEVEL = stringPreferencesKey("activity_level")
        val GOAL = stringPreferencesKey("goal")
        val TARGET_WEIGHT_KG = floatPreferencesKey("target_weight_kg")
        val TARGET_WEEKS = intPreferencesKey("target_weeks")
        val STEPS_SOURCE = stringPreferencesKey("steps_source")

        /** Epoch-millis timestamp of the last profile write. */
        val PROFILE_UPDATED_AT = longPreferencesKey("profile_updated_at")
    }

    /** Weight history kept in the Room database. */
    private val weightDao: WeightDao by lazy {
        // Lazy, so the database opens only when a weight flow is first built.
        MealDatabase.getInstance(context).weightDao()
    }

    /**
     * Null means no source is chosen; setStepsSource(null) removes the key to return to this
     * state.
     */
    val stepsSource: Flow<String?> = context.settingsDataStore.data.map { it[Keys.STEPS_SOURCE] }

    val language: Flow<String> = context.settingsDataStore.data.map { prefs ->
        prefs[Keys.LANGUAGE] ?: "en" // default to English
    }

    /**
     * Emits null until a first profile write has set every required key.
     */
    val profile: Flow<UserProfile?> = context.settingsDataStore.data.map { prefs ->
        // Profile exists only once all required fields are set.
        val age = prefs[Keys.AGE]
        val activity = prefs[Keys.ACTIVITY_LEVEL]
        val goal = prefs[Keys.GOAL]
        val weight = prefs[Keys.WEIGHT_KG]
        val height = prefs[Keys.HEIGHT_CM]
        // Sex and the two target fields are optional; only these five gate whether a profile
        // exists.
        if (age == null || activity == null || goal == null || weight == null || height == null) {
            null
        } else {
            // An unreadable stored sex name falls back to MALE, but activity and goal use plain
            // valueOf, so an unknown stored name throws inside the flow.
            UserProfile(
                sex = prefs[Keys.SEX]
                    ?.let { runCatching { ProfileMath.Sex.valueOf(it) }.getOrNull() }
                    ?: ProfileMath.Sex.MALE,
                age = age,
                weightKg = weight.toDouble(),
                heightCm = height.toDouble(),
                activity = ProfileMath.ActivityLevel.valueOf(activity),
                goal = ProfileMath.Goal.valueOf(goal),
                targetWeightKg = prefs[Keys.TARGET_WEIGHT_KG]?.toDouble(),
                targetWeeks = prefs[Keys.TARGET_WEEKS],
            )
        }
    }

    /**
     * The daily target derived from the profile and the latest logged weight,
     * falling back to the profile's weight when none is logged.
     */
    val dailyTarget: Flow<DailyTarget?> =
        combine(profile, weightDao.observeLatest()) { p, latest ->
            p?.let {
                // The latest logged weight replaces the profile weight, so the target follows
                // logging without rewriting the profile; with no log entry the stored profile
                // weight is used.
                dailyTargetFor(
                    it,
                    latest?.weightKg ?: it.weightKg,
                )
            }
        }

    /** Daily water target in ml, derived from the profile's weight. */
    val waterTargetMl: Flow<Int?> =
        profile.map { p ->
            p?.let { 35 * it.weightKg.toInt() }
        }

    suspend fun setStepsSource(packageName: String?) {
        context.settingsDataStore.edit { prefs ->
            if (packageName == null) prefs.remove(Keys.STEPS_SOURCE) else prefs[Keys.STEPS_SOURCE] = packageName
        }
    }

    suspend fun setLanguage(language: String) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.LANGUAGE] = language
        }
    }

    /** Time the profile was last written; 0 when never set. */
    suspend fun profileUpdatedAt(): Long =
        context.settingsDataStore.data.first()[Keys.PROFILE_UPDATED_AT] ?: 0L

    /** Saves the profile edited on this device, stamped with the current time. */
    suspend fun saveProfile(profile: UserProfile) = writeProfile(profile, System.currentTimeMillis())

    /** Applies a profile received from the backend, stamped with the given update time. */
    suspend fun applyRemoteProfile(profile: UserProfile, updatedAt: Long) =
        writeProfile(profile, updatedAt)

    /**
     * All keys, including the timestamp, change in one edit, so readers never see a half-written
     * profile.
     */
    private suspend fun writeProfile(profile: UserProfile, updatedAt: Long) {
        context.settingsDataStore.edit { prefs ->
            prefs[Keys.WEIGHT_KG] = profile.weightKg.toFloat()
            prefs[Keys.HEIGHT_CM] = profile.heightCm.toFloat()
            prefs[Keys.AGE] = profile.age
            prefs[Keys.ACTIVITY_LEVEL] = profile.activity.name
            prefs[Keys.GOAL] = profile.goal.name
            prefs[Keys.SEX] = profile.sex.name
            // Optional target fields are removed when absent.
            profile.targetWeightKg?.let { prefs[Keys.TARGET_WEIGHT_KG] = it.toFloat() }
                ?: run { prefs.remove(Keys.TARGET_WEIGHT_KG) }
            // Removing absent targets keeps a cleared target from surviving from an earlier write.
            profile.targetWeeks?.let { prefs[Keys.TARGET_WEEKS] = it }
                ?: run { prefs.remove(Keys.TARGET_WEEKS) }
            // Remote writes keep the backend's time rather than the local clock, so comparing
            // against profileUpdatedAt() reflects the source's own update time.
            prefs[Keys.PROFILE_UPDATED_AT] = updatedAt
        }
    }
}
