/*
 * Writes the device's FCM token into Firestore "users" documents with server timestamps. The merge
 * keeps the documents' other fields intact. `registerCurrentDevice` fetches the current token
 * itself and reports any failure through Result. `saveToken` receives a token from `onNewToken`,
 * does nothing when nobody is signed in, and tolerates a failed link lookup. Both write to every
 * linked student id, or to the signed-in user's own uid when none resolve.
 */
package com.ralrara.student.messaging

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.ralrara.student.data.SyncRepository
import kotlinx.coroutines.tasks.await

object PushTokenRepository {
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()

    suspend fun registerCurrentDevice(): Result<Unit> = runCatching {
        // `checkNotNull` throws IllegalStateException, which `runCatching` turns into a failed
        // Result carrying "Not signed in".
        val user = checkNotNull(auth.currentUser) { "Not signed in" }
        // `await` suspends until the token Task completes and rethrows its failure.
        val token = FirebaseMessaging.getInstance().token.await()
        // Unlike in `saveToken`, a failed lookup here fails the whole Result.
        val targetIds = SyncRepository().resolveLinkedStudentIds().ifEmpty { listOf(user.uid) }
        // Documents are written one after another, and the loop stops at the first failed write,
        // leaving later ids unwritten.
        for (studentId in targetIds) {
            firestore.collection("users")
                .document(studentId)
                .set(
                    mapOf(
                        "fcmToken" to token,
                        "fcmTokenUpdatedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                )
                .await()
        }
    }

    suspend fun saveToken(token: String) {
        // Without a signed-in user, the token is not stored anywhere.
        val user = auth.currentUser ?: return
        // Falls back to the signed-in user's own document when no linked students resolve.
        val targetIds = runCatching {
            SyncRepository().resolveLinkedStudentIds()
        }.getOrDefault(emptyList()).ifEmpty { listOf(user.uid) }
        for (studentId in targetIds) {
            firestore.collection("users")
                .document(studentId)
                .set(
                    mapOf(
                        "fcmToken" to token,
                        "fcmTokenUpdatedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                )
                .await()
        }
    }
}
