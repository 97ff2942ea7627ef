/*
 * Enrolls the signed-in user in a challenge by writing to that challenge's participants
 * subcollection in Firestore. It gathers the user's linked ids and profile first, then reads every
 * existing participant to find a match before deciding whether to create a new entry or refresh an
 * old one.
 */
package com.ralrara.student.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.util.Locale

class SyncRepository(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
) {
    companion object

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
}
