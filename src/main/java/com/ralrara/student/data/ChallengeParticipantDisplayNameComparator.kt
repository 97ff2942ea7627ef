/*
 * Adds display name as an ascending tie-breaker after a wrapped comparator, such as score
 * ordering.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.ChallengeParticipant

internal class ChallengeParticipantDisplayNameComparator<T>(private val previousComparator: Comparator<T>) :
    Comparator<T> {
    /**
     * Only a zero from previousComparator reaches the name comparison.
     */
    override fun compare(a: T, b: T): Int =
        previousComparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
            (a as ChallengeParticipant).displayName,
            (b as ChallengeParticipant).displayName
        )
}
