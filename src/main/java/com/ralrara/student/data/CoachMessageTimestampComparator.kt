/*
 * Orders coach messages newest first by comparing timestamps with b and a swapped.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.CoachMessage

internal class CoachMessageTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as CoachMessage).timestamp, (a as CoachMessage).timestamp)
}
