/*
 * Shows the dashboard route: on each recomposition it reads the fields it needs from the shared UI
 * state, derives two payment flags, and passes them to DashboardScreen along with callbacks. Most
 * callbacks ask the activity's view model to do some work, then move to another route through the
 * navigation controller. The view model and the controller are the only shared objects, both
 * supplied by the constructor.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.navigation.Screen
import com.ralrara.student.ui.screens.DashboardScreen
import com.ralrara.student.ui.viewmodel.AppUiState

class DashboardContent(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val userName = state.value.userName
        val selectedDate = state.value.selectedDate
        val healthSnapshot = state.value.snapshot
        val loading = state.value.loading
        val syncingCoach = state.value.syncing
        val lastSyncMessage = state.value.lastSyncMessage
        val healthRefreshMessage = state.value.healthRefreshMessage
        val error = state.value.error
        val isDemoData = state.value.useDemoData
        val unreadCoachMessages = state.value.unreadCoachMessages
        // A null paymentInfo makes both payment flags false, and comparing with true turns the
        // nullable result into a plain Boolean.
        val paymentNeedsCheckout = state.value.paymentInfo?.needsPayment == true
        val paymentOverdue = state.value.paymentInfo?.isOverdue == true
        // These three references are remembered per view model, so they stay the same object
        // across recompositions.
        val onSelectDate = remember(activity.viewModel) { activity.viewModel::selectDate }
        val onRefreshHealth = remember(activity.viewModel) { activity.viewModel::refreshHealthData }
        val onSyncNow = remember(activity.viewModel) { activity.viewModel::syncToCoach }
        val onLogout = {
            activity.viewModel.logout()
            navController.navigate(Screen.Login.route) {
                // Pops back to id 0 inclusively so nothing is left beneath the login screen, and
                // Back after logout cannot reach the dashboard.
                popUpTo(0) { inclusive = true }
            }
        }
        val onOpenNotifications = {
            activity.viewModel.openNotificationsInbox {
                navController.navigate(Screen.Notifications.route)
            }
        }
        // Like the other open handlers below, this first asks the view model to reload the target
        // screen's data and then navigates to that screen.
        val onOpenDietPlan = {
            activity.viewModel.refreshDietPlans()
            navController.navigate(Screen.DietPlan.route)
        }
        val onOpenPayment = {
            activity.viewModel.refreshPaymentInfo()
            navController.navigate(Screen.Payment.route)
        }
        val onOpenChallenges = {
            activity.viewModel.refreshChallenges()
            navController.navigate(Screen.Challenges.route)
        }
        val onOpenProfile = {
            activity.viewModel.refreshProfile()
            navController.navigate(Screen.Profile.route)
        }
        // Permission requests go to the activity, not the view model.
        val onHealthPermissions = {
            activity.requestHealthPermissions()
        }
        // darkTheme is always passed as false here, whatever the state holds.
        DashboardScreen(
            userName = userName,
            selectedDate = selectedDate,
            snapshot = healthSnapshot,
            loading = loading,
            syncingCoach = syncingCoach,
            lastSyncMessage = lastSyncMessage,
            healthRefreshMessage = healthRefreshMessage,
            error = error,
            isDemoData = isDemoData,
            unreadCoachMessages = unreadCoachMessages,
            paymentNeedsCheckout = paymentNeedsCheckout,
            paymentOverdue = paymentOverdue,
            darkTheme = false,
            onSelectDate = onSelectDate,
            onRefreshHealth = onRefreshHealth,
            onSyncNow = onSyncNow,
            onLogout = onLogout,
            onOpenNotifications = onOpenNotifications,
            onOpenDietPlan = onOpenDietPlan,
            onOpenPayment = onOpenPayment,
            onOpenChallenges = onOpenChallenges,
            onOpenProfile = onOpenProfile,
            onOpenHealthPermissions = onHealthPermissions
        )
    }
}
