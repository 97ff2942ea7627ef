// Stand-in for Firebase Auth (in-memory, for running the app and its tests on this machine).
// Accounts live in this process only; emails are matched trimmed and lowercased.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom

class AuthResult internal constructor(val user: FirebaseUser?)

internal class Account(val uid: String, val email: String, var password: String) {
    var displayName: String? = null
    var reauthenticatedAt: Long = 0L
}

class FirebaseAuth private constructor() {
    private val accounts = mutableMapOf<String, Account>()
    private var signedIn: FirebaseUser? = null

    val currentUser: FirebaseUser?
        get() = synchronized(this) { signedIn }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = complete {
        val key = normalize(email)
        checkEmailAndPassword(key, password)
        if (password.length < MIN_PASSWORD) fail(WEAK_PASSWORD)
        if (key in accounts) fail("The email address is already in use by another account.")
        val account = Account(randomId(28), key, password)
        accounts[key] = account
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = complete {
        val key = normalize(email)
        checkEmailAndPassword(key, password)
        val account = accounts[key] ?: fail(NO_USER)
        if (account.password != password) fail(WRONG_PASSWORD)
        signIn(account)
    }

    /**
     * Sends no email; the task only checks the address.
     */
    fun sendPasswordResetEmail(email: String): Task<Void?> = complete {
        val key = normalize(email)
        if (key.isEmpty()) fail("The email address must not be empty.")
        if (key !in accounts) fail(NO_USER)
        null
    }

    fun signOut() {
        synchronized(this) { signedIn = null }
    }

    /** Runs [block] under the lock and turns its result or its exception into a completed task. */
    internal fun <T> complete(block: () -> T): Task<T> =
        try {
            // The task comes back already completed, after the block ran on the caller's thread;
            // the real SDK finishes its tasks asynchronously.
            Tasks.forResult(synchronized(this) { block() })
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(this, account)
        signedIn = user
        return AuthResult(user)
    }

    private fun checkEmailAndPassword(email: String, password: String) {
        if (email.isEmpty() || password.isEmpty()) fail("The email address and password must not be empty.")
        if (!EMAIL.matches(email)) fail("The email address is badly formatted.")
    }

    companion object {
        internal const val MIN_PASSWORD = 6
        internal const val WRONG_PASSWORD = "The password is invalid or the user does not have a password."
        private const val NO_USER =
            "There is no user record corresponding to this identifier. The user may have been deleted."
        internal const val WEAK_PASSWORD = "The given password is invalid. [ Password should be at least 6 characters ]"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        internal fun normalize(email: String?): String = email.orEmpty().trim().lowercase()

        /**
         * Failures are plain FirebaseException here; the real SDK throws subclasses such as
         * FirebaseAuthWeakPasswordException or FirebaseAuthUserCollisionException, so catches on
         * those never fire.
         */
        internal fun fail(message: String): Nothing = throw FirebaseException(message)
    }
}

private val random = SecureRandom()

internal fun randomId(length: Int): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    return String(CharArray(length) { chars[random.nextInt(chars.length)] })
}
