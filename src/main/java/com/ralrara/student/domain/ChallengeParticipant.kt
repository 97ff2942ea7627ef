/*
 * Holds one student's entry in a challenge; score sets the highest-first order in the participant
 * comparators.
 */
package com.ralrara.student.domain

data class ChallengeParticipant(
    val id: String = "",
    val studentId: String = "",
    val authUserId: String = "",
    val displayName: String = "",
    val email: String = "",
    val score: Double = 0.0,
    val joinedAt: String = "",
    val lastScoredAt: String = ""
)
