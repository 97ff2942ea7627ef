package com.ralrara.student.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.ralrara.student.domain.Challenge
import com.ralrara.student.domain.ChallengeParticipant
import com.ralrara.student.domain.CloudSyncPayload
import com.ralrara.student.domain.CoachMessage
import com.ralrara.student.domain.DietPlan
import com.ralrara.student.domain.HealthReading
import com.ralrara.student.domain.PaymentInfo
import com.ralrara.student.domain.StudentProfile
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.tasks.await

/**
 * Builds cloud sync payloads and performs Firestore reads and writes for the signed-in user.
 */
@Suppress("UNCHECKED_CAST")
class SyncRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    /*
     * Builds versioned sync payloads and links the signed-in account to student records in the
     * Firestore users collection. Both lookups trim and lowercase the current user's email, then query
     * users for docs with that email and role student, so a stored email with other casing or spaces
     * will not match. Linking reads the roster, picks a donor doc, reads the user's own doc, and
     * merges only the fields that are missing or blank there.
     */

    /**
     * Wraps the metrics in a version 1 payload stamped with the current time and an integrity hash.
     */
    fun buildSyncPayload(
        userId: String,
        source: String,
        metrics: List<HealthReading>
    ): CloudSyncPayload {
        // The same timestamp string feeds both the hash and the payload, so the two always agree.
        val clientSyncedAt = Instant.now().toString()
        val hash = computeIntegrityHash(userId, source, clientSyncedAt, metrics)
        return CloudSyncPayload(
            1,
            userId,
            source,
            clientSyncedAt,
            metrics,
            hash
        )
    }

    /**
     * Returns the signed-in user's uid plus the ids of any student docs that share
     * the user's email. A failed query is logged and only the ids found so far are returned.
     */
    suspend fun resolveLinkedStudentIds(): List<String> {
        val user = auth.currentUser ?: return emptyList()
        // An insertion-ordered set keeps the uid first and drops any roster hit whose id equals
        // the uid.
        val ids = linkedSetOf(user.uid)
        // A null or blank email returns just the uid, e.g. [uid].
        val email = user.email?.trim()?.lowercase() ?: ""
        if (email.isEmpty()) return ids.toList()

        try {
            val roster = firestore.collection("users")
                .whereEqualTo("email", email)
                .whereEqualTo("role", "student")
                .get()
                .await()
            roster.documents.forEach { ids.add(it.id) }
        } catch (e: Exception) {
            // The error is logged and swallowed, so callers still get at least the uid.
            Log.w(TAG, "resolveLinkedStudentIds: ${e.message}")
        }

        return ids.toList()
    }

    /**
     * If this email also exists as a `role: student` doc with another id that carries
     * roster data, copy batchId, location, coachId, paymentStatus and name (when missing
     * or blank) onto the Firebase Auth profile `users/{auth.uid}`.
     */
    suspend fun linkCoachRosterProfile(): Result<Unit> = runCatching {
        val user = auth.currentUser ?: error("Not signed in")
        // A missing or blank email ends in success with nothing done, not in failure.
        val email = user.email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return@runCatching Unit

        val roster = firestore.collection("users")
            .whereEqualTo("email", email)
            .whereEqualTo("role", "student")
            .get()
            .await()

        // Picks the first other student doc with a non-null batchId or coachId or a non-blank
        // location. If there is none, there is nothing to link.
        val portal = roster.documents.firstOrNull { doc ->
            doc.id != user.uid &&
                (doc.getString("batchId") != null ||
                    !doc.getString("location").isNullOrBlank() ||
                    doc.getString("coachId") != null)
        } ?: return@runCatching Unit

        val authRef = firestore.collection("users").document(user.uid)
        val authSnap = authRef.get().await()
        val patch = mutableMapOf<String, Any>()

        fun copyIfMissing(field: String) {
            val fromPortal = portal.get(field) ?: return
            val current = authSnap.get(field)
            // An existing non-string value, even zero or false, counts as present and is kept.
            val blank = when (current) {
                null -> true
                is String -> current.isBlank()
                else -> false
            }
            // Fields absent from the donor return early, so null is never written.
            if (blank) patch[field] = fromPortal
        }

        copyIfMissing("batchId")
        copyIfMissing("location")
        copyIfMissing("coachId")
        copyIfMissing("paymentStatus")
        copyIfMissing("name")

        // With nothing to copy there is no write, so updatedAt stays unchanged.
        if (patch.isEmpty()) return@runCatching Unit
        patch["updatedAt"] = FieldValue.serverTimestamp()
        // Merge leaves every field outside the patch as it was.
        authRef.set(patch, SetOptions.merge()).await()
        Log.d(TAG, "Linked roster fields onto Auth profile: ${patch.keys}")
    }

    /*
     * Pushes a signed-in student's health metrics and profile details into Firestore. syncToCoach
     * checks that the payload belongs to the current user and is not empty, and refreshes the ID
     * token. It then writes one new healthMetrics document per metric through write batches,
     * committing every 400 entries. syncStudentProfile builds a merge map of trimmed profile fields,
     * writes it to each target users document, and then updates the auth display name if it differs.
     * Both wrap their work in runCatching, so any failure comes back as a failed Result instead of
     * being thrown.
     */

    /**
     * Sync student health metrics to coach
     * - Creates new metrics with user ID, timestamps, and source
     * - Batches writes for efficiency
     * - Uses server timestamp for creation
     */
    suspend fun syncToCoach(payload: CloudSyncPayload): Result<String> = runCatching {
        // Verify user is authenticated
        val user = auth.currentUser
            ?: throw IllegalStateException("No authenticated user found. Please sign in.")

        // Verify user owns this data
        if (user.uid != payload.userId) {
            // Metrics are only ever stored under the caller's own uid, because a payload for any
            // other userId fails here.
            throw IllegalStateException("Cannot sync for another user")
        }

        // Validate payload
        if (payload.metrics.isEmpty()) {
            // An empty metrics list fails the Result rather than succeeding with a count of zero.
            throw IllegalStateException("No metrics to sync")
        }

        // Force refresh the auth token before syncing.
        user.getIdToken(true).await()

        // Any source other than "healthkit" or "demo" is stored as "health_connect"
        val sourceString = when (payload.source) {
            "healthkit" -> "healthkit"
            "demo" -> "demo"
            else -> "health_connect"
        }

        // Instant.parse accepts only ISO-8601 instant text with an offset, such as a trailing Z.
        // Any text it cannot parse falls back to the device's current time, so a bad
        // clientSyncedAt never fails the sync.
        val clientSyncedAt = try {
            Timestamp(Date.from(Instant.parse(payload.clientSyncedAt)))
        } catch (e: Exception) {
            Timestamp.now()
        }

        // Batch write metrics to Firestore
        var batch = firestore.batch()
        // batchCount resets after each commit, while totalSynced keeps counting every metric for
        // the result message.
        var batchCount = 0
        var totalSynced = 0

        payload.metrics.forEach { metric ->
            val recordedAtTimestamp = try {
                // Each metric whose recordedAt cannot be parsed is stamped with the current time
                // instead of being skipped.
                Timestamp(Date.from(Instant.parse(metric.recordedAt)))
            } catch (e: Exception) {
                Timestamp.now()
            }

            val doc = firestore.collection("healthMetrics").document()

            val metricData = mapOf(
                "userId" to payload.userId,
                "type" to metric.type,
                "value" to metric.value,
                "unit" to metric.unit,
                "source" to sourceString,
                "recordedAt" to recordedAtTimestamp,
                "syncedAt" to clientSyncedAt,
                "createdAt" to FieldValue.serverTimestamp(),
                "syncIntent" to "user-initiated",
                "integrityHash" to payload.integrityHash
            )

            batch.set(doc, metricData)
            batchCount++
            totalSynced++

            // Commit batch if it reaches the limit
            if (batchCount >= 400) {
                // A Firestore batch allows at most 500 writes, and committing at 400 stays under
                // that limit. For example, 950 metrics commit at 400 and 800, and the last 150
                // commit after the loop. Batches already committed stay written if a later commit
                // fails.
                batch.commit().await()
                batch = firestore.batch()
                batchCount = 0
            }
        }

        // Commit remaining metrics
        if (batchCount > 0) {
            batch.commit().await()
        }

        // On success the Result carries the message built on the next line.
        Log.d(TAG, "Synced $totalSynced metrics for ${user.uid}")
        "Received $totalSynced metrics from user-initiated sync"
    }.onFailure { error ->
        Log.e(TAG, "Sync failed: ${error.message}", error)
    }

    /**
     * Sync student profile details (name, contact, body metrics, etc.) to each linked
     * student document, or to the user's own document when none are linked
     */
    suspend fun syncStudentProfile(
        profile: StudentProfile
    ): Result<Unit> = runCatching {
        val user = auth.currentUser ?: throw IllegalStateException("User not logged in")
        val normalizedProfile = profile.withComputedBmi()
        
        // The map is written with merge, so stored fields missing from it keep their values.
        // lastProfileSync and lastUpdated are device-clock strings, while updatedAt is set by the
        // server.
        val updateMap = linkedMapOf<String, Any>(
            "name" to normalizedProfile.fullName.trim(),
            "mobile" to normalizedProfile.mobile.trim(),
            "dateOfBirth" to normalizedProfile.dateOfBirth.trim(),
            "alternateMobile" to normalizedProfile.alternateMobile.trim(),
            "address" to normalizedProfile.address.trim(),
            "gender" to normalizedProfile.gender.trim(),
            "bloodGroup" to normalizedProfile.bloodGroup.trim(),
            "heightCm" to normalizedProfile.heightCm,
            "weightKg" to normalizedProfile.weightKg,
            "bmi" to normalizedProfile.bmi,
            "foodPreference" to normalizedProfile.foodPreference.trim(),
            "allergies" to normalizedProfile.allergies.trim(),
            "currentMedications" to normalizedProfile.currentMedications.trim(),
            "lastProfileSync" to Instant.now().toString(),
            "lastUpdated" to Instant.now().toString(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // When no linked ids come back, only the user's own document is written. The writes run
        // one at a time, so if one fails, the documents before it remain updated.
        val targetStudentIds = resolveLinkedStudentIds().ifEmpty { listOf(user.uid) }
        for (studentId in targetStudentIds) {
            firestore.collection("users")
                .document(studentId)
                .set(updateMap, SetOptions.merge())
                .await()
        }

        // Also update displayName if changed
        if (normalizedProfile.fullName.isNotBlank() && user.displayName != normalizedProfile.fullName.trim()) {
            // A blank name never changes the display name. This step runs after the Firestore
            // writes, so its failure fails the Result even though the documents were already
            // saved.
            val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(normalizedProfile.fullName.trim())
                .build()
            user.updateProfile(profileUpdates).await()
        }
    }

    /*
     * Reads the signed-in user's student profile from the Firestore users collection and merges it
     * into one StudentProfile. fetchStudentProfile seeds the profile from the auth account, then walks
     * each resolved document id in order. Every field passes through pickString or pickDouble, so
     * earlier values are kept and only empty ones are filled. Failures are returned inside Result
     * rather than thrown.
     */

    // Builds the student's profile from the Firestore records of all linked students (or the user's
    // own record when none are linked); the first non-blank / positive value for each field wins.
    suspend fun fetchStudentProfile(): Result<StudentProfile> {
        return try {
            // Throws when nobody is signed in; the catch below turns this into Result.failure.
            val user = auth.currentUser ?: error("User not logged in")
            val linkedIds = resolveLinkedStudentIds()
            // With no linked ids, only the user's own document is read.
            val profileIds = linkedIds.ifEmpty { listOf(user.uid) }
            // Auth name and email come first, so Firestore values for them are used only when
            // these are null or blank.
            var mergedProfile = StudentProfile(
                userId = user.uid,
                fullName = user.displayName ?: "",
                email = user.email ?: "",
            )

            for (profileId in profileIds) {
                val snap = firestore.collection("users").document(profileId).get().await()
                // Missing documents, or ones with null data, leave the profile unchanged.
                if (!snap.exists()) continue

                val data = snap.data ?: continue
                // userId is always reset to the signed-in uid, whichever document supplied the other
                // fields.
                mergedProfile = mergedProfile.copy(
                    userId = user.uid,
                    fullName = pickString(mergedProfile.fullName, data["name"] as? String),
                    mobile = pickString(mergedProfile.mobile, data["mobile"] as? String),
                    email = pickString(mergedProfile.email, data["email"] as? String),
                    dateOfBirth = pickString(mergedProfile.dateOfBirth, data["dateOfBirth"] as? String),
                    alternateMobile = pickString(mergedProfile.alternateMobile, data["alternateMobile"] as? String),
                    address = pickString(
                        mergedProfile.address,
                        data["address"] as? String ?: data["location"] as? String,
                    ),
                    gender = pickString(mergedProfile.gender, data["gender"] as? String),
                    bloodGroup = pickString(mergedProfile.bloodGroup, data["bloodGroup"] as? String),
                    heightCm = pickDouble(mergedProfile.heightCm, data["heightCm"] as? Number),
                    weightKg = pickDouble(mergedProfile.weightKg, data["weightKg"] as? Number),
                    foodPreference = pickString(mergedProfile.foodPreference, data["foodPreference"] as? String),
                    allergies = pickString(mergedProfile.allergies, data["allergies"] as? String),
                    currentMedications = pickString(
                        mergedProfile.currentMedications,
                        data["currentMedications"] as? String,
                    ),
                    lastUpdated = pickString(
                        mergedProfile.lastUpdated,
                        (data["lastUpdated"] as? String) ?: (data["lastProfileSync"] as? String),
                    ),
                )
            }

            Result.success(mergedProfile.withComputedBmi())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * A blank current value counts as unset: current " " with candidate " Ann " gives "Ann", and a
     * null candidate gives "".
     */
    private fun pickString(current: String, candidate: String?): String {
        return if (current.isNotBlank()) {
            current
        } else {
            candidate?.trim().orEmpty()
        }
    }

    private fun pickDouble(current: Double, candidate: Number?): Double {
        // Non-positive values count as unset: current 0.0 with candidate 172 gives 172.0, and a
        // null candidate gives 0.0.
        return if (current > 0) current else candidate?.toDouble() ?: 0.0
    }

    /*
     * Builds the signed-in student's list of coach messages from Firestore by merging two sources into
     * one map keyed by message id. Inbox documents of each linked student are read first. Top-level
     * messages then only add ids not seen yet, or fill in media on entries that have none. A failure
     * reading any one source is logged and skipped. Only a missing signed-in user fails the whole
     * Result.
     */

    /**
     * Because runCatching wraps the whole body, the IllegalStateException thrown for a missing
     * user comes back as a failed Result rather than propagating.
     */
    suspend fun fetchCoachMessages(): Result<List<CoachMessage>> = runCatching {
        val user = auth.currentUser ?: throw IllegalStateException("User not logged in")
        val merged = linkedMapOf<String, CoachMessage>()
        // Messages without an id are keyed by their document id; a read copy marks the merged entry read.
        fun add(msg: CoachMessage?, fallbackId: String) {
            if (msg != null && isWithinMessageRetention(msg.timestamp)) {
                val id = msg.id.ifEmpty { fallbackId }
                val existing = merged[id]
                when {
                    existing == null -> merged[id] = msg
                    // A later unread copy never overwrites anything, so the read flag can only go
                    // from false to true. For example, if an id "m1" is unread in one linked
                    // student's inbox and read in another's, the merged entry ends up read.
                    msg.isRead && !existing.isRead -> merged[id] = existing.copy(isRead = true)
                }
            }
        }

        val linkedIds = resolveLinkedStudentIds()
        for (studentId in linkedIds) {
            // Each inbox read has its own try, so one failing student path leaves the messages
            // already collected from the others in place.
            try {
                firestore.collection("users").document(studentId)
                    .collection("messages").get().await()
                    .documents.forEach { doc ->
                        add(parseInboxMessage(doc), doc.id)
                    }
            } catch (e: Exception) {
                Log.w(TAG, "inbox ${studentId}: ${e.message}")
            }
        }

        // The profile is loaded only after the inbox loop and is the sole input that
        // matchesAudience checks each top-level message against.
        val studentProfile = loadBestStudentProfile(linkedIds)
        val authUid = user.uid

        // Top-level coach messages addressed to this student are merged in and copied to the inbox.
        try {
            firestore.collection("messages").get().await().documents.forEach { doc ->
                val data = doc.data ?: return@forEach
                if (!matchesAudience(data, studentProfile)) return@forEach
                val text = (data["body"] as? String)?.trim().orEmpty()
                val mediaType = data["mediaType"] as? String ?: "text"
                val mediaUrl = (data["mediaUrl"] as? String)?.trim().orEmpty()
                val mediaName = (data["mediaName"] as? String)?.trim().orEmpty()
                    // A document with neither body text nor a media URL is dropped before its
                    // timestamp is even converted.
                    if (text.isEmpty() && mediaUrl.isEmpty()) return@forEach
                val timestamp = firestoreTimestampToIso(data["createdAt"])
                if (!isWithinMessageRetention(timestamp)) return@forEach
                val messageId = doc.id
                val existing = merged[messageId]
                if (existing == null) {
                    // Media-only messages get a fixed label, so the displayed text is never empty.
                    val displayText = when {
                        text.isNotEmpty() -> text
                        else -> when (mediaType) {
                            "audio" -> "Audio message"
                            "video" -> "Video message"
                            else -> "Coach message"
                        }
                    }
                    val msg = CoachMessage(
                        id = messageId,
                        content = displayText,
                        timestamp = timestamp,
                        isRead = false,
                        mediaType = mediaType,
                        mediaUrl = mediaUrl,
                        mediaName = mediaName,
                    )
                    merged[messageId] = msg
                    ensureInboxCopy(authUid, msg)
                } else if (existing.mediaUrl.isBlank() && mediaUrl.isNotBlank()) {
                    val enriched =
                        existing.copy(
                            mediaType = mediaType,
                            mediaUrl = mediaUrl,
                            mediaName = mediaName,
                        )
                    merged[messageId] = enriched
                    ensureInboxCopy(authUid, enriched)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "top-level messages: ${e.message}")
        }

        // The sort puts the newest message first, by comparing the timestamp values as they are
        // stored.
        merged.values.sortedByDescending { it.timestamp }
    }

    /*
     * Writes coach messages into Firestore inboxes at users/{uid}/messages/{messageId} and sets their
     * read flag. Per-document failures in both paths are caught and logged as warnings, so one failed
     * write never stops the others.
     */

    private suspend fun ensureInboxCopy(authUid: String, msg: CoachMessage) {
        try {
            val ref = firestore.collection("users").document(authUid).collection("messages").document(msg.id)
            // A blank timestamp is replaced by the current instant in ISO-8601 text.
            val ts = msg.timestamp.ifEmpty { Instant.now().toString() }
            val data = mapOf(
                "id" to msg.id,
                "content" to msg.content,
                "timestamp" to ts,
                "isRead" to msg.isRead,
                "mediaType" to msg.mediaType,
                "mediaUrl" to msg.mediaUrl.takeIf { it.isNotEmpty() },
                "mediaName" to msg.mediaName.takeIf { it.isNotEmpty() }
            )
            // Merge keeps existing fields that this map does not name.
            ref.set(data, SetOptions.merge()).await()
        } catch (e: Exception) {
            Log.w(TAG, "ensureInboxCopy: ${e.message}")
        }
    }

    suspend fun markMessagesAsRead(messageIds: List<String>): Result<Unit> {
        return runCatching {
            // An empty list succeeds without touching Firestore.
            if (messageIds.isEmpty()) return@runCatching
            for (sid in resolveLinkedStudentIds()) {
                for (mid in messageIds) {
                    try {
                        val mRef = firestore.collection("users").document(sid).collection("messages").document(mid)
                        val snap = mRef.get().await()
                        // Firestore update fails on a missing document, so message ids absent from
                        // a student's inbox are skipped.
                        if (snap.exists()) {
                            mRef.update("isRead", true).await()
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "markRead $sid/$mid: ${e.message}")
                    }
                }
            }
        }
    }

    /*
     * Reads a student's diet plans, profile and coach messages from Firestore and converts the raw
     * document maps into domain values. fetchDietPlans resolves the linked student ids, queries
     * dietPlans for them, keys the parsed plans by id and returns them as a Result sorted descending
     * by sortKey. The private helpers pick a profile, test a message's audience against it, parse
     * inbox messages and build a week label. The injected Firestore instance is the only shared state.
     */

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
                    Log.w(TAG, "dietPlans chunk: ${e.message}")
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

    private fun parseInboxMessage(doc: DocumentSnapshot): CoachMessage? {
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

    /*
     * Maps Firestore documents into domain objects for a student app, chiefly to work out the current
     * payment status. fetchPaymentInfo goes through the linked student ids in order. For each id it
     * first reads the newest payments subcollection document by dueDate, and only if that yields
     * nothing does it read payment fields from the user document itself. The first id that produces a
     * PaymentInfo ends the search. Due dates are compared as ISO strings, and a past due date marks an
     * unpaid record overdue.
     */

    /**
     * Returns null only when the snapshot has no data; each missing or non-string field becomes an
     * empty string instead of failing.
     */
    private fun parseDietPlan(doc: DocumentSnapshot): DietPlan? {
        val data = doc.data ?: return null
        return DietPlan(
            id = doc.id,
            studentId = data["studentId"] as? String ?: "",
            title = data["title"] as? String ?: "",
            meals = data["meals"] as? String ?: "",
            notes = data["notes"] as? String ?: "",
            weekLabel = dietWeekLabel(data),
            progressNote = data["progressNote"] as? String ?: "",
            updatedAt = firestoreTimestampToIso(data["updatedAt"]),
            createdAt = firestoreTimestampToIso(data["createdAt"]),
        )
    }

    /**
     * Blank or unparseable timestamps count as retained; otherwise the instant must be newer than
     * 30 days before now, so one 31 days old returns false.
     */
    private fun isWithinMessageRetention(timestamp: String): Boolean {
        if (timestamp.isBlank()) return true
        val msgInstant = runCatching { Instant.parse(timestamp) }.getOrNull() ?: return true
        return msgInstant.isAfter(Instant.now().minus(30, ChronoUnit.DAYS))
    }

    /**
     * Firestore Timestamps become ISO-8601 UTC instants, strings pass through unchanged, and
     * anything else, including null, becomes empty.
     */
    private fun firestoreTimestampToIso(value: Any?): String {
        return when (value) {
            is Timestamp -> value.toDate().toInstant().toString()
            is String -> value
            else -> ""
        }
    }

    /**
     * Falls back from updatedAt to createdAt to the document id, so a plan with neither timestamp
     * still gets a non-empty key.
     */
    private fun DietPlan.sortKey(): String =
        updatedAt.ifEmpty { createdAt }.ifEmpty { id }

    suspend fun fetchPaymentInfo(): Result<PaymentInfo?> {
        return try {
            val linkedIds = resolveLinkedStudentIds()
            // ISO yyyy-MM-dd form, so comparing due dates as strings matches calendar order.
            val today = LocalDate.now().toString()
            var result: PaymentInfo? = null
            for (studentId in linkedIds) {
                try {
                    val paymentSnap = firestore.collection("users")
                        .document(studentId)
                        .collection("payments")
                        .orderBy("dueDate", Query.Direction.DESCENDING)
                        .limit(1)
                        .get()
                        .await()
                    val paymentDoc = paymentSnap.documents.firstOrNull()
                    if (paymentDoc != null) {
                        // A payment document without data skips this student entirely.
                        val pd = paymentDoc.data ?: continue
                        // Keeping ten characters cuts a stored time part, so only the date takes
                        // part in the comparison with today.
                        val dueDate = ((pd["dueDate"] as? String ?: "").trim()).take(10)
                        // An explicit status wins; otherwise the isPaid flag chooses between paid
                        // and pending.
                        var status = pd["status"] as? String
                            ?: if (pd["isPaid"] == true) "paid" else "pending"
                        if (status != "paid" && dueDate.isNotEmpty() && dueDate < today) {
                            status = "overdue"
                        }
                        // amountDue is preferred over amount, any numeric type is accepted, and
                        // 999.0 is used when neither is present.
                        val amount = (pd["amountDue"] as? Number)?.toDouble()
                            ?: (pd["amount"] as? Number)?.toDouble()
                            ?: 999.0
                        val upiId = (pd["upiId"] as? String).orEmpty().trim()
                        result = PaymentInfo(
                            amountDue = amount,
                            dueDate = dueDate,
                            upiId = upiId,
                            merchantName = (pd["merchantName"] as? String).orEmpty().ifBlank { "Sample Gym" },
                            isPaid = status == "paid",
                            status = status,
                        )
                    }
                } catch (e: Exception) {
                    // A failing subcollection query is only logged and treated as empty, so the
                    // user-document fallback still runs.
                    Log.w(TAG, "payments subcollection: ${e.message}")
                }
                // A subcollection result stops the search before the user document is read.
                if (result != null) break
                // Fall back to the payment fields stored on the user document.
                val snap = firestore.collection("users").document(studentId).get().await()
                if (!snap.exists()) continue
                var status = snap.getString("paymentStatus") ?: "pending"
                val dueDate = (snap.getString("paymentDueDate") ?: "").trim().take(10)
                if (status != "paid" && dueDate.isNotEmpty() && dueDate < today) {
                    status = "overdue"
                }
                // A paid user document reports zero as the amount.
                if (status == "paid") {
                    result = PaymentInfo(
                        amountDue = 0.0,
                        dueDate = dueDate,
                        upiId = (snap.getString("upiId") ?: "").trim(),
                        merchantName = "Sample Gym",
                        isPaid = true,
                        status = "paid",
                    )
                    break
                }
                // The amount may be stored as a double or an integer, so both getters are tried
                // before the default.
                val amount = snap.getDouble("paymentAmount") ?: snap.getLong("paymentAmount")?.toDouble() ?: 999.0
                result = PaymentInfo(
                    amountDue = amount,
                    dueDate = dueDate,
                    upiId = (snap.getString("upiId") ?: "").trim(),
                    merchantName = "Sample Gym",
                    isPaid = false,
                    status = status,
                )
                // Any existing user document yields a result, so later ids are never read.
                break
            }
            // Succeeds with null when no id produced a result, including when there are no linked
            // ids.
            Result.success(result)
        } catch (e: Throwable) {
            // Errors outside the per-student try, such as reading a user document, fail the whole
            // fetch.
            Result.failure(e)
        }
    }

    /*
     * Loads the signed-in student's coaching challenges from Firestore and marks which ones the
     * student has joined and at what rank. fetchChallenges first gets the student's linked ids and
     * profile context. It then queries the challenges and reads each one's participants subcollection
     * in turn. Cancelled and off-batch challenges are dropped. Any thrown error, including a missing
     * sign-in, is caught by runCatching and returned as a failed Result.
     */

    // Finds the signed-in student's linked ids and profile, queries the challenges,
    // reads each challenge's participants, and returns the challenges sorted.
    suspend fun fetchChallenges(): Result<List<Challenge>> = runCatching {
        // error throws IllegalStateException, which runCatching turns into Result.failure instead
        // of propagating.
        val user = auth.currentUser ?: error("Not signed in")
        val linkedIds = resolveLinkedStudentIds()
        val studentContext = loadStudentContext(linkedIds)
        val coachId = studentContext.coachId
        val batchId = studentContext.batchId
        // The auth email takes precedence over the profile email; if the result is empty,
        // participants are matched by id only.
        val email = (user.email ?: studentContext.email).trim().lowercase()

        // With a blank coachId, every challenge in the collection is read unfiltered.
        val snap = if (coachId.isNotBlank()) {
            firestore.collection("challenges").whereEqualTo("coachId", coachId).get().await()
        } else {
            firestore.collection("challenges").get().await()
        }
        // Each document becomes a Challenge or null (dropped). The final sort puts active
        // challenges first (false sorts before true), then enrolled ones, then ascending endDate
        // compared as strings.
        snap.documents.mapNotNull { doc ->
                val data = doc.data ?: return@mapNotNull null
                // A missing status counts as active; only the exact value "cancelled" is excluded.
                val status = data["status"] as? String ?: "active"
                if (status == "cancelled") return@mapNotNull null
                val audience = data["audience"] as? String ?: "all"
                val challengeBatchId = data["batchId"] as? String ?: ""
                // One extra awaited read per challenge, done sequentially, so N challenges cost
                // N+1 round trips.
                val participantsSnap = firestore.collection("challenges").document(doc.id)
                    .collection("participants").get().await()
                // The descending score order with name tie-break makes list position equal to
                // leaderboard rank.
                val participants = participantsSnap.documents.mapNotNull { parseParticipant(it) }
                    .sortedWith(compareByDescending<ChallengeParticipant> { it.score }.thenBy { it.displayName })
                val isEnrolled = participants.any { p ->
                    linkedIds.contains(p.id) || linkedIds.contains(p.studentId) || linkedIds.contains(p.authUserId) ||
                        (email.isNotEmpty() && p.email.equals(email, ignoreCase = true))
                }
                // For example, with audience "batch", challenge batch "B2", student batch "B1" and
                // no enrollment, the challenge is dropped. If either batch id is blank, it is
                // kept.
                val batchAllowed = audience != "batch" || challengeBatchId.isBlank() || batchId.isBlank() || challengeBatchId == batchId || isEnrolled
                if (!batchAllowed) return@mapNotNull null
                val myIds = linkedIds.toSet()
                // The first match wins. Index 2 gives myRank 3, and -1 gives null.
                val myIndex = participants.indexOfFirst { p ->
                    myIds.contains(p.id) || myIds.contains(p.studentId) || myIds.contains(p.authUserId) ||
                        (email.isNotEmpty() && p.email.equals(email, ignoreCase = true))
                }
                Challenge(
                    id = doc.id,
                    coachId = data["coachId"] as? String ?: "",
                    title = data["title"] as? String ?: "Challenge",
                    description = data["description"] as? String ?: "",
                    metricType = data["metricType"] as? String ?: "steps",
                    goalValue = (data["goalValue"] as? Number)?.toDouble() ?: 0.0,
                    startDate = data["startDate"] as? String ?: "",
                    endDate = data["endDate"] as? String ?: "",
                    status = status,
                    audience = audience,
                    batchId = challengeBatchId,
                    participants = participants,
                    joined = isEnrolled,
                    myRank = if (myIndex >= 0) myIndex + 1 else null,
                )
            }.sortedWith(
                compareBy<Challenge> { it.status != "active" }
                    .thenByDescending { it.joined }
                    .thenBy { it.endDate }
            )
    }

    /*
     * Enrolls the signed-in user in a challenge by writing to that challenge's participants
     * subcollection in Firestore. It gathers the user's linked ids and profile first, then reads every
     * existing participant to find a match before deciding whether to create a new entry or refresh an
     * old one.
     */

    /**
     * All failures, including a missing signed-in user and Firestore errors, come back as
     * Result.failure instead of being thrown.
     */
    suspend fun joinChallenge(challengeId: String): Result<Unit> =
        runCatching { joinChallengeInternal(challengeId) }

    private suspend fun joinChallengeInternal(challengeId: String) {
        val user = checkNotNull(auth.currentUser) { "Not signed in" }
        val linkedIds = resolveLinkedStudentIds()
        val profile = loadStudentContext(linkedIds)
        val email = (user.email ?: profile.email).trim().lowercase(Locale.ROOT)
        val displayName = user.displayName?.takeIf { it.isNotBlank() } ?: profile.name.ifBlank { "Student" }
        // Prefer a linked student id other than the auth uid.
        val participantId = linkedIds.firstOrNull { it != user.uid } ?: user.uid

        // Fetches the whole participants subcollection and matches in memory, so the read grows
        // with the number of participants.
        val snapshot = firestore
            .collection("challenges")
            .document(challengeId)
            .collection("participants")
            .get()
            .await()
        // Detect an existing participant by any linked id or email to avoid duplicates.
        val existing = snapshot.documents.firstOrNull { document ->
            linkedIds.contains(document.id) ||
                linkedIds.contains(document.getString("authUserId")) ||
                linkedIds.contains(document.getString("studentId")) ||
                (
                    email.isNotEmpty() &&
                        document.getString("email")?.equals(email, ignoreCase = true) == true
                    )
        }

        // Creates a fresh document keyed by participantId, with the score set to 0.0 and the join
        // time taken from the server clock.
        if (existing == null) {
            firestore
                .collection("challenges")
                .document(challengeId)
                .collection("participants")
                .document(participantId)
                .set(
                    mapOf(
                        "studentId" to participantId,
                        "authUserId" to user.uid,
                        "linkedUserIds" to linkedIds,
                        "displayName" to displayName,
                        "email" to email,
                        "joinedAt" to FieldValue.serverTimestamp(),
                        "score" to 0.0,
                        "lastScoredAt" to null,
                    ),
                )
                .await()
            return
        }

        // Merging keeps the existing score, joinedAt and studentId and only refreshes the identity
        // fields, under the matched document's own id.
        firestore
            .collection("challenges")
            .document(challengeId)
            .collection("participants")
            .document(existing.id)
            .set(
                mapOf(
                    "authUserId" to user.uid,
                    "linkedUserIds" to linkedIds,
                    "displayName" to displayName,
                    "email" to email,
                ),
                SetOptions.merge(),
            )
            .await()
    }

    /*
     * Recomputes the signed-in user's score for a challenge stored in Firestore and writes it onto
     * their participant entry. The score method runs in a fixed order: resolve linked ids, join, read
     * the challenge's dates and metric, sum metrics, find the matching participant, then merge the
     * score. Student context comes from each linked user document, keeping the first non-blank value
     * for each field.
     */

    /**
     * Every thrown error, including not signed in, a missing challenge or date, or no matching
     * participant, ends up as a failed Result instead of escaping.
     */
    suspend fun updateMyChallengeScore(challengeId: String): Result<Double> = runCatching {
        val user = auth.currentUser ?: error("Not signed in")
        val linkedIds = resolveLinkedStudentIds()

        // Runs before the participants are read, so any entry it creates is visible to the lookup
        // below.
        joinChallengeInternal(challengeId)

        val challengeDoc = firestore.collection("challenges")
            .document(challengeId)
            .get()
            .await()
        val challengeData = challengeDoc.data ?: error("Challenge not found")

        // A missing or non-string metric falls back to "steps", while missing dates abort the
        // update.
        val metricType = challengeData["metricType"] as? String ?: "steps"
        val startDate = challengeData["startDate"] as? String ?: error("Missing start date")
        val endDate = challengeData["endDate"] as? String ?: error("Missing end date")

        val total = sumMetricsForRange(linkedIds, metricType, startDate, endDate)

        val participants = firestore.collection("challenges")
            .document(challengeId)
            .collection("participants")
            .get()
            .await()
            .documents
        // An empty e-mail turns off the e-mail match below, so a blank address never matches a
        // blank field.
        val email = user.email?.trim()?.lowercase().orEmpty()
        // The participant entry belongs to this user if it references any linked id or the user's e-mail
        val myDoc = participants.firstOrNull { doc ->
            doc.id in linkedIds ||
                doc.getString("authUserId") in linkedIds ||
                doc.getString("studentId") in linkedIds ||
                (
                    email.isNotEmpty() &&
                        doc.getString("email")?.equals(email, ignoreCase = true) == true
                    )
        } ?: error("Not joined")

        // Merge keeps the participant's other fields, such as a name, and overwrites only these
        // four.
        firestore.collection("challenges")
            .document(challengeId)
            .collection("participants")
            .document(myDoc.id)
            .set(
                mapOf(
                    "score" to total,
                    "lastScoredAt" to FieldValue.serverTimestamp(),
                    "linkedUserIds" to linkedIds,
                    "authUserId" to user.uid
                ),
                SetOptions.merge()
            )
            .await()

        total
    }

    /**
     * The e-mail starts from the auth account, so user documents supply it only when the account
     * has none.
     */
    private suspend fun loadStudentContext(linkedIds: List<String>): StudentContext {
        var coachId = ""
        var batchId = ""
        var name = ""
        var email = auth.currentUser?.email?.trim()?.lowercase().orEmpty()

        // Fill each field from the first linked user document that has it
        linkedIds.forEach { uid ->
            val snap = firestore.collection("users").document(uid).get().await()
            // A missing user document is skipped, and an empty id list leaves every field blank
            // except the account e-mail.
            if (!snap.exists()) return@forEach
            if (coachId.isBlank()) coachId = snap.getString("coachId").orEmpty()
            if (batchId.isBlank()) batchId = snap.getString("batchId").orEmpty()
            if (name.isBlank()) name = snap.getString("name").orEmpty()
            if (email.isBlank()) email = snap.getString("email")?.trim()?.lowercase().orEmpty()
        }

        return StudentContext(coachId, batchId, name, email)
    }

    private data class StudentContext(
        val coachId: String = "",
        val batchId: String = "",
        val name: String = "",
        val email: String = "",
    )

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

    companion object {
        private const val TAG = "SyncRepository"
    }
}
