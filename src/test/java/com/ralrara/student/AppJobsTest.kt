/*
 * One test per job that a student does on the screens: MainActivity started under Robolectric,
 * clicks on the real screens, the Firebase stand-ins holding the coach portal's data (DemoData).
 * Each test has an account of its own, so what one changes no other sees.
 */
package com.ralrara.student

import android.app.Application
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.data.AuthRepository
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Reassigned by every start call, so after a relaunch both state and the back dispatcher refer
     * to the newest MainActivity rather than the one an earlier start opened.
     */
    private lateinit var activity: MainActivity
    /**
     * A getter, not a stored copy: each read takes the view model's current UI state, which is why
     * the waitUntil lambdas that read it see changes as they land.
     */
    private val state get() = activity.viewModel.uiState.value
    private val db = FirebaseFirestore.getInstance()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The source ID is saved before the launch, so it is already stored when the activity starts.
     * A non-null extra is put on the intent as a boolean flag set to true; the tests pass
     * "open_notifications" and "open_payment". The closing waitForIdle lets the first composition
     * settle before any lookup.
     */
    private fun start(sourceId: String? = null, extra: String? = null) {
        DemoData.forgetEarlierApplication()
        sourceId?.let { AuthRepository(app).saveSelectedSourceId(it) }
        val intent = Intent(app, MainActivity::class.java).apply { extra?.let { putExtra(it, true) } }
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        rule.waitForIdle()
    }

    /**
     * performScrollTo fails for a node with no scrollable parent, such as a top bar item, so
     * runCatching drops that failure and the lookup still returns the node.
     */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(text, substring).also { runCatching { it.performScrollTo() } }

    private fun click(text: String) = node(text).performClick()

    /**
     * Counts matches with onAllNodes, so zero matches keeps the wait going instead of failing, and
     * two or more matches pass. After 10 seconds the wait fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matching on the label together with a set-text action picks the text field rather than a
     * button or title with the same words, such as Log in. Clearing first makes the value replace
     * the field's text instead of adding to it, as for the profile's loaded weight.
     */
    private fun type(label: String, value: String) {
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextClearance()
        rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)
    }

    /**
     * The default password is the one every test seeds its account with.
     */
    private fun login(email: String, password: String = "secret-1") {
        type("Email", email)
        type("Password", password)
        click("Log in")
        rule.waitForIdle()
    }

    /** The callback that the open biometric prompt reports to; the test plays the user through it. */
    private fun biometricCallback(activity: FragmentActivity): BiometricPrompt.AuthenticationCallback {
        // The prompt's callback is held by the activity-scoped BiometricViewModel.
        // getClientCallback is not public, so it is reached by reflection with access forced.
        val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
        return BiometricViewModel::class.java.getDeclaredMethod("getClientCallback")
            .apply { isAccessible = true }.invoke(model) as BiometricPrompt.AuthenticationCallback
    }

    /** Seeds an account of this test's own and logs in with it to the dashboard. */
    private fun toDashboard(email: String): String {
        // Saving a source before login lets login end on the dashboard, where the greeting is
        // awaited. Tests that save none land on the health access screen instead. The returned uid
        // keys the Firestore queries.
        val uid = DemoData.seed(email, "secret-1")
        start(sourceId = "google_fit")
        login(email)
        waitFor("Hi, ${DemoData.NAME}")
        return uid
    }

    @Test
    fun appStartShowsLoginWhenSignedOutAndTheUsersScreenWhenSignedIn() {
        DemoData.seed("start@mail.example", "secret-1")
        start()
        node("Log in").assertIsDisplayed()
        // Signing in through FirebaseAuth before the second launch shows the signed-in route; no
        // source is saved, so it lands on health access.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("start@mail.example", "secret-1")
        start()
        waitFor("Health data access")
        assertTrue(state.isLoggedIn)
    }

    @Test
    fun emailLoginShowsErrorsOrRoutesOnAndPopsLogin() {
        DemoData.seed("login@mail.example", "secret-1")
        start()
        // Clicking with both fields empty checks the validation message before any real attempt.
        click("Log in")
        waitFor("must not be empty", substring = true)
        login("login@mail.example", "wrong-pass")
        waitFor("password is invalid", substring = true)
        assertFalse(state.isLoggedIn)
        login("login@mail.example")
        waitFor("Health data access")
        // No demo button remains, so the login screen was removed rather than left under the next
        // one.
        assertEquals(0, rule.onAllNodes(hasText("Try demo account")).fetchSemanticsNodes().size)
        assertTrue(state.isLoggedIn)
    }

    @Test
    fun demoLoginSignsInTheDemoAccountWithItsData() {
        DemoData.seed()
        start()
        click("Try demo account")
        waitFor("Health data access")
        // The name and diet plans load after the route changes, so the test waits for both before
        // checking the signed-in email.
        rule.waitUntil(10_000) { state.userName == DemoData.NAME && state.dietPlans.isNotEmpty() }
        assertEquals(DemoData.EMAIL, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun passwordResetShowsInfoOrError() {
        DemoData.seed("reset@mail.example", "secret-1")
        start()
        type("Email", "reset@mail.example")
        click("Forgot password?")
        waitFor("Password reset email sent. Check your inbox.")
        type("Email", "nobody@mail.example")
        click("Forgot password?")
        waitFor("no user record", substring = true)
    }

    @Test
    fun healthPermissionsFallBackToDemoDataThenContinueToChooseSource() {
        DemoData.seed("perm@mail.example", "secret-1")
        start()
        login("perm@mail.example")
        waitFor("Health data access")
        click("Grant Health Connect access")
        rule.waitForIdle()
        // The Robolectric device has no Health Connect, so the request ends in this toast and
        // turns demo data on.
        assertEquals("Health Connect is not supported on this device", ShadowToast.getTextOfLatestToast())
        assertTrue(state.useDemoData)
        // What the permission launcher reports when every permission was granted.
        activity.viewModel.onPermissionsResult(true)
        waitFor("Access granted")
        assertFalse(state.useDemoData)
        click("Continue")
        waitFor("Choose data source")
    }

    @Test
    fun chooseSourceSavesThePickAndOpensTheDashboard() {
        DemoData.seed("source@mail.example", "secret-1")
        start()
        login("source@mail.example")
        waitFor("Health data access")
        click("Continue")
        click("Samsung Health")
        click("Continue to dashboard")
        waitFor("Hi, ${DemoData.NAME}")
        // Back on the dashboard finishes the activity, showing that the login, health access and
        // source screens are gone from the back stack.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // The relaunch keeps the session and the saved pick, so it opens straight on the
        // dashboard.
        start()
        waitFor("Hi, ${DemoData.NAME}")
        assertEquals("samsung_health", state.selectedSource?.id)
    }

    @Test
    fun dashboardShowsTheDaysDemoValuesDateRefreshBadgeAndPaymentNotice() {
        toDashboard("dash@mail.example")
        // The expected values change daily, so they are computed from today. For epoch day 20000,
        // steps are 20000 % 3000 + 4000 = 6000 and calories 20000 % 500 + 1500 = 1500 kcal.
        val today = LocalDate.now().toEpochDay()
        waitFor("${today % 3000 + 4000}")
        node("${today % 500 + 1500} kcal").assertIsDisplayed()
        node("Showing demo data").assertIsDisplayed()
        node("Payment due").assertIsDisplayed()
        // The unread count arrives after the dashboard shows; the badge then reads 2.
        rule.waitUntil(10_000) { state.unreadCoachMessages == 2 }
        rule.onNodeWithText("2").assertIsDisplayed()
        rule.onNodeWithContentDescription("Previous day").also { runCatching { it.performScrollTo() } }.performClick()
        // The previous day's steps use the same formula with the day one lower.
        waitFor("${(today - 1) % 3000 + 4000}")
        assertEquals(LocalDate.now().minusDays(1), state.selectedDate)
        click("Refresh health data")
        waitFor("Link your fitness app to read live data.")
    }

    @Test
    fun syncToCoachWritesOneHealthMetricPerReading() {
        val uid = toDashboard("sync@mail.example")
        click("Sync to coach")
        waitFor("Received 4 metrics from user-initiated sync")
        val metrics = db.collection("healthMetrics").whereEqualTo("userId", uid).get().result.documents
        // Four types, matching the "4 metrics" message, each stored as its own document.
        assertEquals(setOf("steps", "calories_burned", "heart_rate", "sleep"), metrics.map { it.getString("type") }.toSet())
        // Not linked, so the readings are demo values and must not reach the coach as live data.
        assertEquals(setOf("demo"), metrics.map { it.getString("source") }.toSet())
    }

    @Test
    fun bellOpensNewestFirstMessagesAndMarksThemRead() {
        val uid = toDashboard("inbox@mail.example")
        rule.waitUntil(10_000) { state.unreadCoachMessages == 2 }
        rule.onNodeWithContentDescription("Notifications").performClick()
        waitFor("Messages")
        node("Welcome to the gym!").assertIsDisplayed()
        // Newest first: the batch note comes before the welcome message.
        assertEquals(listOf("batch-note", "welcome"), state.coachMessages.map { it.id })
        // Opening the inbox marks every message read, checked both in the UI state and in the
        // stored inbox documents.
        rule.waitUntil(10_000) { state.unreadCoachMessages == 0 && state.coachMessages.all { it.isRead } }
        val inbox = db.collection("users").document(uid).collection("messages").get().result.documents
        assertTrue(inbox.size == 2 && inbox.all { it.get("isRead") == true })
    }

    @Test
    fun dietPlanShowsTheLinkedPlanWithWeekAndDate() {
        toDashboard("diet@mail.example")
        click("Diet plan")
        waitFor("Lean bulk")
        node("Week 2 of 4").assertIsDisplayed()
        node("Oats, eggs, dal and rice").assertIsDisplayed()
        node("Dec 1, 2026").assertIsDisplayed()
    }

    @Test
    fun paymentShowsAmountDuePayeeUpiAndQrCode() {
        toDashboard("pay@mail.example")
        click("Payment")
        waitFor("PAYMENT DUE")
        // Amount, due date, payee and UPI ID come from the seeded payment; the due date is five
        // days ahead of today.
        node("₹1499").assertIsDisplayed()
        node("Due by: ${LocalDate.now().plusDays(5)}").assertIsDisplayed()
        node("Northwind Gym").assertIsDisplayed()
        node("northwind@upi").assertIsDisplayed()
        // The QR code sits below the fold, so it is scrolled to before the check.
        rule.onNodeWithContentDescription("Payment QR code").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun challengesListJoinAndScoreFromHealthMetrics() {
        toDashboard("challenge@mail.example")
        // Syncing first writes the health metrics that the score is later taken from.
        click("Sync to coach")
        waitFor("Received 4 metrics from user-initiated sync")
        click("Challenges")
        waitFor("December steps")
        click("Join challenge")
        waitFor("Joined! Sync health data, then update your score.")
        click("Update my score from health data")
        val steps = LocalDate.now().toEpochDay() % 3000 + 4000
        waitFor("Score updated: $steps")
        val mine = state.challenges.single { it.id == "steps-dec" }
        // The rank is one more than the number of participants scoring strictly higher, so ties do
        // not push the student down.
        assertTrue(mine.joined && mine.myRank == 1 + mine.participants.count { it.score > steps })
    }

    @Test
    fun profileLoadsMergedBodyMetricsAndSavesWithBmi() {
        val uid = toDashboard("profile@mail.example")
        click("Profile")
        // The fields are remembered per profile, so text typed before the profile arrives would be
        // replaced. Waiting for the merged height of 175 avoids that.
        rule.waitUntil(10_000) { state.profile?.heightCm == 175.0 }
        type("Weight (kg)", "80")
        click("Save")
        waitFor("Profile saved. Your coach can see these details.")
        // 80 / 1.75² ≈ 26.12, shown and stored as 26.1.
        node("BMI: 26.1").assertIsDisplayed()
        val doc = db.collection("users").document(uid).get().result
        assertEquals(80.0, doc.getDouble("weightKg")!!, 0.0)
        assertEquals(26.1, doc.getDouble("bmi")!!, 0.0)
        // Access is not granted, so the button carries the connect label and ends in the same
        // unsupported-device toast.
        click("Connect Health Connect")
        rule.waitForIdle()
        assertEquals("Health Connect is not supported on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun biometricSwitchInProfileOffersBiometricLoginWithTheSavedPassword() {
        // Making the biometric available before the launch lets the profile offer the switch.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        toDashboard("bio@mail.example")
        click("Log out")
        // Until the switch is turned on, the login screen shows no biometric button.
        assertEquals(0, rule.onAllNodes(hasText("Log in with biometrics")).fetchSemanticsNodes().size)
        login("bio@mail.example")
        click("Profile")
        // The biometric switch is the only toggleable node on the profile screen.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        click("Log out")
        click("Log in with biometrics")
        rule.waitForIdle()
        // A failed attempt shows an error but leaves the prompt open for the success that follows.
        biometricCallback(activity).onAuthenticationFailed()
        waitFor("Biometric authentication failed")
        // AuthenticationResult has no public constructor, so one is built by reflection with no
        // crypto object.
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
            .apply { isAccessible = true }
            .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        biometricCallback(activity).onAuthenticationSucceeded(result)
        waitFor("Hi, ${DemoData.NAME}")
        assertTrue(state.isLoggedIn)
    }

    @Test
    fun changePasswordFromProfileChangesIt() {
        toDashboard("password@mail.example")
        click("Profile")
        click("Change password")
        waitFor("Current password")
        type("Current password", "secret-1")
        type("New password", "secret-2")
        type("Confirm new password", "secret-2")
        // The title also reads Change password; requiring a click action picks the button.
        rule.onNode(hasText("Change password") and hasClickAction()).performClick()
        waitFor("Password changed. Use the new password next time you sign in.")
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("password@mail.example", "secret-2").isSuccessful)
    }

    @Test
    fun logoutReturnsToLoginWithTheBackStackClearedAndDeviceStateKept() {
        toDashboard("logout@mail.example")
        click("Log out")
        waitFor("Try demo account")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(state.isLoggedIn)
        // The saved source survives logout; only the session is cleared.
        assertEquals("google_fit", state.selectedSource?.id)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back on the login screen finishes the activity, so nothing signed-in is left beneath it.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappedPushNotificationsOpenTheInboxOrThePayment() {
        DemoData.seed("tap@mail.example", "secret-1")
        // With the user already signed in, each extra opens its screen straight from launch.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("tap@mail.example", "secret-1")
        start(sourceId = "google_fit", extra = "open_notifications")
        waitFor("Welcome to the gym!")
        // No source is passed here; the one saved by the first launch is still stored.
        start(extra = "open_payment")
        waitFor("PAYMENT DUE")
    }
}
