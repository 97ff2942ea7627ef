/*
 * Checks HealthConnectService's demo readings and two domain rules, BMI from height and weight and
 * the payment flags, under Robolectric.
 */
package com.ralrara.student.health

import androidx.test.core.app.ApplicationProvider
import com.ralrara.student.domain.DailyHealthSnapshot
import com.ralrara.student.domain.PaymentInfo
import com.ralrara.student.domain.StudentProfile
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthRulesTest {
    private val service = HealthConnectService(ApplicationProvider.getApplicationContext())

    @Test fun demoValuesRepeatPerDateAndFollowTheSeed() {
        runBlocking {
            val day = LocalDate.ofEpochDay(19723)
            val snapshot = service.readSnapshotForDate(day, useDemoData = true)
            // Reading the same date twice gives equal snapshots.
            assertEquals(DailyHealthSnapshot(5723, 1723, 71, 7.5), snapshot)
            assertEquals(snapshot, service.readSnapshotForDate(day, useDemoData = true))
            // Health Connect is unavailable under Robolectric: the fallback gives the same demo rule.
            assertEquals(DailyHealthSnapshot(5724, 1724, 72, 8.5), service.readSnapshotForDate(day.plusDays(1), useDemoData = false))
            assertEquals(175.0 to 70.0, service.readLatestBodyMetrics(true))
        }
    }

    @Test fun bmiIsComputedFromHeightAndWeight() {
        // 65 / 1.70² is 22.49, which is rounded to one decimal to make 22.5.
        assertEquals(22.5, StudentProfile(heightCm = 170.0, weightKg = 65.0).withComputedBmi().bmi, 0.0)
        // A zero height gives 0.0 and replaces the stored 30.0.
        assertEquals(0.0, StudentProfile(heightCm = 0.0, weightKg = 65.0, bmi = 30.0).withComputedBmi().bmi, 0.0)
    }

    @Test fun paymentFlagsIgnoreStatusCaseAndPaidNeverNeedsPayment() {
        fun flags(paid: Boolean, status: String) =
            PaymentInfo(isPaid = paid, status = status).let { listOf(it.isOverdue, it.needsPayment) }
        // The status is matched without regard to case, and a true paid flag clears both flags
        // whatever the status says.
        assertEquals(listOf(true, true), flags(false, "OVERDUE"))
        assertEquals(listOf(false, true), flags(false, "Pending"))
        assertEquals(listOf(false, false), flags(false, "paid"))
        assertEquals(listOf(false, false), flags(true, "overdue"))
        assertEquals(listOf(false, false), flags(true, "pending"))
    }
}
