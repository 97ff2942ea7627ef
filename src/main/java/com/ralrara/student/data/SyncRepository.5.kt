/*
 * Writes coach messages into Firestore inboxes at users/{uid}/messages/{messageId} and sets their
 * read flag. Per-document failures in both paths are caught and logged as warnings, so one failed
 * write never stops the others.
 */
package com.ralrara.student.data

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralrara.student.domain.CoachMessage
import java.time.Instant
import kotlinx.coroutines.tasks.await

class SyncRepository(private val firestore: FirebaseFirestore) {
    
    companion object {
        private const val TAG = "SyncRepository"
    }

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

}
