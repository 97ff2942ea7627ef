/*
 * Fills the profile screen from the shared UI state and sends its actions back to the activity and
 * its view model. Loading, saving, message and error are read from the state holder on each
 * composition, so the screen follows the view model as it changes. Moving to password change first
 * clears the previous password message, so that screen does not open with a stale result.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.navigation.Screen
import com.ralrara.student.ui.screens.ProfileScreen
import com.ralrara.student.ui.viewmodel.AppUiState

internal class ProfileDestination(
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val state: State<AppUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ProfileScreen(
            profile = state.value.profile,
            isLoading = state.value.profileLoading,
            isSaving = state.value.profileSaving,
            successMessage = state.value.profileMessage,
            error = state.value.error,
            onBack = { navController.popBackStack() },
            onSave = SaveProfileReference(activity.viewModel),
            onChangePassword = {
                activity.viewModel.clearPasswordMessage()
                navController.navigate(Screen.ChangePassword.route)
            },
            healthConnectGranted = state.value.permissionsGranted,
            onHealthConnectSettings = {
                if (state.value.permissionsGranted) {
                    activity.openHealthConnectSettings()
                } else {
                    activity.requestHealthPermissions()
                }
            },
            biometricAvailable = state.value.biometricAvailable,
            biometricEnabled = state.value.biometricEnabled,
            onBiometricEnabledChange = activity.viewModel::setBiometricEnabled,
        )
    }
}
