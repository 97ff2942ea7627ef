/*
 * Adds newest-start-date-first ordering as a tie-breaker after a wrapped comparator.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.Challenge

internal class ChallengeStartDateDescendingComparator(private val previousComparator: Comparator<Challenge>) :
    Comparator<Challenge> {
    /**
     * Dates compare as strings, so the order is chronological only for zero-padded formats such as
     * ISO dates.
     */
    override fun compare(a: Challenge, b: Challenge): Int =
        previousComparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
            b.startDate,
            a.startDate
        )
}
