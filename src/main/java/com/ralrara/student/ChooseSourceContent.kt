/*
 * Shows the source-picker route: reads the available sources and current selection from the shared
 * UI state, sends picks to the activity's view model, and on finish opens the dashboard.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.navigation.Screen
import com.ralrara.student.ui.screens.ChooseSourceScreen
import com.ralrara.student.ui.viewmodel.AppUiState

class ChooseSourceContent(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val availableSources = state.value.sources
        val selectedSource = state.value.selectedSource
        val viewModel = activity.viewModel
        // Remembered per view model, so each recomposition passes the same function reference
        // instead of a new one.
        val onSelectSource = remember(viewModel) {
            viewModel::selectSource
        }
        val onFinish = {
            navController.navigate(Screen.Dashboard.route) {
                // Pops this picker and everything above it; login is already gone from the back
                // stack, so Back from the dashboard leaves the app.
                popUpTo(Screen.ChooseSource.route) { inclusive = true }
            }
        }
        ChooseSourceScreen(availableSources, selectedSource, onSelectSource, onFinish)
    }
}
