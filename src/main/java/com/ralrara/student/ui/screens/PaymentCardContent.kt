/*
 * Renders a payment card from one PaymentInfo: a status label, the amount, an optional due date,
 * the payee and UPI ID, and a QR code for unpaid bills. The isPaid flag sets the colours and
 * wording, and decides whether the due line and QR code appear. The QR code encodes a UPI payment
 * URI built from the same fields.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralrara.student.domain.PaymentInfo
import com.ralrara.student.ui.components.QrCodeImage

/**
 * Declared on ColumnScope, so it can only be called inside a Column, where it adds its own padded,
 * centred inner Column.
 */
@Composable
fun ColumnScope.PaymentCardContent(paymentInfo: PaymentInfo, statusLabel: String) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The status text uses the primary colour once paid and the error colour while unpaid.
        Text(
            text = statusLabel,
            color = if (paymentInfo.isPaid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (paymentInfo.isPaid) "Amount" else "Amount Due",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
        // The amount is shown with toInt(), so any fraction in amountDue is dropped from the
        // label.
        Text(
            text = "₹${paymentInfo.amountDue.toInt()}",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.displayMedium
        )
        // The due line shows only for unpaid bills that have a non-blank date, and isOverdue
        // switches the wording to "Was due".
        if (paymentInfo.dueDate.isNotBlank() && !paymentInfo.isPaid) {
            Text(
                text = if (paymentInfo.isOverdue) "Was due: ${paymentInfo.dueDate}" else "Due by: ${paymentInfo.dueDate}",
                color = MaterialTheme.colorScheme.error
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            text = "Pay to",
            color = Color.White.copy(alpha = 0.85f),
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = paymentInfo.merchantName,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "UPI ID",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        
        // Wrapping the UPI ID lets the user select and copy it.
        SelectionContainer {
            PaymentUpiId(paymentInfo)
        }
        
        // The QR code needs a UPI ID to pay to. It is left out for paid bills.
        if (!paymentInfo.isPaid && paymentInfo.upiId.isNotBlank()) {
            Spacer(Modifier.height(24.dp))
            // Constructing UPI deep link
            val amountParam = if (paymentInfo.amountDue > 0) "&am=${paymentInfo.amountDue}" else ""
            // With an amount of zero or less, the am parameter is omitted. Otherwise it carries
            // the full amountDue value, not the whole number shown above.
            val upiUri = "upi://pay?pa=${paymentInfo.upiId}&pn=${paymentInfo.merchantName}${amountParam}&cu=INR"
            QrCodeImage(
                uri = upiUri
            )
        }
    }
}
