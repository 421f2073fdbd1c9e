/*
 * Shows a short snackbar after dismissing any visible one, so a new message replaces the current
 * one instead of waiting behind it.
 */
package com.example.thrunap

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.currentSnackbarData?.dismiss()
    // This call suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(
        message = message,
        duration = SnackbarDuration.Short
    )
}
