/*
 * Builds the nap setup screen: a duration picker, a Smart Nap switch that reveals a safety limit,
 * a Smart Wakeup switch and a heart-rate monitor list, and a Start Nap button. Duration, safety
 * limit, selected device, the Smart Nap flag and every dialog flag live in local remembered state,
 * while tip preferences and per-session "already shown" flags arrive as parameters and changes
 * leave through callbacks. Tip dialogs sit in front of actions: the safety-limit tip intercepts
 * edits to the limit, and the optimal and late nap tips run or drop a start action held in
 * pendingNapAction. Durations above 45 pass through a warning dialog, and SignalStrengthIndicator
 * turns RSSI into bars for each listed device.
 */
package com.example.thrunap.ui.home

import android.bluetooth.BluetoothDevice
import android.widget.Toast
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only UI state and never starts anything itself; every lasting change goes out through a
 * callback parameter. Local state is created with remember, so it is kept across recompositions
 * but starts again from initialDuration and the defaults whenever the composable re-enters
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreenContent(
    scannedDevices: List<BleDevice>,
    isBluetoothEnabled: Boolean,
    isScanning: Boolean,
    showScientificTip: Boolean,
    showSolTip: Boolean,
    showOptimalNapTip: Boolean,
    showLateNapTip: Boolean,
    hasShownTipInSession: Boolean,
    hasShownSolTipInSession: Boolean,
    hasShownOptimalTipInSession: Boolean,
    hasShownLateTipInSession: Boolean,
    onTipShownInSession: () -> Unit,
    onSolTipShownInSession: () -> Unit,
    onOptimalTipShownInSession: () -> Unit,
    onLateTipShownInSession: () -> Unit,
    onShowScientificTipChange: (Boolean) -> Unit,
    onShowSolTipChange: (Boolean) -> Unit,
    onShowOptimalTipChange: (Boolean) -> Unit,
    onShowLateTipChange: (Boolean) -> Unit,
    lastUsedAddress: String?,
    onEnableBluetooth: () -> Unit,
    onStartNap: (Int, Int, BluetoothDevice?, Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    initialDuration: Int,
    onDurationChange: (Int) -> Unit,
    hrvConfigNotice: String?,
    onDismissHrvNotice: () -> Unit,
    showInertiaTip: Boolean,
    onShowInertiaTipChange: (Boolean) -> Unit,
    isInertiaProtectionEnabled: Boolean,
    onInertiaProtectionChange: (Boolean) -> Unit,
    isOtherDialogVisible: Boolean
) {
    // State for UI
    val duration = remember { mutableStateOf(initialDuration.toFloat()) }
    // Starts the limit 12 minutes above the duration, clamped to the safety slider's 10..60 range:
    // an initialDuration of 20 gives 32, 50 gives 60, and 0 gives 12.
    val safetyLimit = remember { 
        mutableStateOf((initialDuration + 12).coerceIn(10, 60).toFloat()) 
    }
    // Starts empty. It is filled by the auto-select effect below once the last used device shows
    // up in a scan, or by a tap on a list row, and it is handed to the start action.
    val selectedDevice = remember { mutableStateOf<BleDevice?>(null) }
    // Local only and on by default. When it is off, the safety limit, Smart Wakeup and device list
    // are hidden and a spacer fills their space.
    val isSmartNap = remember { mutableStateOf(true) }

    // Dialog controls
    val showDurationDialog = remember { mutableStateOf(false) }
    // Text buffer for the manual duration dialog. The duration text clears it before opening the
    // dialog, and the field rejects any edit that would make it four characters or longer.
    var manualDuration by remember { mutableStateOf("") }
    
    // Set by a tap on the safety limit text, or by closing the safety-limit tip when the tap
    // opened it.
    val showSafetyDialog = remember { mutableStateOf(false) }
    // Cleared before each opening of the safety dialog, so an earlier entry never shows up again.
    var manualSafety by remember { mutableStateOf("") }
    
    // Attached to the text fields of both manual entry dialogs.
    val focusRequester = remember { FocusRequester() }

    // Expands the "Other devices" list. It has an effect only while a recently seen device exists;
    // without one the other devices are always listed.
    val showOtherDevices = remember { mutableStateOf(false) }

    // Duration warning dialog state
    val showDurationWarning = remember { mutableStateOf(false) }
    // The duration that "Go back" in the long-duration warning restores. It defaults to 10 until
    // the manual dialog saves the current duration before showing the warning.
    val lastValidDuration = remember { mutableStateOf(10f) }

    // 10m Nap Logic
    val showScientificDialog = remember { mutableStateOf(showScientificTip && duration.value == 10f && !hasShownTipInSession && !isOtherDialogVisible) }
    
    // Safety Limit Tip Logic
    val showSolDialog = remember { mutableStateOf(false) }
    // Records whether the safety-limit tip was opened by the text or by the slider. Every exit
    // from the tip reads it and resets it to null, and only TEXT goes on to open the manual entry
    // dialog, so the user's tap still reaches the editor after the tip.
    val solTriggerSource = remember { mutableStateOf<SolTrigger?>(null) }

    // Optimal Nap Logic
    val showOptimalNapDialog = remember { mutableStateOf(false) }

    // Late Nap Logic
    val showLateNapDialog = remember { mutableStateOf(false) }

    // Inertia Protection Logic
    val showInertiaDialog = remember { mutableStateOf(false) }

    // Action to perform once a tip is acknowledged
    val pendingNapAction = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Pulsing effect for Smart Wakeup
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Fades the primary color's alpha from 0 to 0.15 over 1200 ms with easing, then back, forever.
    // It is used as the Smart Wakeup row background only while inertia protection is off, drawing
    // the eye to the switch.
    val pulseColor by infiniteTransition.animateColor(
        initialValue = MaterialTheme.colorScheme.primary.copy(alpha = 0f),
        targetValue = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseColor"
    )

    // Shown for as long as the caller passes a non-null notice. Both the OK button and an outside
    // tap only call onDismissHrvNotice, so the dialog goes away once the caller sets the notice
    // back to null.
    if (hrvConfigNotice != null) {
        AlertDialog(
            onDismissRequest = onDismissHrvNotice,
            confirmButton = {
                Button(onClick = { onDismissHrvNotice() }) {
                    Text("OK")
                }
            },
            title = {
                Text("HRV Settings Changed")
            },
            text = {
                Text(text = hrvConfigNotice)
            }
        )
    }

    // Re-check dialog if duration changes or external visibility changes
    LaunchedEffect(duration.value, isOtherDialogVisible) {
        // Runs again only when the duration or the outside dialog visibility changes. The slider's
        // nine stops (5, 10, …, 45) make exactly 10 reachable, so sliding to 10 sets the flag and
        // sliding to 15 clears it. Changes to showScientificTip or hasShownTipInSession alone do
        // not rerun this, but the render check before the tip dialog reads them again.
        showScientificDialog.value = duration.value == 10f && showScientificTip && !hasShownTipInSession && !isOtherDialogVisible
    }

    // The scanned device whose address matches the stored last used one, or null when none
    // matches. It is recomputed only when the scan list or the stored address changes.
    val lastUsedDevice = remember(scannedDevices, lastUsedAddress) {
        scannedDevices.find { it.address == lastUsedAddress }
    }

    // Leaves out the recently seen device, then sorts named devices before unnamed ones (false
    // sorts before true), then by name, falling back to address. Example: names "Beta", none
    // (address X) and "Alpha" come out as Alpha, Beta, X.
    val otherDevices = remember(scannedDevices, lastUsedAddress) {
        scannedDevices
            .filter { it.address != lastUsedAddress }
            .sortedWith(compareBy<BleDevice> { it.name == null }.thenBy { it.name ?: it.address })
    }

    // Auto-select the last used device when it's found
    LaunchedEffect(lastUsedDevice) {
        // Fills the selection only while it is empty, so when a later scan produces a new
        // lastUsedDevice, a device the user picked is not replaced.
        if (selectedDevice.value == null && lastUsedDevice != null) {
            selectedDevice.value = lastUsedDevice
        }
    }

    // --- Dialogs ---

    if (showDurationDialog.value) {
        // On confirm, the text is parsed and checked by validateNapTime with a maximum of 120, and
        // any warning is shown as a toast. An accepted value is capped at 120, and anything
        // rejected falls back to 20. Values over 45 go to the warning dialog. Otherwise the
        // duration is set to at least 5, the limit is set to value plus 12 clamped to 10..60, and
        // the duration is reported. Example: 30 gives duration 30 and limit 42.
        AlertDialog(
            onDismissRequest = { showDurationDialog.value = false },
            confirmButton = {
                val context = LocalContext.current
                TextButton(onClick = {
                    val valInt = manualDuration.toIntOrNull()
                    val result = validateNapTime(valInt, 120, "Duration")
                    result.warningMessage?.let { 
                        // The context is read in the composable confirmButton slot because onClick
                        // is not composable. The toast appears whether or not the value is then
                        // accepted.
                        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                    }

                    val finalVal = if (result.isValid) valInt!!.coerceAtMost(120).toFloat() else 20f
                    if (finalVal > 45f) {
                        // Keep the current value so the warning can revert to it
                        lastValidDuration.value = duration.value
                        // The long value is stored before the warning opens, because "Continue"
                        // reads it from duration.value. The safety limit is left unchanged until
                        // the user chooses.
                        duration.value = finalVal
                        showDurationWarning.value = true
                    } else {
                        // The limit is computed from finalVal, not from the clamped duration. An
                        // accepted entry of 3 gives duration 5 and limit 15 (3 + 12), not 17.
                        duration.value = finalVal.coerceAtLeast(5f)
                        safetyLimit.value = (finalVal + 12f).coerceAtLeast(10f).coerceAtMost(60f)
                        onDurationChange(duration.value.toInt())
                    }
                    showDurationDialog.value = false
                }) { Text("Set Duration") }
            },
            dismissButton = {
                TextButton(onClick = { showDurationDialog.value = false }) { Text("Cancel") }
            },
            title = {
                Text("Enter Duration")
            },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The numeric keyboard does not stop other characters. toIntOrNull turns such
                    // text into null, which the validator then judges.
                    TextField(
                        value = manualDuration,
                        onValueChange = { if (it.length < 4) manualDuration = it },
                        modifier = Modifier.width(120.dp).focusRequester(focusRequester),
                        textStyle = MaterialTheme.typography.headlineLarge.copy(
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = MaterialTheme.colorScheme.primary
                        )
                    )
                    Text("Nap Duration", style = MaterialTheme.typography.labelMedium)
                }
            }
        )
    }

    if (showSafetyDialog.value) {
        // The raw number is capped at 120 only for the comparison with the duration. A value below
        // the duration gets its own message, and anything else goes to validateNapTime. When the
        // result is not valid, the limit falls back to duration plus 12. Either way it ends
        // clamped to 10..60, so an accepted 100 becomes 60, and a duration of 20 gives a fallback
        // of 32.
        AlertDialog(
            onDismissRequest = { showSafetyDialog.value = false },
            confirmButton = {
                val context = LocalContext.current
                TextButton(onClick = {
                    val rawVal = manualSafety.toIntOrNull()
                    val valInt = rawVal?.coerceAtMost(120)
                    val result = if (valInt != null && valInt < duration.value) {
                        // Checked before the general validator, so an entry below the current
                        // duration gets this message instead of the generic one.
                        NapTimeValidationResult("Safety Limit cannot be less than Duration.")
                    } else {
                        validateNapTime(rawVal, 120, "Safety Limit")
                    }

                    result.warningMessage?.let { 
                        // Shown before the value is applied, whichever branch supplied the result.
                        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                    }

                    val finalVal = if (result.isValid) valInt!!.toFloat() else duration.value + 12f
                    safetyLimit.value = finalVal.coerceAtLeast(10f).coerceAtMost(60f)
                    showSafetyDialog.value = false
                }) { Text("Set Safety Limit") }
            },
            dismissButton = {
                TextButton(onClick = { showSafetyDialog.value = false }) { Text("Cancel") }
            },
            title = {
                Text("Enter Safety Limit")
            },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Uses the same three-character limit as the duration field. The entry is kept
                    // as text until confirm parses it.
                    TextField(
                        value = manualSafety,
                        onValueChange = { if (it.length < 4) manualSafety = it },
                        modifier = Modifier.width(120.dp).focusRequester(focusRequester),
                        textStyle = MaterialTheme.typography.headlineLarge.copy(
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = MaterialTheme.colorScheme.primary
                        )
                    )
                    Text("Safety Limit", style = MaterialTheme.typography.labelMedium)
                }
            }
        )
    }

    // Shown only while the local flag is set, the tip is enabled and it has not been shown this
    // session. An outside tap and "Got it" mark it shown for the session, while "Don't Show Again"
    // turns the preference off instead. All three clear the trigger, and a text trigger reopens
    // manual entry with an empty buffer.
    if (showSolDialog.value && showSolTip && !hasShownSolTipInSession) {
        AlertDialog(
            onDismissRequest = {
                onSolTipShownInSession()
                showSolDialog.value = false

                val trigger = solTriggerSource.value
                solTriggerSource.value = null // reset

                if (trigger == SolTrigger.TEXT) {
                    // Opens the safety dialog the user first tapped for, now that the tip has been
                    // acknowledged.
                    manualSafety = ""
                    showSafetyDialog.value = true
                }
            },
            title = {
                Text(
                    text = "Safety Limit: Wake up anyway if no sleep detected",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
            },
            text = {
                Column {
                    // Only the term itself is bold; the rest of the sentence uses the default
                    // style.
                    Text(
                        text = buildAnnotatedString {
                            append("The ")
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("Safety Limit")
                            }
                            append(" is a safety net to ensure you still wake up if sensors fail or you doze off unexpectedly.")
                        }
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    // The trailing newline adds an empty line below the bullet before the spacer.
                    Text(buildAnnotatedString {
                        append("• If this time hits first, you will wake up even if no sleep is detected\n")
                    })
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "PRO TIP",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "If you occasionally cannot detect yourself asleep (e.g. sensor issues, activities during the session, a short power nap, etc.), you can increase the safety limit.",
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The background comes before the padding in the modifier chain, so the error
                    // color also fills the 12 dp of padding around the icon and text.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onErrorContainer,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = buildAnnotatedString {
                                append("If you never reach sleep, you will wake up after the safety limit but nap inertia can occur.")
                            },
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onSolTipShownInSession()
                    showSolDialog.value = false

                    val trigger = solTriggerSource.value
                    solTriggerSource.value = null // reset

                    if (trigger == SolTrigger.TEXT) {
                        // Same follow-up as an outside tap: a tap on the text continues into
                        // manual entry.
                        manualSafety = ""
                        showSafetyDialog.value = true
                    }
                }) { Text("Got it") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onShowSolTipChange(false)
                    showSolDialog.value = false
                    
                    val trigger = solTriggerSource.value
                    solTriggerSource.value = null // reset

                    // A slider trigger needs no follow-up: the slider is unblocked once the tip is off
                    if (trigger == SolTrigger.TEXT) {
                        // Turning the tip off also lets the safety slider take values on the next
                        // drag, because its onValueChange checks showSolTip.
                        manualSafety = ""
                        showSafetyDialog.value = true
                    }
                }) { Text("Okay, Don't Show Again") }
            }
        )
    }

    // Stands between the user and the start action. "Got it" and "don't show again" both run
    // whatever pendingNapAction holds and then clear it. An outside tap marks the tip shown but
    // clears the action without running it, so the nap does not start.
    if (showOptimalNapDialog.value && showOptimalNapTip && !hasShownOptimalTipInSession) {
        AlertDialog(
            onDismissRequest = {
                onOptimalTipShownInSession()
                showOptimalNapDialog.value = false
                pendingNapAction.value = null
            },
            title = {
                Text(
                    text = "Optimal 20-minute power nap?",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
            },
            text = {
                Column {
                    // The two bold spans pick out the key terms inside one paragraph.
                    Text(
                        text = buildAnnotatedString {
                            append("The timing of a nap tracks your body's circadian rhythm. In the late afternoon, your ")
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("sleep pressure")
                            }
                            append(" has dropped, making deep sleep difficult without leading to ")
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("nap inertia or grogginess")
                            }
                            append(".")
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = buildAnnotatedString {
                            append("To achieve ")
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("optimal")
                            }
                            append(" restorative sleep with minimal inertia, aim to start your nap before 3 PM.")
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))

                    Text("Consistency helps. Find a routine that suits your needs!")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onOptimalTipShownInSession()
                    showOptimalNapDialog.value = false
                    pendingNapAction.value?.invoke()
                    pendingNapAction.value = null
                }) { Text("Got it") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onShowOptimalTipChange(false)
                    showOptimalNapDialog.value = false
                    pendingNapAction.value?.invoke()
                    pendingNapAction.value = null
                }) { Text("Got it, don't show again") }
            }
        )
    }

    // Follows the same contract as the optimal tip: the buttons run and clear pendingNapAction,
    // and an outside tap only marks the tip shown and drops the action.
    if (showLateNapDialog.value && showLateNapTip && !hasShownLateTipInSession) {
        AlertDialog(
            onDismissRequest = {
                onLateTipShownInSession()
                showLateNapDialog.value = false
                pendingNapAction.value = null
            },
            title = {
                Text(
                    text = "Late afternoon nap?",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
            },
            text = {
                Column {
                    // The sentence is built in three appended pieces so that only "shallow" is
                    // bold.
                    Text(
                        text = buildAnnotatedString {
                            append("After 3 PM your sleep pressure drops, your brain gets hyper-aroused, and without a huge sleep debt nap sleep gets ")
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("shallow")
                            }
                            append(". If you wake up you get nap inertia, and if you don't there's risk of disturbing the next night's sleep.")
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Consistency helps. Find a routine that suits your needs!",
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onErrorContainer,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Avoid naps after 3 PM. Late starts risk nap inertia or disrupted night sleep.",
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onLateTipShownInSession()
                    showLateNapDialog.value = false
                    pendingNapAction.value?.invoke()
                    pendingNapAction.value = null
                }) { Text("Got it") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onShowLateTipChange(false)
                    showLateNapDialog.value = false
                    pendingNapAction.value?.invoke()
                    pendingNapAction.value = null
                }) { Text("Got it, don't show again") }
            }
        )
    }

    // Opened after the Smart Wakeup switch is turned on while the tip is enabled. The change has
    // already been reported, so no exit undoes it. Only "don't show again" changes anything beyond
    // closing, by turning the tip off.
    if (showInertiaDialog.value) {
        AlertDialog(
            onDismissRequest = { showInertiaDialog.value = false },
            title = {
                Text(
                    text = "Important Consideration",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
            },
            text = {
                Column {
                    Text(
                        text = "Enabling digital sleep will render HRV-based napping impossible due to the physical inertia of sensor hardware. The sensor will only register your body position without any beat-to-beat precision.",
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showInertiaDialog.value = false }) { Text("Got it") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onShowInertiaTipChange(false)
                    showInertiaDialog.value = false
                }) { Text("Okay, don't show again") }
            }
        )
    }

    // The three exits differ. An outside tap resets to 20 and 32. "Go back" restores
    // lastValidDuration and leaves the safety limit as it was. "Continue" keeps and reports the
    // long duration and sets the limit to duration plus 12, capped at 60, so 90 gives 60.
    if (showDurationWarning.value) {
        // "Go back" sits in the confirm slot and "Continue" in the dismiss slot. "Continue" is the
        // only exit that reports the long duration, through onDurationChange.
        AlertDialog(
            onDismissRequest = {
                duration.value = 20f
                safetyLimit.value = 32f
                showDurationWarning.value = false
            },
            title = {
                Text(
                    text = "Desired rest exceeding 45m not recommended",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
            },
            text = {
                Column {
                    // The bold spans pick out the terms the warning hangs on.
                    Text(
                        text = buildAnnotatedString {
                            append("Dozely is built for ")
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("power naps")
                            }
                            append(": long deep-sleep naps risk ")
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("sleep inertia")
                            }
                            append(" and interference with night sleep.")
                        }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    duration.value = lastValidDuration.value
                    showDurationWarning.value = false
                }) { Text("Go back") }
            },
            dismissButton = {
                TextButton(onClick = {
                    safetyLimit.value = (duration.value + 12f).coerceAtLeast(10f).coerceAtMost(60f)
                    onDurationChange(duration.value.toInt())
                    showDurationWarning.value = false
                }) { Text("Continue") }
            }
        )
    }

    // Reads the parameters again here, so after onTipShownInSession updates the caller the dialog
    // stays hidden even if the local flag is set. Every exit marks the tip shown for the session,
    // and "Don't show again" also turns the preference off.
    if (showScientificDialog.value && showScientificTip && !hasShownTipInSession) {
        AlertDialog(
            onDismissRequest = { onTipShownInSession(); showScientificDialog.value = false },
            title = {
                Text(
                    text = "10 Minutes: Nap or Rest?",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp
                )
            },
            text = {
                Column {
                    // The three bullets are separated by 8 dp spacers instead of one multi-line
                    // text.
                    Text("• Doze ≤5 min (over ≈20 min) → sometimes mild inertia/slower task speed.")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("• Doze ≥10 min (often stage N1) → more pronounced inertia.")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("• >20-30 min → potentially deep sleep (higher inertia).")
                }
            },
            confirmButton = {
                TextButton(onClick = { onTipShownInSession(); showScientificDialog.value = false }) { Text("Got it") }
            },
            dismissButton = {
                TextButton(onClick = { onShowScientificTipChange(false); onTipShownInSession(); showScientificDialog.value = false }) { Text("Don't show again") }
            }
        )
    }

    // Top-aligned column. Exactly one weighted child (the device list or a spacer) takes the
    // leftover height, which keeps Start Nap at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // SpaceBetween pushes the title group to the start and the settings button to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Snooze,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = "Setup your nap",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.5).sp
                )
            }
            // Settings only calls the caller's handler; the screen's own state is left alone.
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = null
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 1.dp))
        Spacer(modifier = Modifier.height(16.dp))

        // Shows the duration as a whole number of minutes. Tapping clears the buffer and opens
        // manual entry.
        Text(
            text = "Duration: ${duration.value.toInt()} minutes", 
            modifier = Modifier.clickable {
                manualDuration = ""
                showDurationDialog.value = true
            },
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(text = "Desired rest once sleep is detected", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Five to 45 with 7 steps gives nine stops, 5, 10, …, 45. Each drag update moves the limit
        // to value plus 12, clamped to 10..60, so 5 gives 17 and 45 gives 57. The duration is
        // reported only in onValueChangeFinished, so the caller sees the released value, not every
        // move.
        Slider(
            value = duration.value,
            onValueChange = {
                duration.value = it
                safetyLimit.value = (it + 12f).coerceAtLeast(10f).coerceAtMost(60f)
            },
            valueRange = 5f..45f,
            steps = 7,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .height(44.dp),
            onValueChangeFinished = {
                if (duration.value > 45f) {
                    // Save the current valid value (or default) before snapping back
                    if (duration.value != 45f) {
                        lastValidDuration.value = duration.value
                    }
                    showDurationWarning.value = true
                } else {
                    // Reported as an Int, which drops any fractional part of the slider value.
                    onDurationChange(duration.value.toInt())
                }
            },
            colors = SliderDefaults.colors(
                activeTrackColor = MaterialTheme.colorScheme.primary,
                inactiveTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f)
            ),
            thumb = {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                )
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Smart/Classic Nap Toggle
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weighted text column takes the free width and pushes the switch to the end of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Smart Nap",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = "Detects when you fall asleep",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // Changes only local state. The flag reaches the caller through the start action.
            Switch(
                checked = isSmartNap.value,
                onCheckedChange = { isSmartNap.value = it },
                modifier = Modifier.scale(0.8f)
            )
        }

        // The safety limit, Smart Wakeup and device picker exist only in Smart Nap mode.
        if (isSmartNap.value) {
            Spacer(modifier = Modifier.height(16.dp))
            // Safety Limit
            Text(
                text = "Safety Limit: ${safetyLimit.value.toInt()} min",
                modifier = Modifier.clickable {
                    // While the tip is due, the tap opens the tip first with a TEXT source, and
                    // the entry dialog follows when the tip closes. Otherwise the entry dialog
                    // opens right away with an empty buffer.
                    if (showSolTip && !hasShownSolTipInSession) {
                        solTriggerSource.value = SolTrigger.TEXT
                        showSolDialog.value = true
                    } else {
                        manualSafety = ""
                        showSafetyDialog.value = true
                    }
                },
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = "Wake up anyway if no sleep detected",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            // Ten to 60 with 9 steps gives eleven stops, 10, 15, …, 60. While the tip is due, any
            // drag opens it and the value stays put. Otherwise the value cannot go below the
            // duration: with a duration of 40, dragging to 30 leaves 40.
            Slider(
                value = safetyLimit.value,
                onValueChange = {
                    if (showSolTip && !hasShownSolTipInSession) {
                        solTriggerSource.value = SolTrigger.SLIDER
                        showSolDialog.value = true
                    } else {
                        // Block setting value below duration
                        safetyLimit.value = it.coerceAtLeast(duration.value)
                    }
                },
                valueRange = 10f..60f,
                steps = 9,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .height(44.dp),
                colors = SliderDefaults.colors(
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f)
                ),
                thumb = {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape)
                    )
                }
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Inertia Protection Toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .background(
                        color = if (!isInertiaProtectionEnabled) pulseColor else Color.Transparent,
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Smart Wakeup",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = "Wakes you up at the ideal sleep stage",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                // The checked state comes from the caller, so the switch moves only once
                // onInertiaProtectionChange updates it. Turning it on while the tip is enabled
                // also opens the explanation dialog.
                Switch(
                    checked = isInertiaProtectionEnabled,
                    onCheckedChange = {
                        onInertiaProtectionChange(it)
                        if (it && showInertiaTip) {
                            showInertiaDialog.value = true
                        }
                    },
                    modifier = Modifier.scale(0.8f)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Bluetooth Status Controls within Smart Nap
            Text(
                text = "Select Heart Rate Monitor",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp
            )

            // With Bluetooth off, the list is replaced by an enable button, and a weighted spacer
            // takes its height so Start Nap stays at the bottom.
            if (!isBluetoothEnabled) {
                Spacer(modifier = Modifier.height(16.dp))
                Button(
                    onClick = onEnableBluetooth,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("Enable Bluetooth")
                }
                Spacer(modifier = Modifier.weight(1f))
            } else {
                // The weight makes the list fill the remaining height and scroll inside it.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp)) {
                    // "Use Last" device
                    lastUsedDevice?.let { device ->
                        item {
                            Text(text = "Recently seen", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                            // Selection is compared by address, not by object, so the same device
                            // from a fresh scan still shows as selected.
                            val isSelected = selectedDevice.value?.address == device.address
                            DeviceListItem(device = device, isSelected = isSelected, onSelected = { selectedDevice.value = it })
                        }
                    }

                    // Other devices
                    if (otherDevices.isNotEmpty() || isScanning) {
                        // The header appears while scanning even with no other devices yet.
                        // Tapping it toggles the list, and a small spinner shows while a scan
                        // runs.
                        item {
                            Spacer(modifier = Modifier.height(16.dp))
                            Row(
                                modifier = Modifier.clickable { showOtherDevices.value = !showOtherDevices.value },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(text = "Other devices", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                                Spacer(modifier = Modifier.width(8.dp))
                                if (isScanning) {
                                    CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                                }
                            }
                        }

                        // Collapsed behind the header while a recently seen device is available
                        if (showOtherDevices.value || lastUsedDevice == null) {
                            // Items are keyed by address so rows keep their identity across
                            // rescans. Lazy lists require unique keys, so addresses in
                            // otherDevices must not repeat.
                            items(items = otherDevices, key = { it.address }) { device ->
                                val isSelected = selectedDevice.value?.address == device.address
                                DeviceListItem(device = device, isSelected = isSelected, onSelected = {
                                    selectedDevice.value = it
                                })
                            }
                        }
                    }
                }
            }
        } else {
            // Just take up the remaining space
            Spacer(modifier = Modifier.weight(1f))
        }

        // The MutableState holders themselves are passed, not their current values, together with
        // pendingNapAction and the optimal and late nap dialog flags that the tip dialogs above
        // read.
        Button(
            onClick = {
                startNapOrShowTip(
                    showOptimalNapTip, hasShownOptimalTipInSession, showLateNapTip, hasShownLateTipInSession, onStartNap,
                    duration, safetyLimit, selectedDevice, isSmartNap, pendingNapAction, showOptimalNapDialog, showLateNapDialog
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 12.dp)
        ) {
            Text("Start Nap")
        }
    }
}

/**
 * The whole row is clickable and passes back this row's device. A selected row shows its name in
 * bold primary color, and unnamed devices show their address.
 */
@Composable
private fun DeviceListItem(device: BleDevice, isSelected: Boolean, onSelected: (BleDevice) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelected(device) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = device.name ?: device.address,
            modifier = Modifier.weight(1f),
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
        Spacer(modifier = Modifier.width(8.dp))
        SignalStrengthIndicator(rssi = device.rssi, isSelected = isSelected)
    }
}

/**
 * Draws four rising bars in a 12 by 16 dp canvas, fully opaque up to the RSSI level and faded
 * above it. The color follows the selection state.
 */
@Composable
fun SignalStrengthIndicator(
    rssi: Int,
    isSelected: Boolean = false,
    modifier: Modifier = Modifier
) {
    val color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant

    Canvas(modifier = modifier.size(12.dp, 16.dp)) {
        // Each bar gets a quarter of the width, 3 dp here. The tallest bar is 80% of the height,
        // 12.8 dp.
        val barWidth = size.width / 4f
        val maxBarHeight = size.height * 0.8f
        // Thresholds every 10 dBm: -55 gives 4 bars, -65 gives 3, -85 gives 1, and anything below
        // -90 gives 0.
        val bars = when {
            rssi >= -60 -> 4
            rssi >= -70 -> 3
            rssi >= -80 -> 2
            rssi >= -90 -> 1
            else -> 0
        }

        for (i in 0 until 4) {
            // Heights rise by quarters of the tallest bar: 3.2, 6.4, 9.6 and 12.8 dp.
            val barHeight = maxBarHeight * ((i + 1) / 4f)
            // A 10% inset on each side leaves gaps between bars, making each bar 2.4 dp wide.
            val left = i * barWidth + (barWidth * 0.1f)
            val right = (i + 1) * barWidth - (barWidth * 0.1f)
            
            // Draw from bottom
            val top = size.height - barHeight

            // Each rectangle runs from its top down to the canvas bottom, so all bars share a
            // baseline. Bars at or above the level are drawn at 0.3 alpha.
            drawRect(
                color = color.copy(alpha = if (i < bars) 1f else 0.3f),
                topLeft = Offset(left, top),
                size = Size(right - left, size.height - top)
            )
        }
    }
}
