/*
 * Builds versioned sync payloads and links the signed-in account to student records in the
 * Firestore users collection. Both lookups trim and lowercase the current user's email, then query
 * users for docs with that email and role student, so a stored email with other casing or spaces
 * will not match. Linking reads the roster, picks a donor doc, reads the user's own doc, and
 * merges only the fields that are missing or blank there.
 */
package com.ralrara.student.data

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralrara.student.domain.CloudSyncPayload
import com.ralrara.student.domain.HealthReading
import java.time.Instant
import kotlinx.coroutines.tasks.await

/**
 * Builds cloud sync payloads and performs Firestore reads and writes for the signed-in user.
 */
class SyncRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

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

    companion object {
        private const val TAG = "SyncRepository"
    }
}
