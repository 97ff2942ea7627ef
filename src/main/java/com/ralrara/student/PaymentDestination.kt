/*
 * Renders the payment information from the shared app UI state and leaves by popping the
 * navigation back stack.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.screens.PaymentScreen
import com.ralrara.student.ui.viewmodel.AppUiState

internal class PaymentDestination(
    private val navController: NavHostController,
    private val state: State<AppUiState>
) {
    @Composable
    fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading state.value here subscribes this composable, so a new payment value in
        // AppUiState recomposes the screen.
        val paymentInfo = state.value.paymentInfo
        PaymentScreen(
            payment = paymentInfo,
            onBack = { navController.popBackStack() }
        )
    }
}
