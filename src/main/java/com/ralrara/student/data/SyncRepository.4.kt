/*
 * Builds the signed-in student's list of coach messages from Firestore by merging two sources into
 * one map keyed by message id. Inbox documents of each linked student are read first. Top-level
 * messages then only add ids not seen yet, or fill in media on entries that have none. A failure
 * reading any one source is logged and skipped. Only a missing signed-in user fails the whole
 * Result.
 */
package com.ralrara.student.data

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.domain.CoachMessage
import kotlinx.coroutines.tasks.await

@Suppress("UNCHECKED_CAST")
class SyncRepository(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val life: SyncRepositoryLife,
    private val trainingSync: SyncRepositoryTeval,
    private val dailyFood: SyncRepositoryNutrition,
) {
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
                        text = displayText,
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

    companion object {
        private const val TAG = "SyncRepository"
    }
}
