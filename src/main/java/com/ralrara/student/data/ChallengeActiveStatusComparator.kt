/*
 * Puts challenges whose status is exactly "active" first, since compareValues sorts false before
 * true.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.Challenge

internal class ChallengeActiveStatusComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as Challenge).status != "active",
            (b as Challenge).status != "active"
        )
}
