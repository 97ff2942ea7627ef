/*
 * Adds display name as an ascending tie-breaker after a wrapped comparator, such as score
 * ordering.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.ChallengeParticipant

internal class ChallengeParticipantDisplayNameComparator(private val previousComparator: Comparator<ChallengeParticipant>) :
    Comparator<ChallengeParticipant> {
    /**
     * Only a zero from previousComparator reaches the name comparison.
     */
    override fun compare(a: ChallengeParticipant, b: ChallengeParticipant): Int =
        previousComparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
            a.displayName,
            b.displayName
        )
}
