/*
 * Reads a student's diet plans, profile and coach messages from Firestore and converts the raw
 * document maps into domain values. fetchDietPlans resolves the linked student ids, queries
 * dietPlans for them, keys the parsed plans by id and returns them as a Result sorted descending
 * by sortKey. The private helpers pick a profile, test a message's audience against it, parse
 * inbox messages and build a week label. The injected Firestore instance is the only shared state.
 */
package com.ralrara.student.data

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.domain.CoachMessage
import com.ralrara.student.domain.DietPlan
import kotlinx.coroutines.tasks.await

class SyncRepository(private val firestore: FirebaseFirestore) {

    companion object

    suspend fun fetchDietPlans(): Result<List<DietPlan>> {
        return try {
            val linkedIds = resolveLinkedStudentIds()
            // An empty id list is treated as no signed-in user and ends as a failed Result.
            if (linkedIds.isEmpty()) throw IllegalStateException("User not logged in")

            // Keying by plan id means a plan returned by more than one query is kept once, with
            // the last copy winning.
            val plansById = mutableMapOf<String, DietPlan>()
            // whereIn accepts at most 10 values, so query in chunks and fall back to one query per id
            linkedIds.chunked(10).forEach { chunk ->
                try {
                    firestore.collection("dietPlans")
                        .whereIn("studentId", chunk)
                        .get()
                        .await()
                        .documents
                        .forEach { doc ->
                            parseDietPlan(doc)?.let { plansById[it.id] = it }
                        }
                } catch (e: Exception) {
                    // Errors in the per-id fallback queries are not caught here, so they reach the
                    // outer catch and fail the whole fetch.
                    Log.w("SyncRepository", "dietPlans chunk: ${e.message}")
                    chunk.forEach { sid ->
                        firestore.collection("dietPlans")
                            .whereEqualTo("studentId", sid)
                            .get()
                            .await()
                            .documents
                            .forEach { doc -> parseDietPlan(doc)?.let { plansById[it.id] = it } }
                    }
                }
            }

            Result.success(
                plansById.values.sortedByDescending { it.sortKey() }
            )
        } catch (e: Throwable) {
            // Any exception from resolving ids or querying is returned as a failure instead of
            // being thrown.
            Result.failure(e)
        }
    }

    /** Pick the doc that actually has batchId / location. */
    private suspend fun loadBestStudentProfile(linkedIds: List<String>): Map<String, Any?> {
        // Stays empty if no linked id has a user document with data.
        var best: Map<String, Any?> = emptyMap()
        linkedIds.forEach { sid ->
            val snap = firestore.collection("users").document(sid).get().await()
            val data = snap.data ?: return@forEach
            // A batchId scores 2 and a non-blank location scores 1, so a document with only
            // batchId (2) beats one with only location (1). Because the comparison is >=, ties go
            // to the later id in the list.
            val score = (if (data["batchId"] != null) 2 else 0) +
                if (!(data["location"] as? String).isNullOrBlank()) 1 else 0
            val bestScore = (if (best["batchId"] != null) 2 else 0) +
                if (!(best["location"] as? String).isNullOrBlank()) 1 else 0
            if (score >= bestScore) best = data
        }
        return best
    }

    /**
     * A missing audience counts as "all", and an unrecognised audience matches nothing.
     */
    private fun matchesAudience(message: Map<String, Any?>, student: Map<String, Any?>): Boolean =
        when (message["audience"] as? String ?: "all") {
            "all" -> true
            "batch" -> (message["batchId"] as? String)?.let { it == student["batchId"] } == true
            "location" -> {
                // Locations are compared after trimming and lowercasing. An empty message location
                // never matches, even when the student's location is also empty.
                val loc = (message["location"] as? String)?.trim()?.lowercase().orEmpty()
                val studentLoc = (student["location"] as? String)?.trim()?.lowercase().orEmpty()
                loc.isNotEmpty() && loc == studentLoc
            }
            else -> false
        }

    private fun parseInboxMessage(doc: com.google.firebase.firestore.DocumentSnapshot): CoachMessage? {
        val data = doc.data ?: return null
        val mediaType = data["mediaType"] as? String ?: "text"
        val mediaUrl = (data["mediaUrl"] as? String)?.trim().orEmpty()
        val mediaName = (data["mediaName"] as? String)?.trim().orEmpty()
        // A present but blank content field becomes "" and is used as is, so body is read only
        // when content is absent or not a string.
        val content = (data["content"] as? String)?.trim()
            ?: (data["body"] as? String)?.trim()
            ?: ""
        // A message with neither text nor a media URL is dropped.
        if (content.isEmpty() && mediaUrl.isEmpty()) return null
        // A string id field in the data takes precedence over the document id.
        val id = (data["id"] as? String) ?: doc.id
        return CoachMessage(
            id = id,
            content = if (content.isEmpty()) {
                // Media-only messages get placeholder text chosen by mediaType.
                when (mediaType) {
                    "audio" -> "Audio message"
                    "video" -> "Video message"
                    else -> "Coach message"
                }
            } else content,
            timestamp = (data["timestamp"].let { ts ->
                when (ts) {
                    is String -> ts
                    else -> firestoreTimestampToIso(ts)
                }
            }),
            isRead = data["isRead"] as? Boolean ?: false,
            mediaType = mediaType,
            mediaUrl = mediaUrl,
            mediaName = mediaName,
        )
    }

    private fun dietWeekLabel(data: Map<String, Any?>): String {
        val weeks = (data["weeks"] as? List<*>) ?: return ""
        val currentWeek = (data["currentWeek"] as? Number)?.toInt() ?: return ""
        // For example, 4 weeks with currentWeek 2 gives "Week 2 of 4". A single week, or a
        // currentWeek of zero or less, gives an empty label.
        if (weeks.size < 2 || currentWeek <= 0) return ""
        return "Week $currentWeek of ${weeks.size}"
    }

}
