/*
 * Recomputes the signed-in user's score for a challenge stored in Firestore and writes it onto
 * their participant entry. The score method runs in a fixed order: resolve linked ids, join, read
 * the challenge's dates and metric, sum metrics, find the matching participant, then merge the
 * score. Student context comes from each linked user document, keeping the first non-blank value
 * for each field.
 */
package com.ralrara.student.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class SyncRepository(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore
) {

    companion object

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
                ((doc.getString("authUserId") in linkedIds) == true) ||
                ((doc.getString("studentId") in linkedIds) == true) ||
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
}
