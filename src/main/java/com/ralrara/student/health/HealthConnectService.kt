/*
 * Reads one day's steps, active calories, heart rate and sleep from Health Connect, plus the
 * latest height and weight. It returns generated demo values instead when demo mode is requested
 * or the SDK is not available. readMetricsForDate builds a local-day time window and an optional
 * origin filter, pages through each record type with readAll, and reduces each type to one
 * HealthReading. readSnapshotForDate then folds those readings into a DailyHealthSnapshot.
 * getClient re-checks SDK status on every call, so no client instance is kept between calls.
 */
package com.ralrara.student.health

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.ralrara.student.domain.DailyHealthSnapshot
import com.ralrara.student.domain.DataSource
import com.ralrara.student.domain.HealthReading
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.reflect.KClass

class HealthConnectService(private val context: Context) {
    /**
     * Read-only access for six record types. The same set is handed out for the permission request
     * and checked in hasAllPermissions, where one missing grant makes the whole check false.
     */
    private val permissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeightRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
    )

    suspend fun getSdkStatus(): Int = HealthConnectClient.getSdkStatus(context)

    fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    fun requiredPermissions(): Set<String> = permissions

    suspend fun hasAllPermissions(): Boolean {
        // An unavailable SDK reports false instead of throwing, so callers treat it like missing
        // permissions.
        val client = getClient() ?: return false
        val granted = client.permissionController.getGrantedPermissions()
        return granted.containsAll(permissions)
    }

    /**
     * A fixed list, not queried from Health Connect; each packageName is the kind of value
     * readMetricsForDate accepts as sourcePackage.
     */
    fun getDemoSources(): List<DataSource> = listOf(
        DataSource(id = "google_fit", name = "Google Fit", packageName = "com.google.android.apps.fitness"),
        DataSource(id = "samsung_health", name = "Samsung Health", packageName = "com.sec.android.app.shealth")
    )

    suspend fun readMetricsForDate(
        date: LocalDate,
        useDemoData: Boolean,
        sourcePackage: String? = null,
    ): List<HealthReading> {
        if (useDemoData) return demoMetricsForDate(date)
        // The unavailable-SDK fallback returns the same demo values as demo mode, so callers
        // cannot tell the two apart from the result.
        val client = getClient() ?: return demoMetricsForDate(date)

        val zone = ZoneId.systemDefault()
        val start = date.atStartOfDay(zone).toInstant()
        // Taking the next day's start of day, rather than adding 24 hours, keeps the window right
        // on 23- or 25-hour days.
        val end = date.plusDays(1).atStartOfDay(zone).toInstant()
        val timeRange = TimeRangeFilter.between(start, end)
        // An empty origin set places no origin restriction, so null or blank reads records from
        // every source.
        val originFilter = if (sourcePackage.isNullOrBlank()) {
            emptySet()
        } else {
            setOf(DataOrigin(sourcePackage))
        }

        val steps = readAll(
            client = client,
            recordType = StepsRecord::class,
            filter = timeRange,
            origins = originFilter,
        ).sumOf { it.count }

        val calories = readAll(
            client = client,
            recordType = ActiveCaloriesBurnedRecord::class,
            filter = timeRange,
            origins = originFilter,
        ).sumOf { it.energy.inKilocalories }

        // The average runs over all samples pooled from every record, not over per-record means.
        // For example, samples [60, 70] and [80] give 70.0, not 72.5. It is 0.0 when there are no
        // samples.
        val heartRate = readAll(
            client = client,
            recordType = HeartRateRecord::class,
            filter = timeRange,
            origins = originFilter,
        ).flatMap { it.samples }.map { it.beatsPerMinute }.let { values ->
            if (values.isNotEmpty()) values.average() else 0.0
        }

        // toMinutes truncates each session separately, so 7h30m59s counts as 450 minutes.
        val sleepMinutes = readAll(
            client = client,
            recordType = SleepSessionRecord::class,
            filter = timeRange,
            origins = originFilter,
        ).sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }

        val sleepHours = sleepMinutes / 60.0
        // The readings are stamped at local noon of the requested date, not at read time, as an
        // ISO-8601 instant string.
        val recordedAt = ZonedDateTime.of(date.atTime(12, 0), zone).toInstant().toString()

        return listOf(
            HealthReading("steps", steps.toDouble(), "count", recordedAt),
            HealthReading("calories_burned", calories, "kcal", recordedAt),
            HealthReading("heart_rate", heartRate, "bpm", recordedAt),
            HealthReading("sleep", sleepHours, "hours", recordedAt),
        )
    }

    /**
     * Returns height in centimetres and weight in kilograms. A type with no stored record yields
     * 0.0, while demo mode or an unavailable SDK yields the fixed pair 175.0 and 70.0.
     */
    suspend fun readLatestBodyMetrics(useDemoData: Boolean): Pair<Double, Double> {
        if (useDemoData) return 175.0 to 70.0
        val client = getClient() ?: return 175.0 to 70.0
        // Descending order with a page size of 1 returns only the newest record before now.
        val heightRecord = client.readRecords(
            ReadRecordsRequest(
                recordType = HeightRecord::class,
                timeRangeFilter = TimeRangeFilter.before(Instant.now()),
                ascendingOrder = false,
                pageSize = 1,
            )
        ).records.firstOrNull()

        // Converts metres to centimetres, so 1.75 m becomes 175.0.
        val height = heightRecord?.height?.inMeters?.times(100.0) ?: 0.0

        val weightRecord = client.readRecords(
            ReadRecordsRequest(
                recordType = WeightRecord::class,
                timeRangeFilter = TimeRangeFilter.before(Instant.now()),
                ascendingOrder = false,
                pageSize = 1,
            )
        ).records.firstOrNull()
        val weight = weightRecord?.weight?.inKilograms ?: 0.0
        return height to weight
    }

    suspend fun readSnapshotForDate(
        date: LocalDate,
        useDemoData: Boolean,
        sourcePackage: String? = null,
    ): DailyHealthSnapshot {
        val readings = readMetricsForDate(date, useDemoData, sourcePackage)
        return readingsToSnapshot(readings)
    }

    /**
     * Follows page tokens in pages of 1000 until the response carries no token, so every matching
     * record is held in memory at once.
     */
    private suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        recordType: KClass<T>,
        filter: TimeRangeFilter,
        origins: Set<DataOrigin>,
    ): List<T> {
        val output = mutableListOf<T>()
        var pageToken: String? = null

        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = recordType,
                    timeRangeFilter = filter,
                    dataOriginFilter = origins,
                    pageSize = 1000,
                    pageToken = pageToken,
                )
            )
            output += response.records
            pageToken = response.pageToken
        } while (pageToken != null)

        return output
    }

    /**
     * toInt truncates, so 1999.9 kcal becomes 1999. A type absent from the list stays 0, and if a
     * type appears twice, the later reading wins.
     */
    private fun readingsToSnapshot(readings: List<HealthReading>): DailyHealthSnapshot {
        var steps = 0
        var calories = 0
        var heartRate = 0
        var sleepHours = 0.0
        readings.forEach {
            when (it.type) {
                "steps" -> steps = it.value.toInt()
                "calories_burned" -> calories = it.value.toInt()
                "heart_rate" -> heartRate = it.value.toInt()
                "sleep" -> sleepHours = it.value
            }
        }
        return DailyHealthSnapshot(
            steps = steps,
            caloriesBurned = calories,
            heartRate = heartRate,
            sleepHours = sleepHours,
        )
    }

    private suspend fun getClient(): HealthConnectClient? {
        val status = HealthConnectClient.getSdkStatus(context)
        // getOrCreate is reached only when the SDK reports SDK_AVAILABLE.
        if (status != HealthConnectClient.SDK_AVAILABLE) return null
        return HealthConnectClient.getOrCreate(context)
    }

    private fun demoMetricsForDate(date: LocalDate): List<HealthReading> {
        // Seeding by epoch day makes each date's demo values repeatable. For example, seed 19723
        // gives 5723 steps, 1723 kcal, 71 bpm and 7.5 hours. Because Kotlin's % keeps the sign, a
        // negative seed can push values below their usual minimums.
        val seed = date.toEpochDay().toInt()
        // Unlike the real path, demo readings are stamped with the current instant rather than the
        // requested date.
        val recordedAt = Instant.now().toString()
        return listOf(
            HealthReading("steps", (seed % 3000 + 4000).toDouble(), "count", recordedAt),
            HealthReading("calories_burned", (seed % 500 + 1500).toDouble(), "kcal", recordedAt),
            HealthReading("heart_rate", (seed % 15 + 58).toDouble(), "bpm", recordedAt),
            HealthReading("sleep", seed % 3 + 6.5, "hours", recordedAt),
        )
    }
}
