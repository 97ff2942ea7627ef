package com.ralrara.student.ui.viewmodel

import android.app.NotificationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.DemoData
import com.ralrara.student.MainActivity
import com.ralrara.student.data.AuthRepository
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/**
 * One password serves every account these tests create.
 */
private const val PW = "secret-pw1"

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val auth = FirebaseAuth.getInstance()
    private val users = FirebaseFirestore.getInstance().collection("users")
    private lateinit var activity: MainActivity
    /**
     * Getters, so each use reads the current activity's view model and its latest state.
     */
    private val vm get() = activity.viewModel
    private val state get() = vm.uiState.value

    @Before fun start() {
        auth.signOut()
        DemoData.forgetEarlierApplication()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A fresh account's email and uid. */
    private fun account(tag: String): Pair<String, String> =
        "$tag${System.nanoTime()}@mail.example".let { it to DemoData.account(it, PW) }

    /** Password login through the view model; the route it reports, or null. */
    private fun login(email: String): String? {
        var route: String? = null
        vm.login(email, PW) { route = it }
        // Idling the main looper lets the login callback run and set the route.
        idleMainLooper()
        return route
    }

    /**
     * Reminders repeat only when the payment status changes, and a paid status posts none.
     */
    @Test fun paymentReminderPostsOncePerStatusPerDay() {
        val (email, uid) = account("pay")
        val payment = users.document(uid).collection("payments").document("fee")
        val due = LocalDate.now().plusDays(3).toString()
        payment.set(mapOf("amountDue" to 1500, "dueDate" to due, "status" to "pending"))
        val manager = activity.application.getSystemService(NotificationManager::class.java)!!
        val titles = { shadowOf(manager).allNotifications.map { shadowOf(it).contentTitle.toString() } }

        login(email)
        // A pending payment due in three days posts "Payment due" at login.
        assertEquals(listOf("Payment due"), titles())
        manager.cancelAll()
        // Two more refreshes with the same status post nothing.
        vm.refreshPaymentInfo()
        vm.refreshPaymentInfo()
        idleMainLooper()
        assertEquals(emptyList<String>(), titles())

        // Changing to overdue posts again, this time titled "Payment overdue".
        payment.set(mapOf("amountDue" to 1500, "dueDate" to due, "status" to "overdue"))
        vm.refreshPaymentInfo()
        idleMainLooper()
        assertEquals(listOf("Payment overdue"), titles())

        manager.cancelAll()
        payment.set(mapOf("amountDue" to 1500, "dueDate" to due, "status" to "paid"))
        vm.refreshPaymentInfo()
        idleMainLooper()
        assertTrue(state.paymentInfo!!.isPaid)
        assertEquals(emptyList<String>(), titles())
    }

    @Test fun loginCopiesMissingRosterFieldsOntoOwnUserDoc() {
        val (email, uid) = account("roster")
        // The user's own document sets location; the portal document with the same email holds the
        // roster fields.
        users.document(uid).set(mapOf("email" to email, "role" to "student", "location" to "Home gym"))
        users.document("portal-$uid").set(
            mapOf("email" to email, "role" to "student", "batchId" to "b7", "coachId" to "c7", "location" to "Pune", "name" to "Ria"),
        )
        login(email)
        val doc = users.document(uid).get().result
        // batchId, coachId and name are copied from the roster document; the own location "Home
        // gym" is kept.
        assertEquals(listOf("b7", "c7", "Home gym", "Ria"), listOf("batchId", "coachId", "location", "name").map(doc::getString))
    }

    @Test fun postAuthRoutePrefersSavedSourceOverPermissions() {
        val (email) = account("route")
        // With no saved source, login routes to "permissions".
        assertEquals("permissions", login(email))
        vm.selectSource(state.sources[1])
        vm.logout()
        // The source chosen before logout is kept, so the next login routes to "dashboard" though
        // permissions are not granted.
        assertEquals("dashboard", login(email))
        assertFalse(state.permissionsGranted)
        // "choose_source" (no source, access granted) needs Health Connect, unavailable here.
    }

    /**
     * A login whose sign-in finishes after logout gives no route, and the user stays signed out.
     */
    @Test fun loginResolvedAfterLogoutIsDropped() {
        val (email) = account("gen")
        // Hold the auth lock so the login stops inside sign-in; log out meanwhile.
        val main = Thread.currentThread()
        val held = CountDownLatch(1)
        val other = thread {
            // Holding FirebaseAuth's monitor makes the main thread's login block inside
            // FirebaseAuth.
            synchronized(auth) {
                held.countDown()
                // Waits until the main thread is blocked with a FirebaseAuth frame on its stack,
                // so logout runs while that sign-in is in progress.
                while (main.state != Thread.State.BLOCKED || main.stackTrace.none { it.className == FirebaseAuth::class.java.name }) {
                    Thread.sleep(1)
                }
                vm.logout()
            }
        }
        held.await()
        var route: String? = null
        vm.login(email, PW) { route = it }
        other.join()
        idleMainLooper()
        // The route callback was never called, and state shows no user and no loading.
        assertNull(route)
        assertFalse(state.isLoggedIn)
        assertNull(state.userId)
        assertFalse(state.loading)
    }

    @Test fun changePasswordChecksThenReportsRepositoryResult() {
        val (email) = account("pw")
        login(email)
        vm.changePassword(PW, "fresh-pw1", "fresh-pw2")
        idleMainLooper()
        // Mismatched new passwords are rejected first, then a new password equal to the current
        // one; neither changes the password, as the sign-in below shows.
        assertEquals("New passwords do not match", state.passwordMessage)
        vm.changePassword(PW, PW, PW)
        idleMainLooper()
        assertEquals("New password must be different", state.passwordMessage)
        assertTrue(auth.signInWithEmailAndPassword(email, PW).isSuccessful)

        vm.changePassword("wrong-pw1", "fresh-pw1", "fresh-pw1")
        idleMainLooper()
        // A wrong current password shows the auth error's message and passwordChanged stays false.
        assertEquals("The password is invalid or the user does not have a password.", state.passwordMessage)
        assertFalse(state.passwordChanged)
        vm.changePassword(PW, "fresh-pw1", "fresh-pw1")
        idleMainLooper()
        assertEquals("Password changed. Use the new password next time you sign in.", state.passwordMessage)
        assertTrue(state.passwordChanged)
        assertTrue(auth.signInWithEmailAndPassword(email, "fresh-pw1").isSuccessful)
        // Biometric login signs in with the saved credentials, so they follow the change.
        assertEquals(email to "fresh-pw1", AuthRepository(activity.application).getSavedCredentials())
    }

    /**
     * Logout keeps the chosen source, the permissions and the biometric setting, and clears the
     * user, profile and auth session.
     */
    @Test fun logoutKeepsDeviceStateAndClearsUser() {
        val (email) = account("out")
        login(email)
        val source = state.sources[0]
        vm.selectSource(source)
        vm.onPermissionsResult(true)
        vm.setBiometricEnabled(true)
        idleMainLooper()
        assertNotNull(state.profile)
        vm.logout()
        idleMainLooper()
        with(state) {
            assertEquals(source, selectedSource)
            assertTrue(permissionsGranted && !useDemoData && biometricEnabled && biometricAvailable)
            assertFalse(isLoggedIn)
            assertNull(userId)
            assertEquals("", userName)
            assertNull(profile)
        }
        assertNull(auth.currentUser)
    }
}
