/*
 * Pushes a signed-in student's health metrics and profile details into Firestore. syncToCoach
 * checks that the payload belongs to the current user and is not empty, and refreshes the ID
 * token. It then writes one new healthMetrics document per metric through write batches,
 * committing every 400 entries. syncStudentProfile builds a merge map of trimmed profile fields,
 * writes it to each target users document, and then updates the auth display name if it differs.
 * Both wrap their work in runCatching, so any failure comes back as a failed Result instead of
 * being thrown.
 */
package com.ralrara.student.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralrara.student.domain.CloudSyncPayload
import kotlinx.coroutines.tasks.await
import java.time.Instant
import java.util.Date

class SyncRepository(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore
) {
    companion object {
        private const val TAG = "SyncRepository"
    }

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

        // Any source other than "healthkit" is stored as "health_connect"
        val sourceString = when (payload.source) {
            "healthkit" -> "healthkit"
            else -> "health_connect"
        }

        // Instant.parse accepts only ISO-8601 instant text with an offset, such as a trailing Z.
        // Any text it cannot parse falls back to the device's current time, so a bad
        // clientSyncedAt never fails the sync.
        val clientSyncedAt = try {
            Timestamp(Date.from(java.time.Instant.parse(payload.clientSyncedAt)))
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
                Timestamp(Date.from(java.time.Instant.parse(metric.recordedAt)))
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
        profile: com.ralrara.student.domain.StudentProfile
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
}
