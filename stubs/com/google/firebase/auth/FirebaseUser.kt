// Stand-in for Firebase Auth (in-memory, for running the app and its tests on this machine).
// The signed-in user, its profile and credential changes, and the small value classes they use.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth.Companion.fail

class FirebaseUser internal constructor(private val auth: FirebaseAuth, private val account: Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = synchronized(auth) { account.displayName }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = auth.complete {
        if (auth.currentUser?.uid != uid) fail("No user is signed in.")
        GetTokenResult()
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> = auth.complete {
        if (request.displayNameSet) account.displayName = request.displayName
        null
    }

    fun reauthenticate(credential: AuthCredential): Task<Void?> = auth.complete {
        if (FirebaseAuth.normalize(credential.email) != account.email) {
            fail("The supplied credentials do not correspond to the previously signed in user.")
        }
        if (credential.password != account.password) fail(FirebaseAuth.WRONG_PASSWORD)
        account.reauthenticatedAt = System.currentTimeMillis()
        null
    }

    /** Needs a [reauthenticate] with the current password within the last five minutes. */
    fun updatePassword(password: String): Task<Void?> = auth.complete {
        if (System.currentTimeMillis() - account.reauthenticatedAt > RECENT_LOGIN_MILLIS) {
            fail(
                "This operation is sensitive and requires recent authentication. " +
                    "Log in again before retrying this request.",
            )
        }
        if (password.length < FirebaseAuth.MIN_PASSWORD) fail(FirebaseAuth.WEAK_PASSWORD)
        account.password = password
        null
    }

    private companion object {
        const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
    }
}

/** The app only waits for the token, so the result carries none. */
class GetTokenResult internal constructor()

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

class UserProfileChangeRequest private constructor(
    internal val displayName: String?,
    internal val displayNameSet: Boolean,
) {
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false

        fun setDisplayName(name: String?): Builder = apply {
            displayName = name
            displayNameSet = true
        }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName, displayNameSet)
    }
}
