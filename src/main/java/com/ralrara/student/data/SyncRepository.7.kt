/*
 * Maps Firestore documents into domain objects for a student app, chiefly to work out the current
 * payment status. fetchPaymentInfo goes through the linked student ids in order. For each id it
 * first reads the newest payments subcollection document by dueDate, and only if that yields
 * nothing does it read payment fields from the user document itself. The first id that produces a
 * PaymentInfo ends the search. Due dates are compared as ISO strings, and a past due date marks an
 * unpaid record overdue.
 */
package com.ralrara.student.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.ralrara.student.domain.DietPlan
import com.ralrara.student.domain.PaymentInfo
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.tasks.await

class SyncRepository(private val firestore: FirebaseFirestore) {
    companion object {
        private const val TAG = "SyncRepository"
    }

    /**
     * Returns null only when the snapshot has no data; each missing or non-string field becomes an
     * empty string instead of failing.
     */
    private fun parseDietPlan(doc: DocumentSnapshot): DietPlan? {
        val data = doc.data ?: return null
        return DietPlan(
            id = doc.id,
            studentId = data["studentId"] as? String ?: "",
            title = data["title"] as? String ?: "",
            meals = data["meals"] as? String ?: "",
            notes = data["notes"] as? String ?: "",
            weekLabel = dietWeekLabel(data),
            progressNote = data["progressNote"] as? String ?: "",
            updatedAt = firestoreTimestampToIso(data["updatedAt"]),
            createdAt = firestoreTimestampToIso(data["createdAt"]),
        )
    }

    /**
     * Blank or unparseable timestamps count as retained; otherwise the instant must be newer than
     * 30 days before now, so one 31 days old returns false.
     */
    private fun isWithinMessageRetention(timestamp: String): Boolean {
        if (timestamp.isBlank()) return true
        val msgInstant = runCatching { Instant.parse(timestamp) }.getOrNull() ?: return true
        return msgInstant.isAfter(Instant.now().minus(30, ChronoUnit.DAYS))
    }

    /**
     * Firestore Timestamps become ISO-8601 UTC instants, strings pass through unchanged, and
     * anything else, including null, becomes empty.
     */
    private fun firestoreTimestampToIso(value: Any?): String {
        return when (value) {
            is Timestamp -> value.toDate().toInstant().toString()
            is String -> value
            else -> ""
        }
    }

    /**
     * Falls back from updatedAt to createdAt to the document id, so a plan with neither timestamp
     * still gets a non-empty key.
     */
    private fun DietPlan.sortKey(): String =
        updatedAt.ifEmpty { createdAt }.ifEmpty { id }

    suspend fun fetchPaymentInfo(): Result<PaymentInfo?> {
        return try {
            val linkedIds = resolveLinkedStudentIds()
            // ISO yyyy-MM-dd form, so comparing due dates as strings matches calendar order.
            val today = LocalDate.now().toString()
            var result: PaymentInfo? = null
            for (studentId in linkedIds) {
                try {
                    val paymentSnap = firestore.collection("users")
                        .document(studentId)
                        .collection("payments")
                        .orderBy("dueDate", Query.Direction.DESCENDING)
                        .limit(1)
                        .get()
                        .await()
                    val paymentDoc = paymentSnap.documents.firstOrNull()
                    if (paymentDoc != null) {
                        // A payment document without data skips this student entirely.
                        val pd = paymentDoc.data ?: continue
                        // Keeping ten characters cuts a stored time part, so only the date takes
                        // part in the comparison with today.
                        val dueDate = ((pd["dueDate"] as? String ?: "").trim()).take(10)
                        // An explicit status wins; otherwise the isPaid flag chooses between paid
                        // and pending.
                        var status = pd["status"] as? String
                            ?: if (pd["isPaid"] == true) "paid" else "pending"
                        if (status != "paid" && dueDate.isNotEmpty() && dueDate < today) {
                            status = "overdue"
                        }
                        // amountDue is preferred over amount, any numeric type is accepted, and
                        // 999.0 is used when neither is present.
                        val amount = (pd["amountDue"] as? Number)?.toDouble()
                            ?: (pd["amount"] as? Number)?.toDouble()
                            ?: 999.0
                        val upiId = (pd["upiId"] as? String).orEmpty().trim()
                        result = PaymentInfo(
                            amount = amount,
                            dueDate = dueDate,
                            upiId = upiId,
                            merchantName = (pd["merchantName"] as? String).orEmpty().ifBlank { "Sample Gym" },
                            isPaid = status == "paid",
                            status = status,
                        )
                    }
                } catch (e: Exception) {
                    // A failing subcollection query is only logged and treated as empty, so the
                    // user-document fallback still runs.
                    Log.w(TAG, "payments subcollection: ${e.message}")
                }
                // A subcollection result stops the search before the user document is read.
                if (result != null) break
                // Fall back to the payment fields stored on the user document.
                val snap = firestore.collection("users").document(studentId).get().await()
                if (!snap.exists()) continue
                var status = snap.getString("paymentStatus") ?: "pending"
                val dueDate = (snap.getString("paymentDueDate") ?: "").trim().take(10)
                if (status != "paid" && dueDate.isNotEmpty() && dueDate < today) {
                    status = "overdue"
                }
                // A paid user document reports zero as the amount.
                if (status == "paid") {
                    result = PaymentInfo(
                        amount = 0.0,
                        dueDate = dueDate,
                        upiId = (snap.getString("upiId") ?: "").trim(),
                        merchantName = "Sample Gym",
                        isPaid = true,
                        status = "paid",
                    )
                    break
                }
                // The amount may be stored as a double or an integer, so both getters are tried
                // before the default.
                val amount = snap.getDouble("paymentAmount") ?: snap.getLong("paymentAmount")?.toDouble() ?: 999.0
                result = PaymentInfo(
                    amount = amount,
                    dueDate = dueDate,
                    upiId = (snap.getString("upiId") ?: "").trim(),
                    merchantName = "Sample Gym",
                    isPaid = false,
                    status = status,
                )
                // Any existing user document yields a result, so later ids are never read.
                break
            }
            // Succeeds with null when no id produced a result, including when there are no linked
            // ids.
            Result.success(result)
        } catch (e: Throwable) {
            // Errors outside the per-student try, such as reading a user document, fail the whole
            // fetch.
            Result.failure(e)
        }
    }

}
