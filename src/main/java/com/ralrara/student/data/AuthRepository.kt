/*
 * Wraps Firebase Auth for sign-in, password reset, password change and sign-out, each reporting
 * failure through Result with the error's message. It also keeps a few values in the "auth_prefs"
 * SharedPreferences: the last login's credentials, the biometric setting and the chosen data
 * source. The biometric setting and the source pick are device-level, so logout leaves them in
 * place and they survive a restart.
 */
package com.ralrara.student.data

import android.app.Application
import android.content.Context
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.tasks.await

class AuthRepository(application: Application) {
    private val auth = FirebaseAuth.getInstance()
    private val prefs = application.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    val currentUser: FirebaseUser?
        get() = auth.currentUser

    suspend fun login(email: String, password: String): Result<FirebaseUser> = runCatching {
        val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
        checkNotNull(result.user) { "Login failed" }
    }

    suspend fun sendPasswordReset(email: String): Result<Unit> = runCatching {
        auth.sendPasswordResetEmail(email.trim()).await()
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> = runCatching {
        val user = checkNotNull(auth.currentUser) { "Not signed in" }
        val email = checkNotNull(user.email) { "Not signed in" }
        // Firebase requires a recent sign-in before a password change.
        user.reauthenticate(EmailAuthProvider.getCredential(email, currentPassword)).await()
        user.updatePassword(newPassword).await()
        // Biometric login signs in with the saved credentials, so they take the new password.
        saveCredentials(email, newPassword)
    }

    /** Signs out only. The saved source pick and the biometric setting stay. */
    fun logout() {
        auth.signOut()
    }

    fun saveCredentials(email: String, password: String) {
        prefs.edit()
            .putString(KEY_EMAIL, email.trim())
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun getSavedCredentials(): Pair<String, String>? {
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return email to password
    }

    var isBiometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, value).apply()
        }

    val selectedSourceId: String?
        get() = prefs.getString(KEY_SELECTED_SOURCE_ID, null)

    fun saveSelectedSourceId(id: String) {
        prefs.edit().putString(KEY_SELECTED_SOURCE_ID, id).apply()
    }

    private companion object {
        const val KEY_EMAIL = "saved_email"
        const val KEY_PASSWORD = "saved_password"
        const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        const val KEY_SELECTED_SOURCE_ID = "selected_source_id"
    }
}
