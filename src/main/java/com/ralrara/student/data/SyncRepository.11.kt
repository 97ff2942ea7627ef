package com.ralrara.student.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.domain.ChallengeParticipant
import com.ralrara.student.domain.HealthReading
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.tasks.await

class SyncRepository(private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()) {
    private data class StudentContext(
        val coachId: String = "",
        val batchId: String = "",
        val name: String = "",
        val email: String = "",
    )

    companion object

    /**
     * Sums, over a date range (inclusive), each user's maximum value per day for a metric type.
     * The result is truncated to one decimal place.
     */
    private suspend fun sumMetricsForRange(
        userIds: List<String>,
        metricType: String,
        startDate: String,
        endDate: String,
    ): Double {
        if (userIds.isEmpty()) return 0.0

        val zone = ZoneId.systemDefault()
        val start = LocalDate.parse(startDate.take(10)).atStartOfDay(zone).toInstant()
        val end = LocalDate.parse(endDate.take(10)).plusDays(1).atStartOfDay(zone).toInstant()
        val dayBest = mutableMapOf<String, Double>()

        // Firestore whereIn accepts at most 10 values per query
        for (chunk in userIds.chunked(10)) {
            val snap = firestore.collection("healthMetrics")
                .whereIn("userId", chunk)
                .get()
                .await()
            for (doc in snap.documents) {
                val data = doc.data ?: continue
                if (data["type"] != metricType) continue
                val at = when (val raw = data["recordedAt"]) {
                    is Timestamp -> raw.toDate().toInstant()
                    is String -> runCatching { Instant.parse(raw) }.getOrNull() ?: continue
                    else -> continue
                }
                if (at.isBefore(start) || !at.isBefore(end)) continue
                val value = (data["value"] as? Number)?.toDouble() ?: 0.0
                val dayKey = "${data["userId"]}|${at.atZone(zone).toLocalDate()}"
                val prev = dayBest[dayKey]
                if (prev == null || value >= prev) dayBest[dayKey] = value
            }
        }
        return (dayBest.values.sum() * 10).toLong() / 10.0
    }

    private fun parseParticipant(doc: DocumentSnapshot): ChallengeParticipant? {
        val data = doc.data ?: return null
        return ChallengeParticipant(
            id = doc.id,
            studentId = (data["studentId"] as? String) ?: doc.id,
            authUserId = (data["authUserId"] as? String) ?: doc.id,
            displayName = (data["displayName"] as? String) ?: "Student",
            email = (data["email"] as? String)?.lowercase(Locale.ROOT) ?: "",
            score = (data["score"] as? Number)?.toDouble() ?: 0.0,
            joinedAt = firestoreTimestampToIso(data["joinedAt"]),
            lastScoredAt = firestoreTimestampToIso(data["lastScoredAt"]),
        )
    }

    private fun computeIntegrityHash(
        userId: String,
        source: String,
        clientSyncedAt: String,
        metrics: List<HealthReading>,
    ): String {
        val metricsPart = metrics.joinToString(",") { m ->
            val valueStr = if (m.value == m.value.toLong().toDouble()) "${m.value.toLong()}" else "${m.value}"
            """{"type":"${m.type}","value":$valueStr,"unit":"${m.unit}","recordedAt":"${m.recordedAt}"}"""
        }
        val canonical = """{"userId":"$userId","source":"$source","clientSyncedAt":"$clientSyncedAt","metrics":[$metricsPart]}"""
        // Java-style string hash (h * 31 + ch) over the canonical payload
        var h = 0
        for (ch in canonical) {
            h = (h shl 5) - h + ch.code
        }
        return "tf-${abs(h).toString(16)}"
    }
}
