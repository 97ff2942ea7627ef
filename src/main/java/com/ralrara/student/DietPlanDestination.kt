/*
 * Renders the diet plans from the shared app UI state, with a back action that pops the navigation
 * stack to the previous destination.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.screens.DietPlanScreen
import com.ralrara.student.ui.viewmodel.AppUiState

internal class DietPlanDestination(
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The plans are read from state on each composition, so a change to them redraws the
        // screen.
        val dietPlans = state.value.dietPlans
        DietPlanScreen(
            plans = dietPlans,
            onBack = { navController.popBackStack() }
        )
    }
}
