/*
 * Loads the signed-in student's coaching challenges from Firestore and marks which ones the
 * student has joined and at what rank. fetchChallenges first gets the student's linked ids and
 * profile context. It then queries the challenges and reads each one's participants subcollection
 * in turn. Cancelled and off-batch challenges are dropped. Any thrown error, including a missing
 * sign-in, is caught by runCatching and returned as a failed Result.
 */
package com.ralrara.student.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.domain.Challenge
import com.ralrara.student.domain.ChallengeParticipant
import kotlinx.coroutines.tasks.await

class SyncRepository(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
) {
    companion object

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
                if (audience == "batch" && challengeBatchId.isNotBlank() && batchId.isNotBlank() && challengeBatchId != batchId) {
                    // different batch
                }
                // One extra awaited read per challenge, done sequentially, so N challenges cost
                // N+1 round trips.
                val participantsSnap = firestore.collection("challenges").document(doc.id)
                    .collection("participants").get().await()
                // The descending score order with name tie-break makes list position equal to
                // leaderboard rank.
                val participants = participantsSnap.documents.mapNotNull { parseParticipant(it) }
                    .sortedWith(compareByDescending<ChallengeParticipant> { it.score }.thenBy { it.name })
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
                    isEnrolled = isEnrolled,
                    myRank = if (myIndex >= 0) myIndex + 1 else null,
                )
            }.sortedWith(
                compareBy<Challenge> { it.status != "active" }
                    .thenByDescending { it.isEnrolled }
                    .thenBy { it.endDate }
            )
    }
}
