/*
 * Shows the student's payment under a top bar with a back arrow: a card with the status, amount,
 * payee, UPI ID and QR code drawn by PaymentCardContent, or a short hint when no payment is known
 * yet. The status label is chosen here from the payment's flags. PaymentUpiId draws the UPI ID
 * line that PaymentCardContent places inside a selection container. The screen keeps no state of
 * its own.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrara.student.domain.PaymentInfo

/**
 * payment is null until the payment record has loaded, or when the coach has set none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentScreen(
    payment: PaymentInfo?,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Payment") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            if (payment == null) {
                Text(
                    "No payment information yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Paid wins over overdue, which wins over the plain due label.
                val statusLabel = when {
                    payment.isPaid -> "PAID"
                    payment.isOverdue -> "OVERDUE"
                    else -> "PAYMENT DUE"
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    // The card's own column keeps to the start, so this one centres the content.
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        PaymentCardContent(payment, statusLabel)
                    }
                }
            }
        }
    }
}

/**
 * Only the UPI ID itself, so a surrounding selection container copies nothing else.
 */
@Composable
fun PaymentUpiId(paymentInfo: PaymentInfo) {
    Text(
        text = paymentInfo.upiId,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyLarge,
    )
}
