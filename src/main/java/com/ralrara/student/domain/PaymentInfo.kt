/*
 * Holds payment details and derives the overdue and needs-payment flags from isPaid plus the
 * status text, which is compared case-insensitively.
 */
package com.ralrara.student.domain

data class PaymentInfo(
    val amountDue: Double = 999.0,
    val dueDate: String = "",
    val upiId: String = "",
    val merchantName: String = "Example Gym",
    val isPaid: Boolean = false,
    val status: String = "pending"
) {
    val isOverdue: Boolean get() = !isPaid && status.equals("overdue", ignoreCase = true)
    /**
     * A paid record never needs payment, whatever its status says.
     */
    val needsPayment: Boolean get() = !isPaid && (status.equals("pending", ignoreCase = true) || isOverdue)
}
