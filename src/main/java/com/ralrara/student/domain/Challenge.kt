/*
 * Holds a challenge set by a coach, with its participants and the current user's join state and
 * rank.
 */
package com.ralrara.student.domain

data class Challenge(
    val id: String = "",
    val coachId: String = "",
    val title: String = "",
    val description: String = "",
    val metricType: String = "steps",
    val goalValue: Double = 0.0,
    val startDate: String = "",
    val endDate: String = "",
    val status: String = "active",
    val audience: String = "all",
    val batchId: String = "",
    val participants: List<ChallengeParticipant> = emptyList(),
    val joined: Boolean = false,
    val myRank: Int? = null
) {
    /**
     * Any metricType other than calories_burned or sleep, including the steps default, shows as
     * Steps.
     */
    val metricLabel: String get() = when (metricType) {
        "calories_burned" -> "Calories"
        "sleep" -> "Sleep"
        else -> "Steps"
    }
}
