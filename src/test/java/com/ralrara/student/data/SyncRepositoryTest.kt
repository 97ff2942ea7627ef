package com.ralrara.student.data

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralrara.student.DemoData
import com.ralrara.student.domain.HealthReading
import com.ralrara.student.domain.PaymentInfo
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit.HOURS
import java.time.temporal.ChronoUnit.SECONDS
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    private val db = FirebaseFirestore.getInstance()
    private val tag = "t${System.nanoTime()}" // the stand-ins are never reset: every id carries it
    private val repo = SyncRepository()

    /**
     * Called with no argument, it gives the signed-in account's address; tests reuse it on other
     * users documents so the repository treats those as roster copies of the same student.
     */
    private fun mail(who: String = "me") = "$who.$tag@mail.example"

    /** Creates a fresh account for [who] and leaves it signed in. */
    private fun signIn(who: String = "me"): String =
        DemoData.account(mail(who), "secret1").also {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(mail(who), "secret1").result
        }

    /**
     * Splits at the last slash: "users/u1/payments/b" gives collection "users/u1/payments" and
     * document "b", so every path needs an even number of segments.
     */
    private fun ref(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))
    /**
     * set without merge options replaces the whole document, so each document holds exactly the
     * listed fields.
     */
    private fun put(path: String, vararg kv: Pair<String, Any?>) = ref(path).set(mapOf(*kv))
    /**
     * The !! fails the test when the document does not exist.
     */
    private fun get(path: String) = ref(path).get().result.data!!
    /**
     * runBlocking waits for the suspend call, and getOrThrow turns a failed Result into the test's
     * exception.
     */
    private fun <T> call(block: suspend SyncRepository.() -> Result<T>): T = runBlocking { repo.block() }.getOrThrow()

    /**
     * Expected values hold the amount as a Double even when it is stored as an integer (2000
     * becomes 2000.0), an empty UPI id when none is stored and "Sample Gym" as merchant.
     */
    @Test fun paymentInfoTakesNewestPaymentRecordElseUserDocument() {
        val today = LocalDate.now()
        var uid = signIn("a") // record due today beats the older one and the user doc's "paid"
        put("users/$uid", "paymentStatus" to "paid", "paymentAmount" to 500.0)
        put("users/$uid/payments/b", "dueDate" to "$today", "amountDue" to 2000, "status" to "pending")
        put("users/$uid/payments/a", "dueDate" to "${today.minusDays(1)}", "amountDue" to 100, "status" to "pending")
        assertEquals(PaymentInfo(2000.0, "$today", "", "Sample Gym", false, "pending"), call { fetchPaymentInfo() })

        uid = signIn("b") // unpaid and past due
        put("users/$uid/payments/x", "dueDate" to "${today.minusDays(1)}", "amountDue" to 300, "status" to "pending")
        // Stored as "pending", but a due date of yesterday comes back as "overdue".
        assertEquals(PaymentInfo(300.0, "${today.minusDays(1)}", "", "Sample Gym", false, "overdue"), call { fetchPaymentInfo() })

        uid = signIn("c") // no payment records: the user document, amount stored as an integer
        put("users/$uid", "paymentStatus" to "pending", "paymentDueDate" to "${today.plusDays(3)}", "paymentAmount" to 750, "upiId" to " gym@upi ")
        // The UPI id is trimmed (" gym@upi " becomes "gym@upi") and the integer 750 is read as
        // 750.0.
        assertEquals(PaymentInfo(750.0, "${today.plusDays(3)}", "gym@upi", "Sample Gym", false, "pending"), call { fetchPaymentInfo() })

        uid = signIn("d") // paid stays paid past its due date and owes nothing
        put("users/$uid", "paymentStatus" to "paid", "paymentDueDate" to "${today.minusDays(9)}", "paymentAmount" to 750)
        // The stored 750 comes back as 0.0 owed, and the status is not turned into "overdue".
        assertEquals(PaymentInfo(0.0, "${today.minusDays(9)}", "", "Sample Gym", true, "paid"), call { fetchPaymentInfo() })
    }

    /**
     * Of the four challenges, those for batch B2 and the cancelled one are dropped; the one with
     * no audience is kept for everyone.
     */
    @Test fun challengesDropCancelledAndOtherBatchesAndRankParticipants() {
        val uid = signIn()
        val coach = "coach-$tag"
        put("users/$uid", "coachId" to coach, "batchId" to "B1")
        fun challenge(id: String, vararg kv: Pair<String, Any?>) =
            put("challenges/$tag-$id", "coachId" to coach, "status" to "active", *kv)
        challenge("own", "audience" to "batch", "batchId" to "B1")
        challenge("other", "audience" to "batch", "batchId" to "B2")
        challenge("cancel", "status" to "cancelled")
        challenge("all")
        put("challenges/$tag-own/participants/a", "displayName" to "A", "score" to 100)
        put("challenges/$tag-own/participants/b", "displayName" to "B", "score" to 300)
        // No displayName is given, and the email is upper-cased, so this entry is tied to the
        // signed-in user only by matching email without regard to case.
        put("challenges/$tag-own/participants/m", "email" to mail().uppercase(), "score" to 200)

        val list = call { fetchChallenges() }
        assertEquals(listOf("$tag-own", "$tag-all"), list.map { it.id })
        val (own, all) = list
        // Ranked by score, highest first: 300, 200, 100 gives b, m, a, so the user's entry m is at
        // rank 2.
        assertEquals(listOf("b", "m", "a"), own.participants.map { it.id })
        assertEquals(listOf(true, 2), listOf(own.joined, own.myRank))
        // The challenge with no participants is not joined and has no rank.
        assertEquals(listOf(false, null), listOf(all.joined, all.myRank))
    }

    @Test fun challengeScoreSumsBestDailyValueOfItsMetricWithinRange() {
        val uid = signIn()
        val id = "$tag-score"
        put("challenges/$id", "metricType" to "steps", "startDate" to "2024-03-01", "endDate" to "2024-03-03")
        // The counter gives each metric its own document id.
        var n = 0
        // recordedAt is local wall time turned into an instant, so days are counted in the system
        // zone.
        fun metric(type: String, at: String, v: Double) = put(
            "healthMetrics/$tag-${n++}", "userId" to uid, "type" to type, "value" to v,
            "recordedAt" to LocalDateTime.parse(at).atZone(ZoneId.systemDefault()).toInstant().toString(),
        )
        // Worked total: 1 March counts its best reading, 1500 rather than 1500 + 1000; 3 March
        // gives 2000; 29 February and 4 March fall outside the range; calories are another metric.
        // 1500 + 2000 = 3500.
        metric("steps", "2024-03-01T08:00", 1500.0)
        metric("steps", "2024-03-01T20:00", 1000.0)
        metric("steps", "2024-03-03T23:30", 2000.0)
        metric("steps", "2024-02-29T12:00", 9000.0)
        metric("steps", "2024-03-04T00:00", 9000.0)
        metric("calories_burned", "2024-03-02T12:00", 700.0)

        assertEquals(3500.0, call { updateMyChallengeScore(id) }, 0.0)
        // The score is also written to the participant document named by the user's uid.
        assertEquals(3500.0, get("challenges/$id/participants/$uid")["score"])
    }

    @Test fun coachMessagesMergeInboxesAndAudienceNewestFirst() {
        val uid = signIn()
        val r = "$tag-r"
        val now = Instant.now().truncatedTo(SECONDS)
        fun ago(h: Long) = now.minus(h, HOURS)
        // A second users document with the same email, whose inbox is read together with the
        // user's own.
        put("users/$r", "email" to mail(), "role" to "student", "batchId" to "B1", "location" to "Pune")
        put("users/$uid/messages/$tag-m1", "content" to "hi", "timestamp" to "${ago(1)}", "isRead" to false)
        // The same message is present in both inboxes, unread in one and read in the other; the
        // merged entry comes out read.
        put("users/$r/messages/$tag-m1", "content" to "hi", "timestamp" to "${ago(1)}", "isRead" to true)
        put("users/$uid/messages/$tag-old", "content" to "old", "timestamp" to "${ago(31 * 24)}")
        fun top(id: String, h: Long, vararg kv: Pair<String, Any?>) =
            put("messages/$tag-$id", "body" to id, "createdAt" to Timestamp(Date.from(ago(h))), *kv)
        top("all", 3)
        top("batch", 2, "audience" to "batch", "batchId" to "B1")
        // The stored location has spaces and mixed case, yet it matches "Pune".
        top("loc", 4, "audience" to "location", "location" to " pUNE ")
        // These two are the newest top-level messages but go to another batch or location, so they
        // are left out.
        top("b2", 1, "audience" to "batch", "batchId" to "B2")
        top("delhi", 1, "audience" to "location", "location" to "Delhi")
        // Like the 31-day-old inbox message, this 40-day-old one is missing from the result.
        top("stale", 40 * 24)
        fun fetch() = call { fetchCoachMessages() }.filter { it.id.startsWith(tag) }

        val msgs = fetch()
        // Newest first by age in hours: m1 1, batch 2, all 3, loc 4.
        assertEquals(listOf("m1", "batch", "all", "loc").map { "$tag-$it" }, msgs.map { it.id })
        // Top-level messages come back unread unless the user's inbox says otherwise.
        assertEquals(listOf(true, false, false, false), msgs.map { it.isRead })

        // Marking a top-level message writes isRead into the user's inbox under the same id, and
        // the next fetch reads it from there.
        call { markMessagesAsRead(listOf("$tag-all")) }
        assertEquals(true, get("users/$uid/messages/$tag-all")["isRead"])
        assertTrue(fetch().single { it.id == "$tag-all" }.isRead)
    }

    /**
     * Own location "Home" is kept and the blank batchId is filled in. The coach-role document with
     * the same email is not used. The roster document's email, role and mobile are not copied.
     */
    @Test fun linkRosterCopiesOnlyMissingOrBlankFieldsFromStudentDoc() {
        val uid = signIn()
        put("users/$uid", "location" to "Home", "batchId" to " ")
        put("users/$tag-a", "email" to mail(), "role" to "coach", "batchId" to "X", "coachId" to "X")
        put(
            "users/$tag-b", "email" to mail(), "role" to "student", "batchId" to "B9", "location" to "Pune",
            "coachId" to "c9", "paymentStatus" to "paid", "name" to "Roster", "mobile" to "123",
        )
        call { linkCoachRosterProfile() }
        assertEquals(
            mapOf("location" to "Home", "batchId" to "B9", "coachId" to "c9", "paymentStatus" to "paid", "name" to "Roster"),
            get("users/$uid") - "updatedAt",
        )
    }

    @Test fun syncToCoachWritesOneDocPerReadingForOwnNonEmptyPayloadOnly() {
        val uid = signIn()
        val m = listOf(HealthReading("steps", 5000.0, "count", "2024-03-01T12:00:00Z"), HealthReading("sleep", 7.5, "hours", "2024-03-01T12:00:00Z"))
        fun stored(user: String) = db.collection("healthMetrics").whereEqualTo("userId", user).get().result.documents
            .map { it.data!!.let { d -> listOf(d["type"], d["value"], d["source"], d["integrityHash"]) } }.toSet()
        // The payload is built with source "google_fit", but each stored document holds
        // "health_connect" and the payload's integrityHash.
        val p = repo.buildSyncPayload(uid, "google_fit", m)
        assertEquals("Received 2 metrics from user-initiated sync", call { syncToCoach(p) })
        val written = setOf(listOf("steps", 5000.0, "health_connect", p.integrityHash), listOf("sleep", 7.5, "health_connect", p.integrityHash))
        assertEquals(written, stored(uid))

        // A payload for another user id fails and writes nothing.
        assertTrue(runBlocking { repo.syncToCoach(repo.buildSyncPayload("$tag-x", "google_fit", m)) }.isFailure)
        assertEquals(emptySet<Any>(), stored("$tag-x"))
        // An empty payload fails and leaves the stored readings unchanged.
        assertTrue(runBlocking { repo.syncToCoach(repo.buildSyncPayload(uid, "google_fit", emptyList())) }.isFailure)
        assertEquals(written, stored(uid))
    }

    @Test fun integrityHashIsStableForSameInputAndCoversMetricValues() {
        // buildSyncPayload stamps Instant.now(), so the hash is recomputed for the payload's own stamp.
        val hash = SyncRepository::class.java.getDeclaredMethod(
            "computeIntegrityHash", String::class.java, String::class.java, String::class.java, List::class.java,
        ).apply { isAccessible = true }
        // The private method is called by reflection with user id, source, sync stamp and metrics.
        val m = listOf(HealthReading("steps", 5000.0, "count", "2024-03-01T12:00:00Z"))
        val p = repo.buildSyncPayload("u1", "hc", m)
        fun h(metrics: List<HealthReading>) = hash.invoke(repo, "u1", "hc", p.clientSyncedAt, metrics) as String
        assertTrue(p.integrityHash.startsWith("tf-"))
        assertEquals(p.integrityHash, h(m.toList()))
        // Changing one value from 5000.0 to 5001.0 changes the hash.
        assertNotEquals(p.integrityHash, h(listOf(m[0].copy(value = 5001.0))))
    }

    /**
     * The tag-r document links that student to this account by email; tag-other is linked to no
     * one, so plan c is dropped.
     */
    @Test fun dietPlansOfLinkedStudentsNewestFirstWithWeekLabel() {
        val uid = signIn()
        put("users/$tag-r", "email" to mail(), "role" to "student")
        put("dietPlans/$tag-a", "studentId" to "$tag-r", "weeks" to listOf(1, 2, 3, 4), "currentWeek" to 2, "updatedAt" to "2024-05-01T00:00:00Z")
        put("dietPlans/$tag-b", "studentId" to uid, "weeks" to listOf(1), "currentWeek" to 1, "updatedAt" to "2024-06-01T00:00:00Z")
        put("dietPlans/$tag-c", "studentId" to "$tag-other", "updatedAt" to "2025-01-01T00:00:00Z")
        // Newest updatedAt first: June before May. The one-week plan has an empty label, and week
        // 2 of a four-week plan reads "Week 2 of 4".
        assertEquals(listOf("$tag-b" to "", "$tag-a" to "Week 2 of 4"), call { fetchDietPlans() }.map { it.id to it.weekLabel })
    }
}
