/*
 * Lets the student view and edit their profile under a top bar with a back arrow: personal and
 * health details in text fields, the BMI worked out from the typed height and weight, a save
 * button, buttons to change the password and to open or connect Health Connect, and, on a device
 * with a biometric, a switch for biometric login. The field values are held here, remembered per
 * profile, so a newly loaded profile refills every field; loading, saving, messages and all
 * actions belong to the caller.
 */
package com.ralrara.student.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralrara.student.domain.StudentProfile

/**
 * With profile null the fields start empty, and saving builds on a blank StudentProfile. Height
 * and weight that do not parse as numbers are saved as 0.0.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    profile: StudentProfile?,
    isLoading: Boolean,
    isSaving: Boolean,
    successMessage: String?,
    error: String?,
    onBack: () -> Unit,
    onSave: (StudentProfile) -> Unit,
    onChangePassword: () -> Unit,
    healthConnectGranted: Boolean,
    onHealthConnectSettings: () -> Unit,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onBiometricEnabledChange: (Boolean) -> Unit,
) {
    var fullName by remember(profile) { mutableStateOf(profile?.fullName.orEmpty()) }
    var mobile by remember(profile) { mutableStateOf(profile?.mobile.orEmpty()) }
    var dateOfBirth by remember(profile) { mutableStateOf(profile?.dateOfBirth.orEmpty()) }
    var alternateMobile by remember(profile) { mutableStateOf(profile?.alternateMobile.orEmpty()) }
    var address by remember(profile) { mutableStateOf(profile?.address.orEmpty()) }
    var gender by remember(profile) { mutableStateOf(profile?.gender.orEmpty()) }
    var bloodGroup by remember(profile) { mutableStateOf(profile?.bloodGroup.orEmpty()) }
    var height by remember(profile) { mutableStateOf(numberText(profile?.heightCm)) }
    var weight by remember(profile) { mutableStateOf(numberText(profile?.weightKg)) }
    var foodPreference by remember(profile) { mutableStateOf(profile?.foodPreference.orEmpty()) }
    var allergies by remember(profile) { mutableStateOf(profile?.allergies.orEmpty()) }
    var currentMedications by remember(profile) { mutableStateOf(profile?.currentMedications.orEmpty()) }

    // Rebuilt on every recomposition, so the BMI follows each keystroke in height or weight.
    val edited = (profile ?: StudentProfile()).copy(
        fullName = fullName,
        mobile = mobile,
        dateOfBirth = dateOfBirth,
        alternateMobile = alternateMobile,
        address = address,
        gender = gender,
        bloodGroup = bloodGroup,
        heightCm = height.trim().toDoubleOrNull() ?: 0.0,
        weightKg = weight.trim().toDoubleOrNull() ?: 0.0,
        foodPreference = foodPreference,
        allergies = allergies,
        currentMedications = currentMedications,
    ).withComputedBmi()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            ProfileField("Full name", fullName) { fullName = it }
            ProfileField("Mobile", mobile, KeyboardType.Phone) { mobile = it }
            // The email is the account's sign-in name, so it is shown but cannot be edited here.
            ProfileField("Email", profile?.email.orEmpty(), readOnly = true) {}
            ProfileField("Date of birth", dateOfBirth) { dateOfBirth = it }
            ProfileField("Alternate mobile", alternateMobile, KeyboardType.Phone) { alternateMobile = it }
            ProfileField("Address", address, singleLine = false) { address = it }
            ProfileField("Gender", gender) { gender = it }
            ProfileField("Blood group", bloodGroup) { bloodGroup = it }
            ProfileField("Height (cm)", height, KeyboardType.Decimal) { height = it }
            ProfileField("Weight (kg)", weight, KeyboardType.Decimal) { weight = it }
            Text(
                if (edited.bmi > 0) "BMI: ${edited.bmi}" else "BMI: —",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            ProfileField("Food preference", foodPreference) { foodPreference = it }
            ProfileField("Allergies", allergies, singleLine = false) { allergies = it }
            ProfileField("Current medications", currentMedications, singleLine = false) { currentMedications = it }

            Button(
                onClick = { onSave(edited) },
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Save")
                }
            }
            OutlinedButton(onClick = onChangePassword, modifier = Modifier.fillMaxWidth()) {
                Text("Change password")
            }
            OutlinedButton(onClick = onHealthConnectSettings, modifier = Modifier.fillMaxWidth()) {
                Text(if (healthConnectGranted) "Health Connect settings" else "Connect Health Connect")
            }
            // Offered only on a device that can take a biometric; the login screen then shows its button.
            if (biometricAvailable) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Log in with biometrics", modifier = Modifier.weight(1f))
                    Switch(checked = biometricEnabled, onCheckedChange = onBiometricEnabledChange)
                }
            }
        }
    }
}

@Composable
private fun ProfileField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        readOnly = readOnly,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

// A zero or missing measurement starts as an empty field rather than "0.0".
private fun numberText(value: Double?): String =
    if (value == null || value <= 0.0) "" else value.toString()
