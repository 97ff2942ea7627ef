/*
 * Lists the messages the coach has sent, newest order as given, under a top bar with a back arrow,
 * or a short hint when there are none. Each card shows the text, the time, and the media type and
 * name when the message carries a file. Unread messages get a "New" label and bold text.
 * formatMessageTime turns an ISO-8601 timestamp into a local date and time, and falls back to the
 * raw string when it cannot. The screen keeps no state of its own.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.ralrara.student.domain.CoachMessage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    messages: List<CoachMessage>,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Messages") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        if (messages.isEmpty()) {
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                Text(
                    "No messages from your coach yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // The list is not keyed by id: message ids default to "" and LazyColumn rejects
            // duplicate keys.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { Spacer(Modifier.height(4.dp)) }
                items(messages) { message ->
                    MessageCard(message)
                }
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
private fun MessageCard(message: CoachMessage) {
    val unread = !message.isRead
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (unread) {
                    Text(
                        "New",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                formatMessageTime(message.timestamp)?.let { time ->
                    Text(
                        time,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (message.content.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    message.content,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // A media line appears only when the message links a file, for example "audio · note.m4a".
            if (message.mediaUrl.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                val media = if (message.mediaName.isNotBlank()) {
                    "${message.mediaType} · ${message.mediaName}"
                } else {
                    message.mediaType
                }
                Text(
                    media,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// Null for an empty timestamp; the raw text when it is not ISO-8601.
private fun formatMessageTime(raw: String): String? {
    if (raw.isBlank()) return null
    // Like the diet plan dates, the instant is shown in the device's time zone and the month
    // abbreviation follows the default locale.
    return runCatching {
        Instant.parse(raw).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a"))
    }.getOrDefault(raw)
}
