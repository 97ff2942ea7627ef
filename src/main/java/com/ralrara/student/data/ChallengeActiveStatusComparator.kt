/*
 * Puts challenges whose status is exactly "active" first, since compareValues sorts false before
 * true.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.Challenge

internal class ChallengeActiveStatusComparator : Comparator<Challenge> {
    override fun compare(a: Challenge, b: Challenge): Int =
        compareValues(
            a.status != "active",
            b.status != "active"
        )
}
