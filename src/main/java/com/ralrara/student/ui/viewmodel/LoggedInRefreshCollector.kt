/*
 * Flow collector that refreshes coach messages on each emission, but only when the user is logged
 * in.
 */
package com.ralrara.student.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class LoggedInRefreshCollector(private val viewModel: MainViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Login state is read on every emission, so emissions while logged out do nothing.
        if (viewModel.uiState.value.isLoggedIn) {
            viewModel.refreshCoachMessages()
        }
    }
}
