/*
 * Builds the challenges screen from the shared app UI state and sends its refresh, join and score
 * actions to the activity's view model, while back pops the navigation stack.
 */
package com.ralrara.student

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrara.student.ui.screens.ChallengesScreen
import com.ralrara.student.ui.viewmodel.AppUiState

internal class ChallengesDestination(
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val state: State<AppUiState>
) {
    @Composable
    fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val challenges = state.value.challenges
        // Each field is read from state.value during composition, so a change to any of them
        // recomposes this screen.
        val challengesLoading = state.value.challengesLoading
        val challengeActionId = state.value.challengeActionId
        val challengeMessage = state.value.challengeMessage
        val error = state.value.error
        // The callbacks are method references bound to activity.viewModel when this runs, so they
        // target whichever view model the activity holds at that moment.
        ChallengesScreen(
            challenges = challenges,
            loading = challengesLoading,
            actionBusyId = challengeActionId,
            message = challengeMessage,
            error = error,
            onBack = { navController.popBackStack() },
            onRefresh = activity.viewModel::refreshChallenges,
            onJoin = activity.viewModel::joinChallenge,
            onUpdateScore = activity.viewModel::updateChallengeScore
        )
    }
}
