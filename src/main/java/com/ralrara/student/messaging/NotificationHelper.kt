/*
 * Sets up two notification channels and posts coach and payment notifications that open
 * MainActivity with an extra naming the screen to show. Both show methods call `createChannel`
 * first, so posting works even if the channels were never set up; recreating a channel with an
 * existing id does not change its importance. Each coach message gets a new, increasing id so they
 * stack. Payment reminders reuse one id, so a newer reminder replaces the older one.
 */
package com.ralrara.student.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralrara.student.MainActivity
import com.ralrara.student.R

object NotificationHelper {
    const val CHANNEL_ID = "coach_messages"
    private const val CHANNEL_NAME = "Coach messages"
    const val PAYMENT_CHANNEL_ID = "payment_reminders"
    private const val PAYMENT_CHANNEL_NAME = "Payment reminders"
    private const val PAYMENT_NOTIFICATION_ID = 3101
    /**
     * In-memory counter for coach notification ids; because it lives in an object, it restarts at
     * 2000 when the process restarts.
     */
    private var nextId = 2000

    fun createChannel(context: Context) {
        // If the system service lookup yields null, no channels are created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Alerts when your coach sends a message"
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                PAYMENT_CHANNEL_ID,
                PAYMENT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Payment due and overdue reminders"
            },
        )
    }

    fun showCoachMessage(context: Context, title: String, body: String) {
        createChannel(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required because the context may be the service's application context
            // rather than an activity. CLEAR_TOP brings an existing MainActivity forward instead
            // of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_notifications", true)
        }
        // Request code 0 with UPDATE_CURRENT means all coach notifications share one
        // PendingIntent, and its extras are refreshed by the latest one.
        val pending = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_krish)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Post-increment gives the first message id 2000 and the next 2001, so they don't replace
        // each other.
        NotificationManagerCompat.from(context).notify(nextId++, notification)
    }

    fun showPaymentReminder(
        context: Context,
        title: String,
        body: String,
        overdue: Boolean = false,
    ) {
        createChannel(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_payment", true)
        }
        // Request code 1 keeps this PendingIntent apart from the coach one. Their Intents differ
        // only by extras, which PendingIntent matching ignores.
        val pending = PendingIntent.getActivity(
            context,
            1,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, PAYMENT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_krish)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(
                if (overdue) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                },
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // A fixed id means a new reminder replaces any earlier one still showing.
        NotificationManagerCompat.from(context).notify(PAYMENT_NOTIFICATION_ID, notification)
    }
}
