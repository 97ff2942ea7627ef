/*
 * Shows the change-password screen with its progress, message and done flags from the shared
 * AppUiState. Back pops the stack, and submitting passes straight to the view model's
 * changePassword.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.screens.ChangePasswordScreen
import com.ralrara.student.ui.viewmodel.AppUiState

class ChangePasswordRoute(
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val state: State<AppUiState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val uiState = state.value
        ChangePasswordScreen(
            uiState.passwordChanging,
            uiState.passwordMessage,
            uiState.passwordChanged,
            onBack = remember(navController) { { navController.popBackStack() } },
            onChangePassword = remember(activity.viewModel) { activity.viewModel::changePassword },
        )
    }
}
