/*
 * Turns incoming push messages into local notifications and hands refreshed push tokens to
 * storage. A message whose data "type" is "payment_reminder" takes the payment path. Every other
 * type, including a missing one, is shown as a coach message and then announced on the refresh bus
 * so that listening screens can reload.
 */
package com.ralrara.student.messaging

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification
        // A missing "type" key becomes an empty string, so it falls into the coach-message
        // branches below.
        val type = message.data["type"].orEmpty()
        val titleFallback = if (type == "payment_reminder") {
            "Payment reminder"
        } else {
            "Message from your coach"
        }
        val bodyFallback = if (type == "payment_reminder") {
            "Please check your fee payment status."
        } else {
            "Open the app to read your coach message."
        }
        val title = notification?.title ?: titleFallback
        // The notification payload wins, then the data "body", then the fixed text. For example, a
        // data-only coach message without "body" shows "Open the app to read your coach message."
        val body = notification?.body ?: message.data["body"] ?: bodyFallback
        if (type == "payment_reminder") {
            val status = message.data["status"]
            // `equals` on a nullable String returns false for null, so a missing status is not
            // overdue, while "OVERDUE" counts as overdue.
            val overdue = status.equals("overdue", ignoreCase = true)
            NotificationHelper.showPaymentReminder(applicationContext, title, body, overdue)
        } else {
            NotificationHelper.showCoachMessage(applicationContext, title, body)
            MessageRefreshBus.notifyNewMessage()
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "FCM token refreshed")
        // `onNewToken` is not a suspending function, so the suspending save runs in a newly
        // created IO-dispatched scope. A rejected write is caught there, as that scope has no
        // handler and would otherwise crash the process.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { PushTokenRepository.saveToken(token) }
        }
    }

    companion object {
        private const val TAG = "FcmMessagingService"
    }
}
