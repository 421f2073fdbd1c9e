package com.example.thrunap

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Requests runtime permissions if they haven't been granted and we're not on the splash screen.
 */
fun requestPermissionsIfNeeded(
    isSplashScreen: Boolean,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsToRequest: Array<String>,
    permissionsGranted: MutableState<Boolean>
) {
    // Only request permissions if:
    // 1. Not on splash screen
    // 2. Permissions are not yet granted
    if (!permissionsGranted.value && !isSplashScreen) {
        // Nothing here sets permissionsGranted, so each call before it turns true launches the
        // request again.
        launcher.launch(permissionsToRequest)
    }
}
