/*
 * Sorts challenges by title ascending, used only when the wrapped comparator (for example active
 * status) returns zero.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.Challenge

internal class ChallengeTitleComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        previousComparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
            (a as Challenge).title,
            (b as Challenge).title
        )
}
