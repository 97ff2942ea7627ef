/*
 * The home screen after log-in. It greets the user, steps the selected day back and forth, and
 * shows that day's steps, calories, heart rate and sleep from the snapshot the caller passes. A
 * bell in the top bar carries the unread coach-message count, and a payment card appears when a
 * payment is due. Below the figures come refresh and sync actions, then buttons to every other
 * screen and log-out. The screen keeps no state: status lines show whatever messages the caller
 * sets, and every tap goes out through a callback.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrara.student.domain.DailyHealthSnapshot
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * darkTheme is accepted for the caller's sake but not used: the colours come from MaterialTheme.
 * paymentOverdue only changes the payment card's wording, and the card shows only when
 * paymentNeedsCheckout is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    userName: String,
    selectedDate: LocalDate,
    snapshot: DailyHealthSnapshot,
    loading: Boolean,
    syncingCoach: Boolean,
    lastSyncMessage: String?,
    healthRefreshMessage: String?,
    error: String?,
    isDemoData: Boolean,
    unreadCoachMessages: Int,
    paymentNeedsCheckout: Boolean,
    paymentOverdue: Boolean,
    darkTheme: Boolean,
    onSelectDate: (LocalDate) -> Unit,
    onRefreshHealth: () -> Unit,
    onSyncNow: () -> Unit,
    onLogout: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenDietPlan: () -> Unit,
    onOpenPayment: () -> Unit,
    onOpenChallenges: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenHealthPermissions: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dashboard") },
                actions = {
                    IconButton(onClick = onOpenNotifications) {
                        // The badge is drawn only when there is something unread.
                        if (unreadCoachMessages > 0) {
                            BadgedBox(badge = { Badge { Text("$unreadCoachMessages") } }) {
                                Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                            }
                        } else {
                            Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                        }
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
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Hi, $userName",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                IconButton(onClick = { onSelectDate(selectedDate.minusDays(1)) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous day")
                }
                Text(
                    selectedDate.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy")),
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = { onSelectDate(selectedDate.plusDays(1)) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next day")
                }
            }

            if (paymentNeedsCheckout) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenPayment),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                ) {
                    Text(
                        if (paymentOverdue) "Payment overdue — please pay now" else "Payment due",
                        modifier = Modifier.padding(16.dp),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            if (isDemoData) {
                Text("Showing demo data", color = MaterialTheme.colorScheme.tertiary)
            }
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatRow("Steps", "${snapshot.steps}")
                    StatRow("Calories", "${snapshot.caloriesBurned} kcal")
                    StatRow("Heart rate", "${snapshot.heartRate} bpm")
                    StatRow("Sleep", "%.1f h".format(snapshot.sleepHours))
                }
            }

            lastSyncMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            healthRefreshMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Button(onClick = onRefreshHealth, modifier = Modifier.fillMaxWidth()) {
                Text("Refresh health data")
            }
            Button(
                onClick = onSyncNow,
                enabled = !syncingCoach,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (syncingCoach) "Syncing…" else "Sync to coach")
            }

            OutlinedButton(onClick = onOpenDietPlan, modifier = Modifier.fillMaxWidth()) { Text("Diet plan") }
            OutlinedButton(onClick = onOpenPayment, modifier = Modifier.fillMaxWidth()) { Text("Payment") }
            OutlinedButton(onClick = onOpenChallenges, modifier = Modifier.fillMaxWidth()) { Text("Challenges") }
            OutlinedButton(onClick = onOpenProfile, modifier = Modifier.fillMaxWidth()) { Text("Profile") }
            OutlinedButton(onClick = onOpenHealthPermissions, modifier = Modifier.fillMaxWidth()) {
                Text("Health permissions")
            }
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Log out") }
        }
    }
}

// One figure: the label on the left, the value in bold on the right.
@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Bold)
    }
}
