/*
 * Orders challenge participants by score, highest first, by passing b before a to compareValues.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.ChallengeParticipant

internal class ChallengeParticipantScoreComparator : Comparator<ChallengeParticipant> {
    override fun compare(a: ChallengeParticipant, b: ChallengeParticipant): Int =
        compareValues(
            b.score,
            a.score
        )
}
