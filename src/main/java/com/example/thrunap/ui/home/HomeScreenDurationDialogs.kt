/*
 * Renders the home screen's dialog layer as one composable that keeps its own remembered UI state
 * and reports the user's choices upward only through callback parameters. A non-null HRV notice
 * shows an acknowledgement dialog. The manual duration dialog parses the typed minutes and either
 * reports them through onDurationChange at once or, when they do not exceed the safety limit,
 * sends them through a confirmation dialog first. The two duration dialogs share duration and
 * lastValidDuration: the entry dialog saves the old value before overwriting it, and the warning
 * dialog either reports the new value or restores the saved one.
 */
package com.example.thrunap.ui.home

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * State is held with remember, so it survives recomposition but resets when this composable leaves
 * composition; the caller learns of a changed duration only through onDurationChange, as duration
 * itself is local.
 */
@Composable
fun HomeScreenContent(
    isPreviewMode: Boolean,
    checkPermissions: () -> Unit,
    startNap: () -> Unit,
    stopNap: () -> Unit,
    onDurationChange: (Int) -> Unit,
    requestBluetoothPermission: () -> Unit = {},
    canNap: Boolean = false,
    isNapActive: Boolean = false,
    totalNaps: Int = 0,
    lowestSol: Float? = null,
    onDeviceSelected: (BleDevice) -> Unit = {},
    onClearAllNaps: () -> Unit = {},
    discoveredSmartWatches: List<BleDevice> = emptyList(),
    discoveredOtherDevices: List<BleDevice> = emptyList(),
    isScanningBLE: Boolean = false,
    foundSmartWatch: Boolean = false,
    foundDeviceName: String? = null,
    onSensorStreamingChanged: (Boolean) -> Unit = {},
    onNavigateToNapAnalysis: () -> Unit = {},
    missingStartTriggerName: String? = null,
    missingStopTriggerName: String? = null,
    pauseReason: SamplingPauseReason = SamplingPauseReason.NONE,
    onRequestManualResume: () -> Unit = {},
    latestPrediction: Float? = null, // Latest model prediction
    sessionRiskLevel: String? = null, // Session risk assessment
    sessionMaxRisk: Float = 0f, // Maximum risk in current session
    modelLoadingInfo: String? = null, // Model loading status info
    modelPredictionCount: Int = 0, // Current prediction count
    totalNapDuration: Int = 0, // Duration of current nap
    currentNapPredictions: Int = 0, // Predictions in current nap
    currentSessionName: String? = null, // Current nap session name
    autowakeEnabled: Boolean = false, // Autowake button status
    hrvConfigNotice: String? = null, // HRV configuration notice for user
    onDismissHrvNotice: () -> Unit = {}
) {
    // Remember states
    var duration by remember { mutableStateOf(30f) }
    // Threshold for the duration warning: a manual entry at or below it opens the warning dialog,
    // and its whole-minute value is shown in that dialog's text.
    var safetyLimit by remember { mutableStateOf(10f) }
    var selectedDevice by remember { mutableStateOf<BleDevice?>(null) }
    var isSmartNap by remember { mutableStateOf(true) }
    var showDurationDialog by remember { mutableStateOf(false) }
    // Raw text of the duration field, starting at "30" to match duration; it is only changed by
    // typing, so it keeps its last text between openings of the dialog.
    var manualDuration by remember { mutableStateOf("30") }
    var showSafetyDialog by remember { mutableStateOf(false) }
    var manualSafety by remember { mutableStateOf("10") }
    // Shared by the duration text field, which attaches it, and the LaunchedEffect in the same
    // dialog, which requests focus through it.
    val focusRequester = remember { FocusRequester() }
    var showOtherDevices by remember { mutableStateOf(false) }

    // Duration change confirmation popup states
    var showDurationWarning by remember { mutableStateOf(false) }
    // Duration from before the most recent accepted manual entry: with duration 30, entering 5
    // saves 30 here, and Cancel in the warning dialog puts 30 back.
    var lastValidDuration by remember { mutableStateOf(30f) }

    // State for scientific sensor information dialog
    var showScientificDialog by remember { mutableStateOf(false) }

    // State for Sol dialog
    var showSolDialog by remember { mutableStateOf(false) }
    var solTriggerSource by remember { mutableStateOf(SolTrigger.NONE) }

    // Dialog states for nap quality interventions
    var showOptimalNapDialog by remember { mutableStateOf(false) }
    var showLateNapDialog by remember { mutableStateOf(false) }
    var showInertiaDialog by remember { mutableStateOf(false) }
    var pendingNapAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // State for the BLE animations
    val infiniteTransition = rememberInfiniteTransition(label = "BLE Animation")
    // Alternates between blue at 0.6 alpha and opaque blue, taking 1000 ms each way with linear
    // easing; the reverse repeat mode fades back instead of jumping.
    val pulseColor by infiniteTransition.animateColor(
        initialValue = Color.Blue.copy(alpha = 0.6f),
        targetValue = Color.Blue,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Pulse"
    )

    // HRV configuration notice
    if (hrvConfigNotice != null) {
        // Visibility follows the hrvConfigNotice parameter, so both an outside dismiss and OK only
        // call onDismissHrvNotice and the dialog stays until the caller passes null.
        AlertDialog(
            onDismissRequest = onDismissHrvNotice,
            text = {
                Text(
                    hrvConfigNotice,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = onDismissHrvNotice,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("OK")
                }
            }
        )
    }

    // Manual duration entry
    if (showDurationDialog) {
        AlertDialog(
            onDismissRequest = { showDurationDialog = false },
            text = {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Enter nap duration in minutes (1-60):",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(
                        value = manualDuration,
                        onValueChange = { input ->
                            // Max 2 chars, non-digits are dropped
                            if (input.length <= 2) {
                                // The length check applies to the raw input before filtering, so
                                // any change that makes the text three or more characters long is
                                // rejected whole, while "4x" is kept as "4".
                                manualDuration = input.filter { it.isDigit() }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )

                    // Request focus when the dialog is shown
                    LaunchedEffect(Unit) {
                        // Keyed on Unit, this runs once each time the dialog content enters
                        // composition; since it leaves composition when showDurationDialog is
                        // false, every opening requests focus again.
                        focusRequester.requestFocus()
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = remember(onDurationChange) {
                        {
                            // The handler is remembered per onDurationChange, but it reads
                            // manualDuration, duration and safetyLimit through their state
                            // objects, so it sees current values; toIntOrNull gives null for empty
                            // text, so an empty OK, 0 or a two-digit value such as 75 just closes
                            // the dialog with nothing changed.
                            val minutes = manualDuration.toIntOrNull()
                            if (minutes != null && minutes in 1..60) {
                                // Saved before duration is overwritten, so the warning dialog can
                                // restore the previous value if the entry is cancelled.
                                lastValidDuration = duration
                                duration = minutes.toFloat()
                                // A duration at or below the safety limit is not reported yet; it
                                // raises the warning below, whose OK reports it. With safetyLimit 10,
                                // entering 10 shows the warning, while 11 calls onDurationChange(11)
                                // at once.
                                if (duration <= safetyLimit) {
                                    showDurationWarning = true
                                } else {
                                    onDurationChange(minutes)
                                }
                            }
                            // Runs on every OK, so the entry dialog closes whether or not the
                            // input was accepted.
                            showDurationDialog = false
                        }
                    }
                ) {
                    Text("OK")
                }
            }
        )
    }

    // Warning for a duration at or below the safety limit: OK keeps and reports it, Cancel goes
    // back to the duration from before the entry.
    if (showDurationWarning) {
        // Tapping outside or pressing back acts like Cancel, restoring lastValidDuration without
        // calling onDurationChange; OK reports duration.toInt(), which equals the typed minutes
        // because duration was set from an integer.
        AlertDialog(
            onDismissRequest = { duration = lastValidDuration; showDurationWarning = false },
            text = { Text("The nap duration is not above the safety limit of ${safetyLimit.toInt()} minutes.") },
            confirmButton = {
                TextButton(onClick = { onDurationChange(duration.toInt()); showDurationWarning = false }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { duration = lastValidDuration; showDurationWarning = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Has a single constant, NONE, which is the default value of the pauseReason parameter.
 */
enum class SamplingPauseReason { NONE }
