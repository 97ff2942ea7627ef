/*
 * Builds the app's navigation graph as a composable function object that reads everything through
 * the activity. It collects the view model's UI state, picks a start route from it, and launches
 * four effects keyed on the login flag and selected source, so session, login, navigation and
 * source work restart whenever either changes. Every destination gets the same state holder, so
 * each screen reads the latest value rather than a copy.
 */
package com.ralrara.student

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.ralrara.student.ui.navigation.Screen

private class MainActivityContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val navController = rememberNavController()
        val state = activity.viewModel.uiState.collectAsState()
        // The start destination is picked once, from the state at first composition.
        val startRoute = remember {
            when {
                // Order matters: login is checked first, so a logged-out user with a saved source
                // still starts at Login, and a logged-in user with a source skips the permissions
                // check.
                !state.value.isLoggedIn -> Screen.Login.route
                state.value.selectedSource != null -> Screen.Dashboard.route
                state.value.permissionsGranted -> Screen.ChooseSource.route
                else -> Screen.Permissions.route
            }
        }
        // Only these two fields are effect keys, so changes to any other state field never
        // relaunch the effects below.
        val loggedIn = state.value.isLoggedIn
        val selectedSource = state.value.selectedSource
        LaunchedEffect(
            loggedIn,
            selectedSource,
            remember(state, activity) { sessionEffect(activity, state) },
        )
        // Keyed on login status alone, so picking a different source does not restart the login
        // effect.
        LaunchedEffect(loggedIn, remember(state, activity) { loginEffect(activity, state) })
        LaunchedEffect(
            loggedIn,
            selectedSource,
            remember(state, activity, navController) { navigationEffect(activity, navController, state) },
        )
        LaunchedEffect(
            loggedIn,
            selectedSource,
            remember(state, activity) { sourceEffect(activity, state) },
        )
        NavHost(navController = navController, startDestination = startRoute) {
            composable(Screen.Login.route, content = LoginDestination(activity, navController, state))
            composable(Screen.Permissions.route, content = PermissionsDestination(activity, state, navController))
            composable(Screen.ChooseSource.route, content = ChooseSourceDestination(activity, navController, state))
            composable(Screen.Dashboard.route, content = DashboardDestination(activity, navController, state))
            composable(Screen.Notifications.route, content = NotificationsDestination(navController, state))
            composable(Screen.DietPlan.route, content = DietPlanDestination(navController, state))
            composable(Screen.Payment.route, content = PaymentDestination(navController, state))
            composable(Screen.Challenges.route, content = ChallengesDestination(navController, activity, state))
            composable(Screen.Profile.route, content = ProfileDestination(navController, activity, state))
            composable(Screen.ChangePassword.route, content = ChangePasswordDestination(navController, activity, state))
        }
    }
}
