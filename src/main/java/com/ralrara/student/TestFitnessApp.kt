/*
 * Runs process-wide setup once as the application starts: crash reporting first, then Firebase,
 * then the notification channel.
 */
package com.ralrara.student

import android.app.Application
import com.google.firebase.FirebaseApp
import com.ralrara.student.messaging.NotificationHelper

class TestFitnessApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        FirebaseApp.initializeApp(this)
        NotificationHelper.createChannel(this)
    }
}
