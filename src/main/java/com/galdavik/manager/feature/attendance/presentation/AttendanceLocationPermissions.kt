/*
 * Bridges the attendance GPS state to Android's runtime location permission flow and to the system
 * settings screens. When the state becomes a permission request for a new attempt, the composable
 * either reports fine access that is already granted or launches the system dialog. It remembers
 * the pending attempt so the launcher callback can tag its result. A lifecycle observer cancels
 * the flow when the activity stops or the composable leaves, but not during a configuration
 * change.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
internal fun AttendanceLocationPermissions(
    state: AttendanceGpsState,
    onResult: (AttendanceLocationPermissionResult) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val activity = LocalActivity.current as? ComponentActivity
    // The callbacks are read through updated state, so the long-lived effects and the observer
    // call the latest lambdas without restarting.
    val currentOnResult = rememberUpdatedState(onResult)
    val currentOnCancel = rememberUpdatedState(onCancel)
    // Attempt whose permission request is still awaiting a result.
    val pendingAttempt = remember { mutableStateOf<Long?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The pending attempt is cleared before reporting, so a later callback delivery with
        // nothing pending reports nothing.
        val attempt = pendingAttempt.value
        pendingAttempt.value = null
        if (attempt != null) {
            val fine = context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            val coarse = context.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            // permanentlyDenied is true only when neither permission is granted and the system
            // would show no rationale for fine location. Without an activity it stays false.
            currentOnResult.value(
                AttendanceLocationPermissionResult(
                    attempt = attempt,
                    precise = fine,
                    approximate = coarse,
                    permanentlyDenied = !fine && !coarse && activity != null &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                )
            )
        }
    }
    val permissionState = state as? AttendanceGpsState.RequestPermission
    val attempt = permissionState?.attempt

    // The effect is keyed on the attempt, so a new attempt number restarts the request and
    // recompositions with the same attempt do not. Any other state ends the effect at once.
    LaunchedEffect(attempt) {
        val requested = permissionState ?: return@LaunchedEffect
        // The launch needs a started activity. Otherwise the request is cancelled rather than left
        // pending.
        if (activity == null || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            currentOnCancel.value()
            return@LaunchedEffect
        }
        // If fine access is already granted, the dialog is skipped. Coarse access is still
        // checked, so approximate reflects its real grant.
        if (context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            currentOnResult.value(
                AttendanceLocationPermissionResult(
                    attempt = requested.attempt,
                    precise = true,
                    approximate = context.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION),
                    permanentlyDenied = false
                )
            )
            return@LaunchedEffect
        }
        // The attempt is stored before launching, so the callback can match the result to this
        // attempt.
        pendingAttempt.value = requested.attempt
        launcher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    DisposableEffect(activity) {
        // A stop cancels the flow, except when the activity is being recreated for a configuration
        // change.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activity?.isChangingConfigurations != true) {
                currentOnCancel.value()
            }
        }
        activity?.lifecycle?.addObserver(observer)
        onDispose {
            activity?.lifecycle?.removeObserver(observer)
            // Leaving the composition also cancels the flow, unless the activity is changing
            // configuration.
            if (activity?.isChangingConfigurations != true) currentOnCancel.value()
        }
    }
}

/**
 * Returns true once the intent has started. Returns false when no activity handles it or the
 * system refuses the launch.
 */
internal fun Context.openAttendanceGpsSettings(target: AttendanceGpsSettings): Boolean = try {
    val intent = when (target) {
        AttendanceGpsSettings.AppPermissions ->
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        AttendanceGpsSettings.LocationServices ->
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    }
    startActivity(intent)
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}

private fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
