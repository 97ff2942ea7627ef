/*
 * Puts into the Firebase stand-ins the kind of data a coach portal writes: the demo account that
 * MainViewModel.demoLogin names, its users document, a coach message in its inbox and one for its
 * batch, a diet plan, a challenge with a participant and a payment due. Used by the tests and the
 * start (StartApp). Seeding twice replaces the documents; it ends signed out.
 */
package com.ralrara.student

import androidx.lifecycle.ViewModelProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object DemoData {
    const val EMAIL = "demo.student@mail.example"
    const val PASSWORD = "YOUR_DEMO_PASSWORD"
    const val NAME = "Demo Student"

    /**
     * Robolectric gives each test its own Application, but lifecycle's shared AndroidViewModelFactory
     * keeps the first one; dropping it gives a view model this test's (its preferences, notifications).
     */
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Returns the uid of [email]'s account, created with [password] when missing; signs out. */
    fun account(email: String, password: String): String {
        val auth = FirebaseAuth.getInstance()
        val task = auth.signInWithEmailAndPassword(email, password)
        val uid = (if (task.isSuccessful) task else auth.createUserWithEmailAndPassword(email, password)).result.user!!.uid
        auth.signOut()
        return uid
    }

    /** Seeds the data set for [email]'s account (the demo account unless named); returns its uid. */
    fun seed(email: String = EMAIL, password: String = PASSWORD): String {
        val uid = account(email, password)
        val db = FirebaseFirestore.getInstance()
        val now = Instant.now()
        db.collection("users").document(uid).set(
            mapOf(
                "name" to NAME, "email" to email, "role" to "student", "batchId" to "batch-a",
                "coachId" to "coach-1", "location" to "Pune",
            ),
        )
        db.collection("users").document(uid).collection("messages").document("welcome").set(
            mapOf(
                "content" to "Welcome to the gym!", "timestamp" to now.minus(2, ChronoUnit.HOURS).toString(),
                "isRead" to false, "mediaType" to "text",
            ),
        )
        db.collection("messages").document("batch-note").set(
            mapOf(
                "body" to "Batch A: stretch before every run.", "audience" to "batch", "batchId" to "batch-a",
                "createdAt" to Timestamp.now(),
            ),
        )
        db.collection("dietPlans").document("plan-$uid").set(
            mapOf(
                "studentId" to uid, "title" to "Lean bulk", "meals" to "Oats, eggs, dal and rice",
                "notes" to "Drink 3 litres of water", "weeks" to listOf("w1", "w2", "w3", "w4"),
                "currentWeek" to 2, "updatedAt" to "2026-12-01T08:00:00Z",
            ),
        )
        val today = LocalDate.now()
        db.collection("challenges").document("steps-dec").set(
            mapOf(
                "coachId" to "coach-1", "title" to "December steps", "metricType" to "steps",
                "goalValue" to 100000, "startDate" to today.minusDays(3).toString(),
                "endDate" to today.plusDays(10).toString(), "status" to "active",
                "audience" to "batch", "batchId" to "batch-a",
            ),
        )
        db.collection("challenges").document("steps-dec").collection("participants").document("asha").set(
            mapOf("studentId" to "asha", "displayName" to "Asha", "email" to "asha@mail.example", "score" to 42000.0),
        )
        db.collection("users").document(uid).collection("payments").document("dec").set(
            mapOf(
                "amountDue" to 1499, "dueDate" to today.plusDays(5).toString(), "upiId" to "northwind@upi",
                "merchantName" to "Northwind Gym", "status" to "pending",
            ),
        )
        return uid
    }
}
