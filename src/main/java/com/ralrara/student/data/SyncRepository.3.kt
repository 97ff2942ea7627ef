/*
 * Reads the signed-in user's student profile from the Firestore users collection and merges it
 * into one StudentProfile. fetchStudentProfile seeds the profile from the auth account, then walks
 * each resolved document id in order. Every field passes through pickString or pickDouble, so
 * earlier values are kept and only empty ones are filled. Failures are returned inside Result
 * rather than thrown.
 */
package com.ralrara.student.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.domain.StudentProfile
import kotlinx.coroutines.tasks.await

class SyncRepository(
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
) {
    companion object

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
                id = user.uid,
                fullName = user.displayName ?: "",
                email = user.email ?: "",
            )

            for (profileId in profileIds) {
                val snap = firestore.collection("users").document(profileId).get().await()
                // Missing documents, or ones with null data, leave the profile unchanged.
                if (!snap.exists()) continue

                val data = snap.data ?: continue
                // id is always reset to the signed-in uid, whichever document supplied the other
                // fields.
                mergedProfile = mergedProfile.copy(
                    id = user.uid,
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
}
