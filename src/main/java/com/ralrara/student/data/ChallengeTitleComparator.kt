/*
 * Sorts challenges by title ascending, used only when the wrapped comparator (for example active
 * status) returns zero.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.Challenge

internal class ChallengeTitleComparator(private val previousComparator: Comparator<Challenge>) : Comparator<Challenge> {
    override fun compare(a: Challenge, b: Challenge): Int =
        previousComparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
            a.title,
            b.title
        )
}
