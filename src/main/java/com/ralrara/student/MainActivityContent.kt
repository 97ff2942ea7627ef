/*
 * Builds the app's navigation graph as a composable function object that reads everything through
 * the activity. It collects the view model's UI state, picks a start route from it, and launches
 * four effects keyed on the login flag and selected source, so session, login, navigation and
 * source work restart whenever either changes. Every destination gets the same state holder, so
 * each screen reads the latest value rather than a copy.
 */
package com.ralrara.student

import android.Manifest
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.ralrara.student.ui.navigation.Screen
import com.ralrara.student.ui.viewmodel.AppUiState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityContent(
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
            composable(Screen.Login.route) { LoginRoute(activity, navController, state)(this, it) }
            composable(Screen.Permissions.route) { PermissionsRoute(activity, state, navController)(this, it) }
            composable(Screen.ChooseSource.route) { ChooseSourceContent(activity, navController, state)(this, it) }
            composable(Screen.Dashboard.route) { DashboardContent(activity, navController, state)(this, it) }
            composable(Screen.Notifications.route) { NotificationsDestination(navController, state).invoke(this, it) }
            composable(Screen.DietPlan.route) { DietPlanDestination(navController, state).invoke(this, it) }
            composable(Screen.Payment.route) { PaymentDestination(navController, state).invoke(this, it) }
            composable(Screen.Challenges.route) { ChallengesDestination(navController, activity, state).invoke(this, it) }
            composable(Screen.Profile.route) { ProfileDestination(navController, activity, state)(this, it) }
            composable(Screen.ChangePassword.route) { ChangePasswordRoute(navController, activity, state)(this, it) }
        }
    }
}

// Keyed on both values, so the dashboard reloads on login and on every source change, and a null
// source skips the load.
internal fun sessionEffect(activity: MainActivity, state: State<AppUiState>): suspend CoroutineScope.() -> Unit = {
    if (state.value.isLoggedIn && state.value.selectedSource != null) {
        activity.viewModel.loadDashboard()
    }
}

// Reruns on every change of isLoggedIn. From API 33 (TIRAMISU), posting notifications needs a
// runtime grant, so the token is registered only from the launcher callback. Older versions
// register it directly.
internal fun loginEffect(activity: MainActivity, state: State<AppUiState>): suspend CoroutineScope.() -> Unit = effect@{
    if (!state.value.isLoggedIn) return@effect
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        activity.viewModel.registerPushToken()
    }
}

// Open the screen requested by the launch intent, then clear the extra.
internal fun navigationEffect(
    activity: MainActivity,
    navController: NavHostController,
    state: State<AppUiState>,
): suspend CoroutineScope.() -> Unit = {
    val intent = activity.intent
    if (state.value.isLoggedIn &&
        intent?.getBooleanExtra("open_notifications", false) == true
    ) {
        // Navigation is passed to the view model as a callback, so
        // openNotificationsInbox decides when it runs.
        activity.viewModel.openNotificationsInbox {
            navController.navigate(Screen.Notifications.route)
        }
        // Removing the extra stops a later login-state change in this activity
        // from opening the inbox again.
        intent?.removeExtra("open_notifications")
    }
    if (state.value.isLoggedIn &&
        intent?.getBooleanExtra("open_payment", false) == true
    ) {
        activity.viewModel.refreshPaymentInfo()
        navController.navigate(Screen.Payment.route)
        // Clearing this extra likewise keeps the payment screen from being pushed
        // a second time.
        intent?.removeExtra("open_payment")
    }
}

// Uses the same keys as the dashboard effect, so coach messages reload on the same events.
internal fun sourceEffect(activity: MainActivity, state: State<AppUiState>): suspend CoroutineScope.() -> Unit = {
    if (state.value.isLoggedIn && state.value.selectedSource != null) {
        activity.viewModel.refreshCoachMessages()
    }
}
