/*
 * Shows the health-permission screen. It refreshes the granted flag whenever the route enters
 * composition and lets the user request permissions. Continue picks the next screen from the
 * shared state: Dashboard once a data source is chosen, otherwise ChooseSource. In both cases
 * Permissions leaves the back stack.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.navigation.Screen
import com.ralrara.student.ui.screens.PermissionsScreen
import com.ralrara.student.ui.viewmodel.AppUiState

class PermissionsRoute(
    private val activity: MainActivity,
    private val state: State<AppUiState>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Unit as the key runs this once per entry into composition, not on recomposition.
        LaunchedEffect(Unit) { activity.viewModel.refreshPermissions() }
        PermissionsScreen(
            onRequest = remember(activity) { { activity.requestHealthPermissions() } },
            onContinue = remember(navController, state) { { navigateAfterPermissions(navController, state) } },
            hasPermissions = state.value.permissionsGranted,
        )
    }

    private fun navigateAfterPermissions(
        navController: NavHostController,
        state: State<AppUiState>,
    ) {
        // With selectedSource null, for example on a first run, the user goes to ChooseSource.
        // With any source set, they go straight to Dashboard.
        val next = if (state.value.selectedSource != null) {
            Screen.Dashboard.route
        } else {
            Screen.ChooseSource.route
        }
        navController.navigate(next) {
            // Removing Permissions inclusively stops Back from reopening it.
            popUpTo(Screen.Permissions.route) { inclusive = true }
        }
    }
}
