/*
 * Holds the whole student app's screen state in one StateFlow and turns each user action into a
 * coroutine in viewModelScope that calls the auth, sync and health services, then writes the
 * result back with copy-based updates. Sign-in, whether by password, biometric prompt or the fixed
 * demo account, leads to loadStudentData, which starts coach linking, push registration, messages,
 * diet plans, challenges, payment and profile loads. Health data comes from Health Connect or from
 * demo data, chosen by permission and SDK checks, with demo data used when a read fails. A session
 * generation counter, raised by logout, lets logins still in flight drop their results once the
 * user has signed out.
 */
package com.ralrara.student.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralrara.student.auth.BiometricAuthenticator
import com.ralrara.student.data.AuthRepository
import com.ralrara.student.data.SyncRepository
import com.ralrara.student.domain.DailyHealthSnapshot
import com.ralrara.student.domain.DataSource
import com.ralrara.student.domain.PaymentInfo
import com.ralrara.student.domain.StudentProfile
import com.ralrara.student.health.HealthConnectService
import com.ralrara.student.messaging.MessageRefreshBus
import com.ralrara.student.messaging.NotificationHelper
import com.ralrara.student.ui.navigation.Screen
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Builds its repositories and services directly from the Application, so each instance of this
 * model works with its own copies of them.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepo = AuthRepository(application)
    private val syncRepo = SyncRepository()
    private val healthService = HealthConnectService(application)
    private val biometricAuth = BiometricAuthenticator(application)
    /**
     * Nearly every write goes through update, which applies the change to the latest value, so
     * coroutines finishing in any order do not overwrite each other's fields with a stale copy.
     */
    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    @Volatile
    private var sessionGeneration = 0
    private var dashboardLoad = 0

    /**
     * Returns the saved source only while its id is still in the given list. For example, a saved
     * id that no longer matches any source yields null, and routing then falls through to
     * ChooseSource or Permissions.
     */
    private fun restoreSelectedSource(sources: List<DataSource>): DataSource? {
        val id = authRepo.selectedSourceId ?: return null
        return sources.firstOrNull { it.id == id }
    }

    init {
        // When a user is already signed in at construction time, the state is marked signed in and
        // student data loads without any login call. The display name falls back to "Student".
        authRepo.currentUser?.let { u ->
            _uiState.update { it.copy(isLoggedIn = true, userId = u.uid, userName = u.displayName ?: "Student") }
            loadStudentData()
        }
        // Runs whether or not anyone is signed in, so the source list, the restored selection and
        // the biometric flags are ready before the login screen needs them.
        _uiState.update {
            it.copy(
                sources = healthService.getDemoSources(),
                selectedSource = restoreSelectedSource(healthService.getDemoSources()),
                biometricAvailable = biometricAuth.isBiometricAvailable(),
                biometricEnabled = authRepo.isBiometricEnabled
            )
        }
        // refreshPermissions suspends, so it runs in its own coroutine. It may also start a
        // dashboard load.
        viewModelScope.launch {
            refreshPermissions()
        }
        viewModelScope.launch {
            // Collects for the lifetime of viewModelScope. Every bus event while signed in
            // refetches coach messages and recomputes the unread badge.
            MessageRefreshBus.events.collect(LoggedInRefreshCollector(this@MainViewModel))
        }
    }

    /** Call after login — refreshes Health Connect permission + demo flag before routing. */
    suspend fun resolvePostAuthRoute(): String {
        // Runs first so that permissionsGranted is current before the route is chosen below.
        refreshPermissions()
        val sources = healthService.getDemoSources()
        // State changes only when a saved source is found. Otherwise any selectedSource already in
        // state is left as it is.
        restoreSelectedSource(sources)?.let { saved ->
            _uiState.update { it.copy(sources = sources, selectedSource = saved) }
        }
        val s = _uiState.value
        // Order of precedence: a selected source goes straight to Dashboard even when permissions
        // are not granted. Without one, granted permissions lead to ChooseSource, and anything
        // else leads to Permissions.
        return when {
            s.selectedSource != null -> Screen.Dashboard.route
            s.permissionsGranted -> Screen.ChooseSource.route
            else -> Screen.Permissions.route
        }
    }

    fun login(email: String, password: String, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            // Captured before the suspend call so it can be compared once login returns.
            val gen = sessionGeneration
            _uiState.update { it.copy(loading = true, error = null, infoMessage = null) }
            authRepo.login(email, password).onSuccess { user ->
                if (gen != sessionGeneration) return@onSuccess
                _uiState.update {
                    it.copy(
                        isLoggedIn = true,
                        userId = user.uid,
                        userName = user.displayName ?: email.substringBefore("@"),
                        sources = healthService.getDemoSources(),
                        loading = false,
                        biometricAvailable = biometricAuth.isBiometricAvailable(),
                        biometricEnabled = authRepo.isBiometricEnabled
                    )
                }
                // Credentials are saved after every successful password login. loginWithBiometric
                // reads them back later.
                authRepo.saveCredentials(email, password)
                // loadStudentData starts its own coroutine, so the student data loads at the same
                // time as the route is resolved below.
                loadStudentData()
                val route = resolvePostAuthRoute()
                // Checked again because resolvePostAuthRoute suspends, and a logout could happen
                // during it.
                if (gen == sessionGeneration) onSuccess(route)
            }.onFailure {
                // A failure from a login the user has since logged out of is dropped, so it cannot
                // show an error on the fresh state.
                if (gen == sessionGeneration) {
                    _uiState.update { state ->
                        state.copy(loading = false, error = it.message)
                    }
                }
            }
        }
    }

    fun sendPasswordReset(email: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null, infoMessage = null) }
            // Success sets infoMessage and failure sets error. Both were cleared first, so
            // only the outcome of this request is shown.
            authRepo.sendPasswordReset(email).fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            infoMessage = "Password reset email sent. Check your inbox."
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        it.copy(loading = false, error = e.message ?: "Could not send reset email")
                    }
                }
            )
        }
    }

    fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String) {
        // These checks run before any network call. For example, a new password that does not
        // match its confirmation sets a message and returns without contacting the repository.
        if (newPassword != confirmPassword) {
            _uiState.update { it.copy(passwordMessage = "New passwords do not match", passwordChanged = false) }
            return
        }
        if (newPassword == currentPassword) {
            _uiState.update { it.copy(passwordMessage = "New password must be different", passwordChanged = false) }
            return
        }
        viewModelScope.launch {
            // passwordChanged is reset here so the screen never sees a success flag left over from
            // an earlier attempt.
            _uiState.update { it.copy(passwordChanging = true, passwordMessage = null, passwordChanged = false) }
            authRepo.changePassword(currentPassword, newPassword).fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            passwordChanging = false,
                            passwordChanged = true,
                            passwordMessage = "Password changed. Use the new password next time you sign in."
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        it.copy(
                            passwordChanging = false,
                            passwordChanged = false,
                            passwordMessage = e.message ?: "Could not change password"
                        )
                    }
                }
            )
        }
    }

    fun clearPasswordMessage() {
        _uiState.update { it.copy(passwordMessage = null, passwordChanged = false) }
    }

    fun logout() {
        // Incremented before anything else, so any login still running sees the mismatch when it
        // resumes.
        sessionGeneration++
        authRepo.logout()
        val prev = _uiState.value
        val sources = healthService.getDemoSources()
        // Replaces the whole state instead of updating it. Only device-level fields carry over:
        // permission status, the demo flag, the source list with the saved selection, and the
        // biometric flags. User, profile, message and dashboard fields return to the AppUiState
        // defaults.
        _uiState.value = AppUiState(
            permissionsGranted = prev.permissionsGranted,
            sources = sources,
            selectedSource = restoreSelectedSource(healthService.getDemoSources()),
            useDemoData = prev.useDemoData,
            biometricAvailable = biometricAuth.isBiometricAvailable(),
            biometricEnabled = authRepo.isBiometricEnabled
        )
    }

    suspend fun refreshPermissions() {
        // Each check is wrapped in runCatching, so an exception counts as false instead of failing
        // the caller.
        val granted = runCatching { healthService.hasAllPermissions() }.getOrDefault(false)
        val sdkReady = runCatching { healthService.getSdkStatus() == HealthConnectClient.SDK_AVAILABLE }.getOrDefault(false)
        // Demo data is used unless both checks pass. For example, with the SDK available but no
        // permission, useDemoData is true and no dashboard load starts. With the SDK unavailable,
        // demo data is used and the dashboard loads.
        _uiState.update { it.copy(permissionsGranted = granted, useDemoData = !(sdkReady && granted)) }
        // Load the dashboard once permissions are granted, or with demo data when Health Connect is unavailable.
        if (granted || !sdkReady) loadDashboard()
    }

    fun onPermissionsResult(granted: Boolean) {
        // Uses only the result reported by the permission request and does not recheck SDK status,
        // so granted means live data.
        _uiState.update { it.copy(permissionsGranted = granted, useDemoData = !granted) }
        if (granted) loadDashboard()
    }

    fun selectSource(source: DataSource) {
        // The id is saved before the state changes, so restoreSelectedSource can find it after a
        // restart or a logout.
        authRepo.saveSelectedSourceId(source.id)
        _uiState.update { it.copy(selectedSource = source) }
        loadDashboard()
    }

    fun selectDate(date: LocalDate) {
        _uiState.update { it.copy(selectedDate = date) }
        loadDashboard()
    }

    fun loadDashboard() {
        // Only the newest load may write its result, so a slower earlier one is dropped.
        val load = ++dashboardLoad
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            // Reads the state once, after setting the loading flag. Date, demo flag and source are
            // fixed for this load, even if they change while it runs.
            val s = _uiState.value
            val snapshot = runCatching {
                healthService.readSnapshotForDate(
                    date = s.selectedDate,
                    useDemoData = s.useDemoData,
                    sourcePackage = s.selectedSource?.packageName
                )
            }.getOrElse {
                // Fall back to demo data when the read fails.
                runCatching {
                    // The fallback read asks for demo data without a source. If that also fails,
                    // an empty DailyHealthSnapshot is shown, so the dashboard always leaves its
                    // loading state.
                    healthService.readSnapshotForDate(
                        date = s.selectedDate,
                        useDemoData = true
                    )
                }.getOrDefault(DailyHealthSnapshot())
            }
            if (load == dashboardLoad) _uiState.update { it.copy(snapshot = snapshot, loading = false) }
        }
    }

    /** Re-checks Health Connect access and reloads the selected day's data (demo data if not linked). */
    fun refreshHealthData() {
        // Unlike loadDashboard, a failed read here does not fall back to demo data. The previous
        // snapshot stays and only a message is shown.
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, healthRefreshMessage = null) }
            val granted = runCatching { healthService.hasAllPermissions() }.getOrDefault(false)
            val sdkReady = runCatching { healthService.getSdkStatus() == HealthConnectClient.SDK_AVAILABLE }.getOrDefault(false)
            val useDemo = !(sdkReady && granted)
            _uiState.update { it.copy(permissionsGranted = granted, useDemoData = useDemo) }
            val s = _uiState.value
            // Used only in the success message. When no source is selected the text names Health
            // Connect.
            val sourceLabel = s.selectedSource?.name ?: "Health Connect"
            runCatching {
                healthService.readSnapshotForDate(
                    date = s.selectedDate,
                    useDemoData = useDemo,
                    sourcePackage = s.selectedSource?.packageName
                )
            }.onSuccess { snapshot ->
                _uiState.update {
                    it.copy(
                        snapshot = snapshot,
                        loading = false,
                        healthRefreshMessage = if (useDemo) {
                            "Link your fitness app to read live data."
                        } else {
                            "Latest data from $sourceLabel."
                        }
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        loading = false,
                        healthRefreshMessage = error.message ?: "Could not read the latest fitness data"
                    )
                }
            }
        }
    }

    fun syncToCoach() {
        // The state is read before the coroutine starts, so the date and source are the ones on
        // screen when sync was requested.
        val s = _uiState.value
        // Does nothing when no user id is in state, that is, while signed out.
        val uid = s.userId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(syncing = true, error = null, lastSyncMessage = null) }
            runCatching {
                val readings = healthService.readMetricsForDate(
                    date = s.selectedDate,
                    useDemoData = s.useDemoData,
                    sourcePackage = s.selectedSource?.packageName
                )
                // Demo readings are tagged "demo", so the coach can tell them from live data.
                val payload = syncRepo.buildSyncPayload(uid, if (s.useDemoData) "demo" else "health_connect", readings)
                // getOrThrow turns a failed Result into an exception, so the surrounding
                // runCatching sends it to onFailure. On success its message becomes lastSyncMessage.
                syncRepo.syncToCoach(payload).getOrThrow()
            }.onSuccess { msg ->
                _uiState.update { it.copy(syncing = false, lastSyncMessage = msg) }
            }.onFailure { e ->
                _uiState.update { it.copy(syncing = false, error = e.message ?: "Sync failed") }
            }
        }
    }

    private fun loadStudentData() {
        // Steps run in order inside one coroutine, with the roster link first. The refresh calls
        // each start their own coroutine and do not wait for each other. Payment is fetched here,
        // and the profile merge is started last.
        viewModelScope.launch {
            syncRepo.linkCoachRosterProfile()
            registerPushToken()
            refreshCoachMessages()
            refreshDietPlans()
            refreshChallenges()
            syncRepo.fetchPaymentInfo().onSuccess { payment ->
                _uiState.update { it.copy(paymentInfo = payment) }
                maybeNotifyPaymentReminder(payment)
            }
            refreshProfile(mergeHealthConnect = true)
        }
    }

    /** Loads the student profile; with [mergeHealthConnect], fills missing height/weight from health data and syncs it back. */
    fun refreshProfile(mergeHealthConnect: Boolean = false) {
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, profileLoading = true, profileMessage = null) }
            // When the fetch fails, no merge or sync is tried and only the error is shown.
            syncRepo.fetchStudentProfile().onSuccess { profile ->
                var merged = profile
                if (mergeHealthConnect) {
                    val demo = _uiState.value.useDemoData
                    // A failed body-metric read gives 0.0 for both values, which fills nothing
                    // below.
                    val (hHeight, hWeight) = runCatching { healthService.readLatestBodyMetrics(demo) }
                        .getOrDefault(0.0 to 0.0)
                    // Fills only values the profile lacks, meaning zero or below. For example,
                    // profile height 0 with a health height of 172.0 becomes 172.0, while a
                    // profile weight of 65 stays even when health data reads 70.
                    if (merged.heightCm <= 0.0 && hHeight > 0.0) {
                        merged = merged.copy(heightCm = hHeight)
                    }
                    if (merged.weightKg <= 0.0 && hWeight > 0.0) {
                        merged = merged.copy(weightKg = hWeight)
                    }
                    // BMI is recomputed on every merge, including when nothing was filled.
                    merged = merged.withComputedBmi()
                    if (merged.heightCm > 0.0 && merged.weightKg > 0.0) {
                        // The sync result is ignored, so a failed upload still leaves the merged
                        // profile on screen. It runs only when both height and weight are
                        // positive.
                        runCatching { syncRepo.syncStudentProfile(merged) }
                    }
                }
                // The display name switches to the profile's full name unless that name is blank.
                _uiState.update {
                    it.copy(
                        profile = merged,
                        userName = merged.fullName.ifBlank { it.userName },
                        profileLoading = false
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    it.copy(
                        profileLoading = false,
                        error = e.message ?: "Failed to load profile"
                    )
                }
            }
        }
    }

    fun saveProfile(profile: StudentProfile) {
        viewModelScope.launch {
            _uiState.update { it.copy(profileSaving = true, profileMessage = null, error = null) }
            // BMI is computed before sending, so the coach and the screen get the same value.
            // State takes the new profile only when the sync succeeds.
            val merged = profile.withComputedBmi()
            syncRepo.syncStudentProfile(merged).onSuccess {
                _uiState.update {
                    it.copy(
                        profileSaving = false,
                        profile = merged,
                        userName = merged.fullName.ifBlank { it.userName },
                        profileMessage = "Profile saved. Your coach can see these details."
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    it.copy(profileSaving = false, error = e.message ?: "Could not save profile")
                }
            }
        }
    }

    fun refreshPaymentInfo() {
        viewModelScope.launch {
            syncRepo.fetchPaymentInfo().onSuccess { payment ->
                _uiState.update { it.copy(paymentInfo = payment) }
                maybeNotifyPaymentReminder(payment)
            }
        }
    }

    private fun maybeNotifyPaymentReminder(payment: PaymentInfo?) {
        payment ?: return
        if (!payment.needsPayment) return
        val prefs = getApplication<Application>().getSharedPreferences("payment_reminders", Context.MODE_PRIVATE)
        // The key is the local date as an ISO-8601 string, so it changes at local midnight.
        val todayKey = LocalDate.now().toString()
        // Stored once for each payment status. The user is notified at most once per status per
        // day, and a status change, such as due to overdue, can notify again on the same day.
        val lastNotified = prefs.getString("last_local_${payment.status}", null)
        if (lastNotified == todayKey) return
        // The date is recorded before the notification is shown.
        prefs.edit().putString("last_local_${payment.status}", todayKey).apply()
        // The amount is cut to a whole number. For example, 1499.9 becomes "₹1499", and an amount
        // of zero or less falls back to generic text.
        val amtText = if (payment.amountDue > 0) "₹${payment.amountDue.toInt()}" else "your fee"
        val title = if (payment.isOverdue) "Payment overdue" else "Payment due"
        // Overdue wording takes priority over due wording. Each wording uses the due date only
        // when one is present.
        val body = when {
            payment.isOverdue && payment.dueDate.isNotBlank() ->
                "Your Northwind Gym fee of $amtText was due on ${payment.dueDate}. Please pay now."
            payment.isOverdue -> "Your Northwind Gym fee of $amtText is overdue. Please pay now."
            payment.dueDate.isNotBlank() ->
                "Your Northwind Gym fee of $amtText is due by ${payment.dueDate}."
            else -> "Your Northwind Gym fee of $amtText is pending."
        }
        NotificationHelper.showPaymentReminder(
            getApplication(),
            title,
            body,
            payment.isOverdue
        )
    }

    fun registerPushToken() {
        // The result is not checked. Failure is silent.
        viewModelScope.launch { registerPushTokenOnce() }
    }

    fun refreshDietPlans() {
        viewModelScope.launch {
            // A failed fetch is ignored and the current list stays.
            syncRepo.fetchDietPlans().onSuccess { plans ->
                _uiState.update { it.copy(dietPlans = plans) }
            }
        }
    }

    fun refreshChallenges() {
        viewModelScope.launch {
            _uiState.update { it.copy(challengesLoading = true, challengeMessage = null, error = null) }
            syncRepo.fetchChallenges()
                .onSuccess { list ->
                    _uiState.update { it.copy(challengesLoading = false, challenges = list) }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(challengesLoading = false, error = e.message ?: "Failed to load challenges")
                    }
                }
        }
    }

    fun joinChallenge(challengeId: String) {
        viewModelScope.launch {
            // challengeActionId marks which challenge has a request pending. Every path below clears it.
            _uiState.update { it.copy(challengeActionId = challengeId, error = null, challengeMessage = null) }
            syncRepo.joinChallenge(challengeId)
                .onSuccess {
                    // The list is refetched so the joined state appears. If that refetch fails, no
                    // success message is shown, even though the join succeeded.
                    syncRepo.fetchChallenges().onSuccess { list ->
                        _uiState.update {
                            it.copy(
                                challengeActionId = null,
                                challenges = list,
                                challengeMessage = "Joined! Sync health data, then update your score."
                            )
                        }
                    }.onFailure {
                        _uiState.update { it.copy(challengeActionId = null) }
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(challengeActionId = null, error = e.message ?: "Could not join challenge") }
                }
        }
    }

    fun updateChallengeScore(challengeId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(challengeActionId = challengeId, error = null, challengeMessage = null) }
            syncRepo.updateMyChallengeScore(challengeId)
                .onSuccess { score ->
                    syncRepo.fetchChallenges().onSuccess { list ->
                        _uiState.update {
                            it.copy(
                                challengeActionId = null,
                                challenges = list,
                                challengeMessage = "Score updated: ${score.toInt()}"
                            )
                        }
                    }.onFailure {
                        // The score still reaches the user when the refetch fails. toInt drops the
                        // fraction, so 87.6 shows as 87.
                        _uiState.update { it.copy(challengeActionId = null, challengeMessage = "Score saved: ${score.toInt()}") }
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(challengeActionId = null, error = e.message ?: "Could not update score") }
                }
        }
    }

    fun refreshCoachMessages() {
        viewModelScope.launch {
            syncRepo.fetchCoachMessages().onSuccess { msgs ->
                _uiState.update { it.copy(coachMessages = msgs, unreadCoachMessages = msgs.count { m -> !m.isRead }) }
            }
        }
    }

    /** Opens the notifications screen, marks all inbox messages read, and clears the bell badge. */
    fun openNotificationsInbox(navigate: () -> Unit) {
        viewModelScope.launch {
            // A failed fetch keeps the shown messages and the badge, and reports the error.
            val msgs = syncRepo.fetchCoachMessages().getOrElse { e ->
                _uiState.update { it.copy(error = e.message ?: "Could not load messages") }
                _uiState.value.coachMessages
            }
            _uiState.update {
                it.copy(coachMessages = msgs, unreadCoachMessages = msgs.count { m -> !m.isRead })
            }
            // Navigation happens after the fresh list is in state but before anything is marked
            // read, so the inbox opens with the current unread flags.
            navigate()
            // Messages with blank ids are left out of the server request.
            val unreadIds = msgs.filter { !it.isRead }.map { it.id }.filter { it.isNotBlank() }
            // With nothing unread, state stays as it is and no server call is made.
            if (unreadIds.isEmpty()) return@launch
            // The local state is marked read before the server call. The call's result is not
            // checked, so a failed mark is not rolled back.
            _uiState.update { state ->
                state.copy(
                    coachMessages = state.coachMessages.map { it.copy(isRead = true) },
                    unreadCoachMessages = 0
                )
            }
            syncRepo.markMessagesAsRead(unreadIds)
        }
    }

    fun markCoachMessagesRead() {
        viewModelScope.launch {
            // Works from the messages already in state and does not refetch. Like the inbox path,
            // it updates local state before the server call.
            val unreadIds = _uiState.value.coachMessages.filter { !it.isRead }.map { it.id }
            _uiState.update {
                it.copy(
                    coachMessages = it.coachMessages.map { msg -> msg.copy(isRead = true) },
                    unreadCoachMessages = 0
                )
            }
            syncRepo.markMessagesAsRead(unreadIds)
        }
    }

    fun setBiometricEnabled(enabled: Boolean) {
        // The setting is persisted first. loginWithBiometric reads it from the repository, not
        // from state.
        authRepo.isBiometricEnabled = enabled
        _uiState.update { it.copy(biometricEnabled = enabled) }
    }

    fun loginWithBiometric(activity: FragmentActivity, onSuccess: (String) -> Unit) {
        // Returns without prompting or showing an error when biometric login is turned off.
        if (!authRepo.isBiometricEnabled) return
        biometricAuth.promptBiometric(
            activity,
            title = "Biometric Login",
            subtitle = "Log in to Test Fitness",
            onSuccess = {
                val creds = authRepo.getSavedCredentials()
                if (creds != null) {
                    // Reuses the password login, so the generation check, credential saving and
                    // routing all apply the same way.
                    login(creds.first, creds.second, onSuccess)
                } else {
                    _uiState.update { it.copy(error = "No saved credentials found") }
                }
            },
            onError = { _, msg -> _uiState.update { it.copy(error = "Biometric error: $msg") } },
            onFailed = { _uiState.update { it.copy(error = "Biometric authentication failed") } }
        )
    }

    fun demoLogin(onSuccess: (String) -> Unit) {
        // Logs in to a fixed demo account through the normal login path.
        login("demo.student@mail.example", "YOUR_DEMO_PASSWORD", onSuccess)
    }

    /**
     * Clears only error. Info, sync, password and profile messages have their own clearing
     * paths.
     */
    fun clearError() = _uiState.update { it.copy(error = null) }
}
