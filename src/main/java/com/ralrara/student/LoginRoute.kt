/*
 * Connects the login screen to the view model. Each of the three login callbacks asks the view
 * model to sign in and gets back a route to open on success. The callback then navigates there and
 * removes Login from the back stack. Password reset only calls the view model. The screen's
 * loading, error, info and biometric flags come from the shared AppUiState.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.navigation.Screen
import com.ralrara.student.ui.screens.LoginScreen
import com.ralrara.student.ui.viewmodel.AppUiState

class LoginRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val state: State<AppUiState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading state.value during composition subscribes this route, so any new AppUiState
        // recomposes it with fresh flags.
        val uiState = state.value
        // remember keeps the same lambda across recompositions and builds a new one only if
        // activity or navController changes, so LoginScreen gets stable callbacks.
        val onLogin = remember(activity, navController) {
            { email: String, password: String ->
                activity.viewModel.login(email, password) { route ->
                    navController.navigate(route) {
                        // Popping up to Login inclusively drops the login entry, so Back from the
                        // destination leaves the app instead of returning here.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            }
        }
        val onBiometricLogin = remember(activity, navController) {
            {
                activity.viewModel.loginWithBiometric(activity) { route ->
                    navController.navigate(route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            }
        }
        // Keyed on activity alone because reset sends no navigation.
        val onPasswordReset = remember(activity) {
            { email: String -> activity.viewModel.sendPasswordReset(email) }
        }
        val onDemoLogin = remember(activity, navController) {
            {
                activity.viewModel.demoLogin { route ->
                    navController.navigate(route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            }
        }
        LoginScreen(
            uiState.loading, uiState.error, uiState.infoMessage,
            uiState.biometricAvailable, uiState.biometricEnabled,
            onLogin, onBiometricLogin, onPasswordReset, onDemoLogin,
        )
    }
}
