/*
 * Drives FcmMessagingService, CrashReporter and MainActivity under Robolectric and checks the
 * notifications posted, Firestore writes, the refresh bus and view-model state. Each test starts
 * signed out. Push tests post a data-only RemoteMessage to a newly created service, then read the
 * single notification and its content intent through Robolectric shadows.
 */
package com.ralrara.student.messaging

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.ralrara.student.CrashReporter
import com.ralrara.student.DemoData
import com.ralrara.student.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val auth = FirebaseAuth.getInstance()

    @Before fun signOut() = auth.signOut()

    /**
     * Each call creates a new service instance and passes only data fields.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.buildService(FcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("to@fcm").setData(mapOf(*data)).build())

    /** The only notification posted, checked to open MainActivity with [extra]. */
    private fun posted(extra: String): Notification {
        // single() fails when no notification or more than one is posted.
        val n = shadowOf(manager).allNotifications.single()
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(extra, false))
        return n
    }

    @Test fun coachPushNotifiesAndSignalsRefresh() {
        // An Unconfined async runs up to first() at once, so it is already collecting before the
        // push arrives; isCompleted right after receive shows the event is emitted during
        // onMessageReceived.
        val event = CoroutineScope(Dispatchers.Unconfined).async { MessageRefreshBus.events.first() }
        receive("type" to "coach_message")
        assertTrue(event.isCompleted)
        val n = posted("open_notifications")
        assertEquals("coach_messages", n.channelId)
        assertEquals("Message from your coach", shadowOf(n).contentTitle)
        assertEquals("Open the app to read your coach message.", shadowOf(n).contentText)
    }

    @Test fun paymentPushPostsOnPaymentChannelHighWhenOverdue() {
        // An upper-case "OVERDUE" still gives high priority, and with no body the default text is
        // used.
        receive("type" to "payment_reminder", "status" to "OVERDUE")
        var n = posted("open_payment")
        assertEquals("payment_reminders", n.channelId)
        assertEquals(Notification.PRIORITY_HIGH, n.priority)
        assertEquals("Payment reminder", shadowOf(n).contentTitle)
        assertEquals("Please check your fee payment status.", shadowOf(n).contentText)

        // single() passing here shows this notification replaced the earlier one. The body field
        // becomes the text, and "pending" gives default priority.
        receive("type" to "payment_reminder", "status" to "pending", "body" to "Fee due Friday")
        n = posted("open_payment")
        assertEquals(Notification.PRIORITY_DEFAULT, n.priority)
        assertEquals("Fee due Friday", shadowOf(n).contentText)
    }

    @Test fun newTokenIsWrittenToEveryLinkedStudentDoc() {
        val email = "token${System.nanoTime()}@mail.example"
        val uid = DemoData.account(email, "secret-pw1")
        val users = FirebaseFirestore.getInstance().collection("users")
        // A second users document with the same email, which is linked to the account.
        users.document("roster-$uid").set(mapOf("email" to email, "role" to "student"))
        auth.signInWithEmailAndPassword(email, "secret-pw1")
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken("tok-$uid")
        val tokens = { listOf(uid, "roster-$uid").map { users.document(it).get().result.getString("fcmToken") } }
        // The token writes finish later, so the check polls every 20 ms for up to 2 s.
        val deadline = System.currentTimeMillis() + 2000
        while (tokens() != listOf("tok-$uid", "tok-$uid") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("tok-$uid", "tok-$uid"), tokens())
    }

    /**
     * Nothing in the test creates these channels or the Firebase app, so they exist from
     * application start.
     */
    @Test fun appStartCreatesChannelsAndFirebase() {
        assertNotNull(manager.getNotificationChannel("coach_messages"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("payment_reminders").importance)
        assertFalse(FirebaseApp.getApps(context).isEmpty())
    }

    @Test fun crashIsPassedOnThenReportedOnceAtNextStart() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            CrashReporter.install(context)
            val crash = RuntimeException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            // The reporter passes the crash on to the handler that was installed before it.
            assertSame(crash, passedOn)

            // The next activity start shows the saved report in a dialog with Share, Copy and
            // Close.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(shadowOf(dialog).message.contains("boom"))
            assertEquals(
                listOf("Share", "Copy", "Close"),
                listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE)
                    .map { dialog.getButton(it).text.toString() },
            )
            // A further start shows no new dialog, so the report is shown once.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        } finally {
            // Restores the process-wide handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test fun resumeRechecksPermissionsOnlyForSignedInUser() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = controller.get().viewModel
        // Signed out, pause and resume leave the granted flag as set.
        vm.onPermissionsResult(true)
        controller.pause().resume()
        idleMainLooper()
        assertTrue(vm.uiState.value.permissionsGranted)

        val email = "resume${System.nanoTime()}@mail.example"
        DemoData.account(email, "secret-pw1")
        vm.login(email, "secret-pw1") {}
        vm.onPermissionsResult(true)
        idleMainLooper()
        assertTrue(vm.uiState.value.isLoggedIn && vm.uiState.value.permissionsGranted)
        // Signed in, resume rechecks the permissions, and the recheck finds them not granted here.
        controller.pause().resume()
        idleMainLooper()
        assertFalse(vm.uiState.value.permissionsGranted)
    }
}
