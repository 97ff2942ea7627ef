/*
 * Shows the sign-in form: the Krish Fitness logo, email and masked password fields, a log-in
 * button, a forgot-password link that sends the typed email, an optional biometric log-in and a
 * demo-account button. Progress, error and info lines appear below the buttons when the caller
 * sets them. Only the typed email and password are kept here, in saveable state; everything else
 * comes from parameters and every action goes out through a callback.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralrara.student.R

/**
 * The biometric button shows only when the device supports biometrics and the user has turned
 * them on. error and infoMessage are each shown only when non-null.
 */
@Composable
fun LoginScreen(
    loading: Boolean,
    error: String?,
    infoMessage: String?,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onLogin: (String, String) -> Unit,
    onBiometricLogin: () -> Unit,
    onPasswordReset: (String) -> Unit,
    onDemoLogin: () -> Unit,
) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // A Surface paints the theme background, since this screen has no Scaffold.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            Image(
                painter = painterResource(R.drawable.krish_fitness_logo),
                contentDescription = "Krish Fitness logo",
                modifier = Modifier.size(140.dp),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { onLogin(email, password) },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Log in")
            }
            // The reset goes to whatever is in the email field, which the caller validates.
            TextButton(onClick = { onPasswordReset(email) }, enabled = !loading) {
                Text("Forgot password?")
            }
            if (biometricAvailable && biometricEnabled) {
                OutlinedButton(
                    onClick = onBiometricLogin,
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Log in with biometrics")
                }
            }
            OutlinedButton(
                onClick = onDemoLogin,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Try demo account")
            }
            if (loading) {
                CircularProgressIndicator()
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            infoMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
