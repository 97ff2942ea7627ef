/*
 * Holds in one immutable value everything the screens show: login and user, health-data source and
 * selected day with its snapshot, sync and loading flags, user-facing messages, coach messages,
 * diet plans, challenges, payment, biometric settings, and profile and password-change progress.
 * As a data class, a change means building a new instance, normally with copy(), which keeps every
 * field not named.
 */
package com.ralrara.student.ui.viewmodel

import com.ralrara.student.domain.Challenge
import com.ralrara.student.domain.CoachMessage
import com.ralrara.student.domain.DailyHealthSnapshot
import com.ralrara.student.domain.DataSource
import com.ralrara.student.domain.DietPlan
import com.ralrara.student.domain.PaymentInfo
import com.ralrara.student.domain.StudentProfile
import java.time.LocalDate

/**
 * Defaults give a logged-out start with demo data on. The nullable message and error fields mean
 * nothing to show when null. selectedDate is read from LocalDate.now() when an instance is
 * constructed, and copy() keeps the old date.
 */
data class AppUiState(
    val isLoggedIn: Boolean = false,
    val userId: String? = null,
    val userName: String = "",
    val permissionsGranted: Boolean = false,
    val selectedSource: DataSource? = null,
    val selectedDate: LocalDate = LocalDate.now(),
    val snapshot: DailyHealthSnapshot = DailyHealthSnapshot(),
    val sources: List<DataSource> = emptyList(),
    val syncing: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val infoMessage: String? = null,
    val lastSyncMessage: String? = null,
    val healthRefreshMessage: String? = null,
    val useDemoData: Boolean = true,
    val coachMessages: List<CoachMessage> = emptyList(),
    val unreadCoachMessages: Int = 0,
    val dietPlans: List<DietPlan> = emptyList(),
    val challenges: List<Challenge> = emptyList(),
    val challengesLoading: Boolean = false,
    val challengeActionId: String? = null,
    val challengeMessage: String? = null,
    val paymentInfo: PaymentInfo? = null,
    val biometricAvailable: Boolean = false,
    val biometricEnabled: Boolean = false,
    val showBiometricPrompt: Boolean = false,
    val profile: StudentProfile? = null,
    val profileLoading: Boolean = false,
    val profileSaving: Boolean = false,
    val profileMessage: String? = null,
    val passwordChanging: Boolean = false,
    val passwordMessage: String? = null,
    val passwordChanged: Boolean = false
)
