/*
 * Hosts the app's Compose UI and connects Android permission flows to MainViewModel. onCreate
 * first shows any stored crash report. It then creates the Health Connect service and registers
 * two result launchers before calling setContent. Inside the composition, effects keyed on login
 * state and the selected source load the dashboard and coach messages, ask for notification
 * permission, and follow navigation extras from the launch intent. Each Health Connect path
 * reduces its outcome to one boolean passed to viewModel.onPermissionsResult: granted, denied,
 * already held or unavailable.
 */
package com.ralrara.student

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.lifecycle.lifecycleScope
import com.ralrara.student.health.HealthConnectService
import com.ralrara.student.ui.theme.TestFitnessTheme
import com.ralrara.student.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * viewModels() scopes the view model to this activity, so its state survives configuration
     * changes and is shared by every effect of MainActivityContent.
     */
    val viewModel: MainViewModel by viewModels()

    /**
     * Both lateinit fields are assigned in onCreate, and reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var healthService: HealthConnectService
    internal lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Takes a set of permission strings, and its callback receives the subset that was granted.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Set<String>>

    override fun onResume() {
        super.onResume()
        // Re-check granted Health Connect permissions each time the user returns.
        if (viewModel.uiState.value.isLoggedIn) {
            // Reads the current StateFlow value once, so a logged-out user gets no refresh.
            lifecycleScope.launch { viewModel.refreshPermissions() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shows the report saved by the previous session's crash, if any.
        showLastCrashIfAny()

        healthService = HealthConnectService(this)

        // registerForActivityResult has to run before the activity is started, which is why both
        // launchers are created here ahead of setContent. Access counts as granted only when every
        // required permission is returned, so granting two of three reports false.
        permissionLauncher = registerForActivityResult(
            healthService.permissionContract()
        ) { granted ->
            viewModel.onPermissionsResult(granted.containsAll(healthService.requiredPermissions()))
        }

        // Notification permission launcher. On grant, register the push token.
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) viewModel.registerPushToken()
        }

        setContent {
            TestFitnessTheme { MainActivityContent(this)() }
        }
    }

    /** If the last launch crashed, show the saved report in a dialog with
     *  options to share or copy it. */
    private fun showLastCrashIfAny() {
        // A null report returns before any dialog is built.
        val report = CrashReporter.consume(this) ?: return
        // The dialog body is cut to the first 4000 characters, but Share and Copy both pass the
        // full report.
        AlertDialog.Builder(this)
            .setTitle("The app crashed last time")
            .setMessage(report.take(4000))
            .setPositiveButton("Share") { _, _ ->
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Acme Gym crash report")
                            putExtra(Intent.EXTRA_TEXT, report)
                        },
                        "Send crash report"
                    )
                )
            }
            .setNeutralButton("Copy") { _, _ ->
                val cm = getSystemService(ClipboardManager::class.java)
                // When getSystemService returns null the clip is not set, yet the toast below
                // still appears.
                cm?.setPrimaryClip(ClipData.newPlainText("crash", report))
                Toast.makeText(this, "Crash report copied", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Open Health Connect's settings screen. */
    fun openHealthConnectSettings() {
        try {
            // startActivity throws when no activity handles the action, and the catch then falls
            // back to the permission request.
            startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
        } catch (e: Exception) {
            // No settings screen could be opened: fall back to the permission request.
            requestHealthPermissions()
        }
    }

    /** Check Health Connect availability / permission state and request access. */
    fun requestHealthPermissions() {
        lifecycleScope.launch {
            // Only SDK_AVAILABLE goes on; any other status shows a hint and reports false.
            val status = HealthConnectClient.getSdkStatus(this@MainActivity)
            if (status != HealthConnectClient.SDK_AVAILABLE) {
                val hint = when (status) {
                    HealthConnectClient.SDK_UNAVAILABLE ->
                        "Health Connect is not supported on this device"
                    HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                        "Health Connect needs an update from the Play Store"
                    else -> "Health Connect is not available"
                }
                Toast.makeText(this@MainActivity, hint, Toast.LENGTH_LONG).show()
                viewModel.onPermissionsResult(false)
                return@launch
            }
            // Already granted: report it without launching the request.
            val alreadyGranted = runCatching { healthService.hasAllPermissions() }
                .getOrDefault(false)
            // If the grant check throws, runCatching treats it as not granted, so the request is
            // launched instead of the coroutine failing.
            if (alreadyGranted) {
                viewModel.onPermissionsResult(true)
                return@launch
            }
            try {
                // If launching throws, the exception message is shown, or a default text when it
                // is null, and access is reported as not granted.
                permissionLauncher.launch(healthService.requiredPermissions())
            } catch (e: Exception) {
                Toast.makeText(
                    this@MainActivity,
                    e.message ?: "Could not open Health Connect permissions",
                    Toast.LENGTH_LONG
                ).show()
                viewModel.onPermissionsResult(false)
            }
        }
    }
}
