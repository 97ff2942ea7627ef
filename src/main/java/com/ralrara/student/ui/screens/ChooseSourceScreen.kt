/*
 * Lets the user pick where health data comes from. Each available source is a card with a radio
 * button and its name; tapping anywhere on the card selects it. A continue button at the bottom
 * is enabled once a source is selected. The screen keeps no state: the caller owns the list and
 * the selection and receives each pick and the finish tap.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralrara.student.domain.DataSource

/**
 * A source counts as selected when it equals selectedSource, which compares all its fields.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChooseSourceScreen(
    sources: List<DataSource>,
    selectedSource: DataSource?,
    onSelectSource: (DataSource) -> Unit,
    onFinish: () -> Unit,
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text("Choose data source") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Pick the app your health data comes from.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (sources.isEmpty()) {
                Text("No data sources available.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            sources.forEach { source ->
                val selected = source == selectedSource
                Card(modifier = Modifier.fillMaxWidth()) {
                    // The whole row is one selectable radio item, so the RadioButton itself takes
                    // no click of its own.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selected,
                                onClick = { onSelectSource(source) },
                                role = Role.RadioButton,
                            )
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(source.name, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onFinish,
                enabled = selectedSource != null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Continue to dashboard")
            }
        }
    }
}
