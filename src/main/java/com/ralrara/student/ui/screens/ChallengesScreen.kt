/*
 * Renders a challenges screen in Jetpack Compose from state the caller passes in; the screen holds
 * no state of its own and reports back, refresh, join and score-update taps through callbacks, the
 * last two carrying the challenge id. ChallengesScreen picks between a spinner, an empty-state
 * message and a lazy list of ChallengeCard items. Each card shows the challenge details, a
 * leaderboard of at most eight LeaderRow entries and a single action. actionBusyId links the two
 * levels: while it names a challenge, that card shows a spinner in place of its button and the
 * top-bar refresh is disabled. formatScore turns raw goal and participant scores into unit strings
 * chosen by the metric type.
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
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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

import com.ralrara.student.domain.Challenge
import com.ralrara.student.domain.ChallengeParticipant

/**
 * actionBusyId is the id of the challenge whose action is in progress, or null when none is.
 * message and error are each shown above the content only when non-null, so both can appear
 * together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChallengesScreen(
    challenges: List<Challenge>,
    loading: Boolean,
    actionBusyId: String?,
    message: String?,
    error: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onJoin: (String) -> Unit,
    onUpdateScore: (String) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Challenges") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                    } else {
                        // Refresh stays disabled while any card action is in progress, not just
                        // the one on screen.
                        IconButton(onClick = onRefresh, enabled = actionBusyId == null) {
                            Icon(Icons.Default.Refresh, null)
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
                .padding(horizontal = 16.dp),
        ) {
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(8.dp))
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
            }
            // The large spinner appears only when there is nothing to show yet. A reload over
            // existing challenges keeps the list visible and shows progress only in the top bar,
            // because this branch is skipped and the top-bar spinner replaces the refresh button.
            if (loading && challenges.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            } else if (challenges.isEmpty()) {
                Text(
                    "No challenges yet. Your coach can create step, calorie, or sleep competitions from the portal.",
                    modifier = Modifier.padding(top = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The intro text is the first lazy item rather than a fixed header, so it
                    // scrolls away with the cards.
                    item {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Compete with teammates on daily steps, calories, or sleep. Scores use synced health data.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // Keying by id keeps each card's composition tied to its challenge when the
                    // list is reloaded or reordered. Ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(challenges, key = { it.id }) { ch ->
                        ChallengeCard(
                            challenge = ch,
                            busy = actionBusyId == ch.id,
                            onJoin = { onJoin(ch.id) },
                            onUpdateScore = { onUpdateScore(ch.id) },
                        )
                    }
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

@Composable
fun ChallengeCard(
    challenge: Challenge,
    busy: Boolean,
    onJoin: () -> Unit,
    onUpdateScore: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.EmojiEvents,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the title block the width left after the icon and spacer, so
                // long titles wrap instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        challenge.title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "${challenge.metricLabel} · ${challenge.status} · ${challenge.startDate} → ${challenge.endDate}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (challenge.description.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(challenge.description, style = MaterialTheme.typography.bodyMedium)
            }
            // The goal line is hidden when goalValue is zero or negative.
            if (challenge.goalValue > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Goal: ${formatScore(challenge.goalValue, challenge.metricType)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The rank appears only for a joined challenge that also has a non-null myRank. Joined
            // without a rank shows nothing here.
            if (challenge.joined && challenge.myRank != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Your rank: #${challenge.myRank}",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text("Leaderboard", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            if (challenge.participants.isEmpty()) {
                Text("No participants yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // The displayed rank is the position in participants plus one, so the list is
                // taken as already sorted, and equal scores still get distinct ranks. For example,
                // 11 participants give rows #1 to #8 followed by "+3 more".
                challenge.participants.take(8).forEachIndexed { idx, p ->
                    LeaderRow(rank = idx + 1, participant = p, metricType = challenge.metricType)
                }
                if (challenge.participants.size > 8) {
                    Text(
                        "+${challenge.participants.size - 8} more",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // A busy card shows only the spinner. Otherwise exactly one button appears, chosen by
            // joined, so a joined challenge can no longer be joined again from here.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            } else if (!challenge.joined) {
                Button(onClick = onJoin, modifier = Modifier.fillMaxWidth()) {
                    Text("Join challenge")
                }
            } else {
                Button(onClick = onUpdateScore, modifier = Modifier.fillMaxWidth()) {
                    Text("Update my score from health data")
                }
            }
        }
    }
}

@Composable
private fun LeaderRow(rank: Int, participant: ChallengeParticipant, metricType: String) {
    // The name takes the weighted space and the score keeps its natural width at the right edge.
    // Top alignment keeps the score level with the first line when a long name wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "#$rank  ${participant.displayName}",
            modifier = Modifier.weight(1f),
        )
        Text(
            formatScore(participant.score, metricType),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Sleep keeps one decimal, so 7.46 becomes "7.5 hrs", and uses the default locale, so the
 * separator may be a comma. Calories are truncated by toInt, so 412.9 becomes "412 kcal". Every
 * other metric type, including unrecognised ones, falls back to a truncated step count.
 */
private fun formatScore(score: Double, metricType: String): String = when (metricType) {
    "sleep" -> "%.1f hrs".format(score)
    "calories_burned" -> "${score.toInt()} kcal"
    else -> "${score.toInt()} steps"
}
