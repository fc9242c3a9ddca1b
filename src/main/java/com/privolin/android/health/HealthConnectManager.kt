package com.privolin.android.health

import android.content.Context
import android.util.Log

import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import com.privolin.android.network.dto.HrSampleDto
import com.privolin.android.network.dto.WorkoutDto

import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter

import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

/**
 * Process-wide stand-in for the Health Connect client, set by a launcher or a test before any
 * [HealthConnectManager] is built; null in production, where the device's client is used.
 */
@Volatile
var healthConnectClientOverride: HealthConnectClient? = null

/**
 * Wrapper around the Health Connect client. Checks permissions, reads daily
 * activity per data source, and reads exercise sessions + heart-rate samples,
 * shaping sessions into [WorkoutDto].
 */
class HealthConnectManager(
    private val context: Context,
    /** A client handed in instead of the device's; null in production. */
    private val clientOverride: HealthConnectClient? = healthConnectClientOverride,
) {

    /** Created on first use. */
    private val client: HealthConnectClient by lazy { clientOverride ?: HealthConnectClient.getOrCreate(context) }

    /** Hard requirements — without these we can't import anything. */
    private val requiredPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
    )

    /** Required permissions plus the optional ActiveCaloriesBurnedRecord read,
     *  which is requested but never gates [hasAllPermissions]. */
    val permissions: Set<String> = requiredPermissions + HealthPermission.getReadPermission(
        ActiveCaloriesBurnedRecord::class,
    )

    /** SDK installed + an activated version available. */
    fun isAvailable(): Boolean = clientOverride != null ||
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /** A ResultContract that opens Health Connect's permission UI and returns
     *  the set of permissions actually granted. */
    fun requestPermissionsContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    /**
     * Permissions we'd WANT granted (required read perms + optional extras)
     * that are currently NOT granted. Empty when HC isn't installed or the
     * granted set can't be read.
     */
    suspend fun missingPermissions(): Set<String> {
        // Returning empty here reads as "nothing missing", so callers can't tell "all granted"
        // apart from "HC unavailable". Check isAvailable separately before prompting.
        if (!isAvailable()) return emptySet()
        return try {
            val granted = client.permissionController.getGrantedPermissions()
            permissions - granted
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure reading grants also reports nothing missing.
            emptySet()
        }
    }

    /** True iff every REQUIRED read permission has been granted. */
    suspend fun hasAllPermissions(): Boolean {
        if (!isAvailable()) return false
        // Unlike missingPermissions, a failure in getGrantedPermissions is not caught here and
        // reaches the caller.
        val granted = client.permissionController.getGrantedPermissions()
        // ActiveCaloriesBurnedRecord is left out on purpose, so a user who declines it still
        // passes this check.
        return granted.containsAll(requiredPermissions)
    }

    /**
     * Packages that have written steps or calories in [start, end], each with
     * its own step count and energy totals, sorted in descending order.
     *
     *   1. Writers are found by reading records without a data-origin filter
     *      and collecting each record's data origin.
     *   2. For each writer, the granted metrics are aggregated scoped to that
     *      package; packages whose aggregate fails are skipped.
     */
    suspend fun readSources(start: Instant, end: Instant): List<ActivitySource> {
        if (!isAvailable()) return emptyList()
        val range = TimeRangeFilter.between(start, end)
        val granted = try {
            client.permissionController.getGrantedPermissions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return emptyList()
        }

        // (1) Discover the writer set without an origin filter.
        val packages = mutableSetOf<String>()
        // Each record read adds one package entry, so a writer with many rows repeats. The set
        // collapses those repeats before the per-package loop.
        packages += readSourcesWriters(range, StepsRecord::class)
        packages += readSourcesWriters(range, TotalCaloriesBurnedRecord::class)
        packages += readSourcesWriters(range, ActiveCaloriesBurnedRecord::class)

        // Finding no writers means nothing is aggregated. An empty list here also covers the case
        // where every discovery read failed.
        if (packages.isEmpty()) return emptyList()

        // (2) Scoped aggregates per package.
        val metrics = grantedMetrics(granted)
        // An aggregate request with no metrics has nothing to ask for. When no steps or calorie
        // read permission is granted, return empty instead of calling once per package.
        if (metrics.isEmpty()) return emptyList()

        // Only packages whose scoped aggregate throws are dropped; a package with zero steps stays
        // in the list with steps = 0, and the sort puts it last.
        return packages.mapNotNull { pkg ->
            val result = try {
                client.aggregate(
                    AggregateRequest(
                        metrics = metrics,
                        timeRangeFilter = range,
                        dataOriginFilter = setOf(DataOrigin(pkg)),
                    ),
                )
            } catch (e: Throwable) {
                null
            } ?: return@mapNotNull null
            // The aggregate is used only for steps. Energy is summed from raw records below, so
            // the calorie metrics in the aggregate only need to be granted for the request to
            // succeed.
            val steps = result[StepsRecord.COUNT_TOTAL] ?: 0L
            // This is null, not 0, when the package wrote no active-calorie records or the read
            // failed. That lets preferredSource fall through to the next value.
            val active = sumEnergyKcal(EnergyRecordType.ACTIVE, range, pkg)
            val total = sumEnergyKcal(EnergyRecordType.TOTAL, range, pkg)
            ActivitySource(pkg, steps, active, total)
        }.sortedByDescending { it.steps }
    }

    /**
     * Reads all [T] records in [range] without an origin filter and returns
     * the DataOrigin.packageName of each record's writer. Returns empty on
     * any exception (e.g. the type isn't granted as readable).
     */
    private suspend fun <T : Record> readSourcesWriters(
        range: TimeRangeFilter,
        type: KClass<T>,
    ): List<String> = try {
        client.readRecords(
            ReadRecordsRequest(
                recordType = type,
                timeRangeFilter = range,
                // No dataOriginFilter — we want every writer's rows.
            ),
        ).records.map { it.metadata.dataOrigin.packageName }
    } catch (e: Throwable) {
        emptyList()
    }

    /** Sum kcal for one energy record type from a specific data origin;
     *  null when there are no records or the read fails. */
    private suspend fun sumEnergyKcal(
        type: EnergyRecordType,
        range: TimeRangeFilter,
        origin: String,
    ): Double? {
        // Both energy reads are scoped to this single origin, so kcal from other writers in the
        // same range is never mixed in.
        val origins = setOf(DataOrigin(origin))
        return try {
            val kcal = when (type) {
                EnergyRecordType.TOTAL -> client.readRecords(
                    ReadRecordsRequest(TotalCaloriesBurnedRecord::class, range, origins),
                ).records.map { it.energy.inKilocalories }
                EnergyRecordType.ACTIVE -> client.readRecords(
                    ReadRecordsRequest(ActiveCaloriesBurnedRecord::class, range, origins),
                ).records.map { it.energy.inKilocalories }
            }
            // An empty result stays null rather than 0.0, so "wrote nothing" differs from "wrote
            // zero kcal".
            if (kcal.isEmpty()) null else kcal.sum()
        } catch (e: Throwable) {
            null
        }
    }

    /** Aggregate metrics whose read permission is in [granted]. */
    private fun grantedMetrics(granted: Set<String>): Set<AggregateMetric<*>> {
        val out = mutableSetOf<AggregateMetric<*>>()
        if (granted.contains(HealthPermission.getReadPermission(StepsRecord::class))) {
            out += StepsRecord.COUNT_TOTAL
        }
        if (granted.contains(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))) {
            out += TotalCaloriesBurnedRecord.ENERGY_TOTAL
        }
        if (granted.contains(HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class))) {
            out += ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
        }
        return out
    }

    /** Default writer for tie-breaking: Samsung Health wins when it has data,
     *  otherwise pick the source with the most activity. */
    fun preferredSource(sources: List<ActivitySource>): String? {
        // Sources without data are dropped first, so an entry for the preferred package with no
        // data can never be returned.
        val withData = sources.filter { it.hasData }
        if (withData.isEmpty()) return null
        // Ranking falls back from total kcal to active kcal to steps, one source at a time. A
        // source with total 300 and steps 10000 ranks by 300, while one with only steps 8000 ranks
        // by 8000, so the units are mixed.
        return withData.firstOrNull { it.packageName == SAMSUNG_HEALTH }?.packageName
            ?: withData.maxByOrNull { it.totalKcal ?: it.activeKcal ?: it.steps.toDouble() }?.packageName
    }

    /**
     * Read daily steps and total / active kcal in [start, end] from one
     * specific data origin [originPackage]. Either energy value is null
     * when that origin wrote no such records.
     *
     * Returns null when HC isn't installed, the granted permissions can't be
     * read or cover no metric, or the aggregate fails.
     */
    suspend fun readActivity(start: Instant, end: Instant, originPackage: String): DailyActivity? {
        if (!isAvailable()) return null
        val range = TimeRangeFilter.between(start, end)
        val granted = try {
            client.permissionController.getGrantedPermissions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return null
        }
        val metrics = grantedMetrics(granted)
        // With no granted metric, null is returned before any aggregate call, the same as for an
        // unavailable SDK.
        if (metrics.isEmpty()) return null
        return try {
            val result = client.aggregate(
                AggregateRequest(
                    metrics = metrics,
                    timeRangeFilter = range,
                    dataOriginFilter = setOf(DataOrigin(originPackage)),
                ),
            )
            // Steps default to 0 when the metric is absent, either not granted or no data. Energy
            // uses the per-record sums below rather than the aggregate.
            val steps = result[StepsRecord.COUNT_TOTAL] ?: 0L
            val total = sumEnergyKcal(EnergyRecordType.TOTAL, range, originPackage)
            val active = sumEnergyKcal(EnergyRecordType.ACTIVE, range, originPackage)
            DailyActivity(steps, total, active)
        } catch (t: Throwable) {
            Log.w(TAG, "Health Connect aggregate failed", t)
            null
        }
    }

    /** Read exercise sessions between [since] and now, converted to [WorkoutDto]. */
    suspend fun readRecentWorkouts(since: Instant): List<WorkoutDto> {
        val end = Instant.now()
        // There is no isAvailable check or try/catch, so any client or permission failure reaches
        // the caller.
        val sessions = client.readRecords(
            ReadRecordsRequest(
                recordType = ExerciseSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(since, end),
            ),
        ).records

        // Each session runs its own heart-rate and calorie reads in turn, so N sessions make 2N
        // more requests.
        return sessions.map { session -> toWorkoutDto(session) }
    }

    /** Read heart-rate samples in [start, end]. Flattened across all records and sorted. */
    suspend fun readHeartRateSamples(start: Instant, end: Instant): List<HrSampleDto> {
        val records = client.readRecords(
            ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(start, end),
            ),
        ).records
        // Samples from overlapping records are kept as they are, not removed as duplicates.
        // Sorting by the ISO string works because ISO_INSTANT output for these instants sorts in
        // time order.
        return records
            .flatMap { it.samples }
            .map { HrSampleDto(ts = it.time.toIsoString(), bpm = it.beatsPerMinute.toInt()) }
            .sortedBy { it.ts }
    }

    private suspend fun toWorkoutDto(session: ExerciseSessionRecord): WorkoutDto {
        val sessionRange = TimeRangeFilter.between(session.startTime, session.endTime)
        val hr = readHeartRateSamples(session.startTime, session.endTime)
        // average() over an empty list would be NaN, so an empty heart-rate list gives a null
        // average instead.
        val avg = hr.takeIf { it.isNotEmpty() }?.map { it.bpm }?.average()?.toInt()
        val max = hr.maxOfOrNull { it.bpm }

        // Total calories over the session from one writer: the session's own app when it wrote
        // any, else the writer with the most. Each record counts for the share of its time inside
        // the session; kcal stays null when none are recorded.
        val kcalByWriter = client.readRecords(
            ReadRecordsRequest(TotalCaloriesBurnedRecord::class, sessionRange),
        ).records.groupBy { it.metadata.dataOrigin.packageName }.mapValues { (_, records) ->
            records.sumOf { it.energy.inKilocalories * shareInside(it.startTime, it.endTime, session) }
        }
        val calories = kcalByWriter[session.metadata.dataOrigin.packageName] ?: kcalByWriter.values.maxOrNull() ?: 0.0

        // A blank or missing title falls back to the type label, and then to "Workout" for codes
        // not in the map.
        val typeName = session.title?.takeIf { it.isNotBlank() } ?: exerciseTypeLabel(session.exerciseType)

        return WorkoutDto(
            ts_start = session.startTime.toIsoString(),
            ts_end = session.endTime.toIsoString(),
            sport = typeName,
            duration_s = Duration.between(session.startTime, session.endTime).seconds.toInt(),
            distance_m = null,
            avg_hr = avg,
            max_hr = max,
            calories = if (calories > 0) calories else null,
            source = "health_connect",
            hr_samples = hr,
        )
    }

    /** Share of [start, end] that falls inside [session]; a record with no length counts whole. */
    private fun shareInside(start: Instant, end: Instant, session: ExerciseSessionRecord): Double {
        val whole = Duration.between(start, end).toMillis()
        if (whole <= 0) return 1.0
        val inside = Duration.between(maxOf(start, session.startTime), minOf(end, session.endTime)).toMillis()
        return inside.coerceAtLeast(0).toDouble() / whole
    }

    /**
     * ISO_INSTANT always formats in UTC with a trailing Z.
     */
    private fun Instant.toIsoString(): String =
        DateTimeFormatter.ISO_INSTANT.format(this)

    private fun exerciseTypeLabel(exerciseType: Int): String =
        EXERCISE_TYPE_LABELS[exerciseType] ?: "Workout"

    /** Selects which calories record type [sumEnergyKcal] reads. */
    private enum class EnergyRecordType { TOTAL, ACTIVE }

    private companion object {
        const val TAG = "HealthConnectManager"
        /**
         * This package name gets priority in preferredSource whenever it has data.
         */
        const val SAMSUNG_HEALTH = "com.sec.android.app.shealth"

        /** Health Connect exercise type codes mapped to friendly labels. */
        val EXERCISE_TYPE_LABELS: Map<Int, String> = mapOf(
            2 to "Badminton",
            4 to "Baseball",
            5 to "Basketball",
            8 to "Biking",
            9 to "Stationary biking",
            10 to "Boot camp",
            11 to "Boxing",
            13 to "Calisthenics",
            14 to "Cricket",
            16 to "Dancing",
            25 to "Elliptical",
            26 to "Exercise class",
            27 to "Fencing",
            28 to "American football",
            29 to "Australian football",
            31 to "Frisbee",
            32 to "Golf",
            33 to "Guided breathing",
            34 to "Gymnastics",
            35 to "Handball",
            36 to "HIIT",
            37 to "Hiking",
            38 to "Ice hockey",
            39 to "Ice skating",
            44 to "Martial arts",
            46 to "Paddling",
            48 to "Pilates",
            50 to "Racquetball",
            51 to "Rock climbing",
            52 to "Roller hockey",
            53 to "Rowing",
            54 to "Rowing machine",
            55 to "Rugby",
            56 to "Running",
            57 to "Treadmill running",
            58 to "Sailing",
            59 to "Scuba diving",
            60 to "Skating",
            61 to "Skiing",
            62 to "Snowboarding",
            64 to "Soccer",
            65 to "Softball",
            66 to "Squash",
            68 to "Stair climbing",
            69 to "Stair climbing machine",
            70 to "Strength training",
            71 to "Stretching",
            72 to "Surfing",
            73 to "Open water swimming",
            74 to "Pool swimming",
            75 to "Table tennis",
            76 to "Tennis",
            78 to "Volleyball",
            79 to "Walking",
            80 to "Water polo",
            81 to "Weightlifting",
            82 to "Wheelchair",
            83 to "Yoga",
        )
    }
}
