/*
 * Orders challenge participants by score, highest first, by passing b before a to compareValues.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.ChallengeParticipant

internal class ChallengeParticipantScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (b as ChallengeParticipant).score,
            (a as ChallengeParticipant).score
        )
}
