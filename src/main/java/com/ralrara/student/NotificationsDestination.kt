/*
 * Renders the coach messages held in the shared app UI state and returns to the previous screen by
 * popping the navigation back stack.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.screens.NotificationsScreen
import com.ralrara.student.ui.viewmodel.AppUiState

internal class NotificationsDestination(
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading state.value during composition makes this screen recompose whenever a new
        // AppUiState is set.
        val coachMessages = state.value.coachMessages
        NotificationsScreen(
            messages = coachMessages,
            onBack = { navController.popBackStack() }
        )
    }
}
