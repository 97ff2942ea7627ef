/*
 * Explains which Health Connect records the app reads and why, and lets the user grant access or
 * move on. A status line tells whether access is already held. The screen keeps no state: the
 * caller passes the granted flag and handles the request and continue taps.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The record types requested from Health Connect, in the order they are listed on screen.
private val healthDataRead = listOf("Steps", "Active calories", "Heart rate", "Sleep", "Height", "Weight")

/**
 * Continue is always enabled, so the user can go on without granting access.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PermissionsScreen(
    onRequest: () -> Unit,
    onContinue: () -> Unit,
    hasPermissions: Boolean,
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text("Health data access") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("This app reads from Health Connect:", style = MaterialTheme.typography.titleMedium)
            healthDataRead.forEach { item ->
                Text("• $item", style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "They are shown on your dashboard and shared with your coach.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (hasPermissions) "Access granted" else "Access not granted yet",
                color = if (hasPermissions) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) {
                Text("Grant Health Connect access")
            }
            OutlinedButton(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
                Text("Continue")
            }
        }
    }
}
