/*
 * Composes the home screen's dialogs for entering a nap duration and a safety limit, plus a tip
 * explaining SOL Mode. HomeScreenContent keeps its values, raw input text and dialog-visibility
 * flags in remembered state, and each recomposition draws whichever dialogs have their flag set.
 * Saving a duration also derives a new safety limit and reports the duration through
 * onDurationChange. The safety dialog clamps its input against the current duration. Closing the
 * SOL tip can lead straight into the safety dialog when the tip was raised by the text trigger.
 */
package com.example.thrunap.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds all dialog state locally. Of these values, only the saved duration leaves this function,
 * through onDurationChange; the SOL callbacks report only tip events.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreenContent(
    currentStatus: TrainStatus,
    consumedAtLastBreak: Float,
    secondsRemaining: Int,
    currentTireColor: Int,
    onStartTrain: () -> Unit,
    onDurationChange: (Int) -> Unit,
    onTakeBreak: () -> Unit,
    modifier: Modifier = Modifier,

    initialShowSolTip: Boolean = false,
    onShowSolTipChange: (Boolean) -> Unit = {},
    onSolTipShownInSession: () -> Unit = {}
) {
    // Both values are whole minutes stored as Float, starting at 30 and 10. Saving a duration
    // overwrites safetyLimit.
    var duration by remember { mutableStateOf(30f) }
    var safetyLimit by remember { mutableStateOf(10f) }
    var showDurationDialog by remember { mutableStateOf(false) }
    // Raw field text is kept apart from the numeric values, so typing changes nothing until Save
    // parses it.
    var manualDuration by remember { mutableStateOf("30") }
    var showSafetyDialog by remember { mutableStateOf(false) }
    var manualSafety by remember { mutableStateOf("10") }
    // One FocusRequester is attached to both text fields, but only the safety dialog requests
    // focus.
    val focusRequester = remember { FocusRequester() }
    var showDurationWarning by remember { mutableStateOf(false) }
    // Updated only by a saved duration of 20 or less, so a longer entry leaves the previous value
    // in place.
    var lastValidDuration by remember { mutableStateOf(30f) }
    var showSolDialog by remember { mutableStateOf(false) }
    // Records what raised the SOL tip, so that closing the tip can carry on. TEXT reopens safety
    // entry, and null means nothing follows.
    var solTriggerSource by remember { mutableStateOf<SolTrigger?>(null) }

    // Composed after a saved duration goes over 20 and cleared by OK or dismissal.
    if (showDurationWarning) {
        ThruNapAlertDialog(
            title = "Warning",
            onDismissRequest = { showDurationWarning = false },
            confirmButton = { TextButton(onClick = { showDurationWarning = false }) { Text("OK") } },
            text = { Text("The maximum length needed for ThruNap to be successful is 20 minutes.") }
        )
    }

    // The field rejects raw input longer than two characters before it strips non-digits, so "5a"
    // becomes "5" and a three-character paste is ignored. Empty text parses to null, which keeps
    // the old values but still closes the dialog.
    ThruNapAlertDialog(
        show = showDurationDialog,
        title = "Enter Duration (1-60 min)",
        onDismissRequest = { showDurationDialog = false },
        confirmButton = {
            TextButton(onClick = {
                manualDuration.toIntOrNull()?.let { v ->
                    val newDuration = v.coerceIn(1, 60)
                    // For example, 30 becomes a safety limit of 42, while 55 gives 67, which is
                    // clamped to 60.
                    duration = newDuration.toFloat()
                    safetyLimit = (duration + 12f).coerceIn(10f, 60f)
                    onDurationChange(duration.toInt())
                    // The new duration is still saved and reported, and the warning only informs.
                    if (duration > 20f) {
                        showDurationWarning = true
                    } else {
                        lastValidDuration = duration
                    }
                }
                showDurationDialog = false
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { showDurationDialog = false }) { Text("Cancel") } },
        text = {
            OutlinedTextField(
                value = manualDuration,
                onValueChange = { if (it.length <= 2) manualDuration = it.filter { c -> c.isDigit() } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.focusRequester(focusRequester),
                singleLine = true
            )
        }
    )

    // Saving clamps the entry to the range from the current duration up to 60, so the limit never
    // falls below the duration.
    ThruNapAlertDialog(
        show = showSafetyDialog,
        title = "Safety Limit (Min)",
        onDismissRequest = { showSafetyDialog = false },
        confirmButton = {
            TextButton(onClick = {
                manualSafety.toIntOrNull()?.let {
                    // With a duration of 30, an entry of 15 becomes 30 and an entry of 90 becomes
                    // 60.
                    safetyLimit = it.coerceIn(duration.toInt(), 60).toFloat()
                }
                showSafetyDialog = false
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { showSafetyDialog = false }) { Text("Cancel") } },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Enter safety limit in minutes (10-60):", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(16.dp))
                OutlinedTextField(
                    value = manualSafety,
                    onValueChange = { if (it.length <= 2) manualSafety = it.filter { c -> c.isDigit() } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    singleLine = true
                )
                // Keyed on Unit, this runs once each time the dialog content enters composition,
                // so the field gains focus on every opening.
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                }
            }
        }
    )

    if (showSolDialog) {
        // Shared by an outside tap and the Got It button. It marks the tip as shown for this
        // session, then resumes any pending text entry.
        val onDismiss = {
            showSolDialog = false
            onSolTipShownInSession()

            // After the tip is closed, check what the user was trying to do.
            if (solTriggerSource == SolTrigger.TEXT) {
                // Clearing the text opens the field empty. Saving it still empty keeps the
                // previous limit.
                manualSafety = ""
                showSafetyDialog = true // Now open the text input.
            }

            // Reset the source trigger state.
            solTriggerSource = null
        }

        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("What is SOL Mode?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "SOL (Say On Location) Mode tells ThruNap exactly when your cab crew is physically at the protected point (e.g., the power shed). This allows the app to start the maximum locomotive brake countdown immediately, giving you the longest possible time to sleep.\n\nDisable this if a second crew member is operating a different train and is not available to press the button.",
                    textAlign = TextAlign.Center
                )
            },
            confirmButton = {
                Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) {
                    Text("Got It")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    // Turn the tip off for good, then continue like a normal close.
                    onShowSolTipChange(false)
                    showSolDialog = false
                    if (solTriggerSource == SolTrigger.TEXT) {
                        // This repeats onDismiss's handoff to the safety dialog. This path reports
                        // onShowSolTipChange(false) and does not call onSolTipShownInSession.
                        manualSafety = ""
                        showSafetyDialog = true
                    }
                    solTriggerSource = null
                }) {
                    Text("Don't Show Again")
                }
            }
        )
    }
}

enum class TrainStatus

// An AlertDialog with a plain-text title, drawn only while show is true.
@Composable
private fun ThruNapAlertDialog(
    title: String,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    text: @Composable () -> Unit,
    show: Boolean = true,
    dismissButton: @Composable (() -> Unit)? = null
) {
    // While show is false nothing is composed, so the dialog content and its effects are disposed
    // and start fresh on the next showing.
    if (show) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = confirmButton,
            dismissButton = dismissButton,
            title = { Text(title) },
            text = text
        )
    }
}
