/*
 * Orders coach messages newest first by comparing timestamps with b and a swapped.
 */
package com.ralrara.student.data

import com.ralrara.student.domain.CoachMessage

internal class CoachMessageTimestampComparator : Comparator<CoachMessage> {
    override fun compare(a: CoachMessage, b: CoachMessage): Int =
        compareValues(b.timestamp, a.timestamp)
}
