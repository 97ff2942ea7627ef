/*
 * Shows a list of diet plans as scrollable cards under a top bar with a back arrow, or a short
 * hint when the list is empty. DietPlanScreen chooses between the empty message and the list, and
 * DietPlanCard draws each plan. Each card calls formatPlanDate to build an optional date line. The
 * screen keeps no state of its own: the caller owns the plans and the back action, and
 * recomposition shows whatever list it passes next.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrara.student.domain.DietPlan
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DietPlanScreen(
    plans: List<DietPlan>,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Diet plan") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        if (plans.isEmpty()) {
            // The scaffold padding is applied before the 16.dp inset, so the message starts below
            // the top bar instead of underneath it.
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                Text(
                    "No diet plan assigned yet. Your coach can create one from the coach portal.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            ) {
                // Keying by id lets Compose keep each card's identity when plans are reordered or
                // replaced. Ids must be unique within the list, because LazyColumn rejects
                // duplicate keys.
                items(plans, key = { it.id }) { plan ->
                    DietPlanCard(plan)
                }
            }
        }
    }
}

@Composable
private fun DietPlanCard(plan: DietPlan) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The icon is decorative, so its null contentDescription keeps screen readers from
            // announcing it.
            Icon(Icons.Default.Restaurant, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(8.dp))
            Text(plan.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // A label that is empty or only whitespace is skipped, so no empty text row is drawn.
            if (plan.weekLabel.isNotBlank()) {
                Text(
                    plan.weekLabel,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (plan.progressNote.isNotBlank()) {
                // The spacer sits inside the check, so a missing note leaves no extra gap above
                // the date.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    plan.progressNote,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // When formatPlanDate returns null, no date line is drawn at all.
            formatPlanDate(plan)?.let { date ->
                Text(date, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text("Meals", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(4.dp))
            // The meals text is always shown under its heading, even when it is empty.
            Text(plan.meals, style = MaterialTheme.typography.bodyLarge)
            if (plan.notes.isNotBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text("Notes", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(4.dp))
                Text(plan.notes, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// Prefers the update time, falls back to the creation time; null when absent or not ISO-8601.
private fun formatPlanDate(plan: DietPlan): String? {
    // Only an empty updatedAt falls back to createdAt. A value that is only whitespace is kept and
    // then fails to parse, so the result is null.
    val raw = plan.updatedAt.ifEmpty { plan.createdAt }
    if (raw.isEmpty()) return null
    // runCatching turns any parse or format exception into null instead of letting it crash
    // composition.
    return runCatching {
        // The instant is shifted to the device's time zone before formatting, so the day shown can
        // differ from the UTC day near midnight. The month abbreviation follows the default
        // locale.
        Instant.parse(raw).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, yyyy"))
    }.getOrNull()
}
