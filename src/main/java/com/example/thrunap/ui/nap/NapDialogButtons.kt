/*
 * Stateless Compose buttons and a title for the nap screen's dialogs and bottom bar, each
 * forwarding its click to a caller-supplied lambda. None of them keeps its own state;
 * AdvancedDataTitle only writes a shrunken font size back into a MutableState the caller owns. The
 * exit flow spans two pieces: NapActionBar opens the dialog through onShowExitDialogChange(true),
 * and ConfirmExitButton closes it before calling onEndNap.
 */
package com.example.thrunap.ui.nap

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Helper composables for the nap screen's content: the exit confirmation, the
// BPM-mode / retry and advanced-data prompts, and the bottom action button that
// ends the nap or stops the alarm.

// ── Exit dialog buttons ───────────────────────────────────────────────────────

@Composable
internal fun ConfirmExitButton(onShowExitDialogChange: (Boolean) -> Unit, onEndNap: () -> Unit) { Button(onClick = { onShowExitDialogChange(false); onEndNap() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE91E63))) { Text("End") } }

/**
 * Only closes the dialog with false; unlike ConfirmExitButton it never calls onEndNap, so the nap
 * continues.
 */
@Composable
internal fun DismissExitButton(onShowExitDialogChange: (Boolean) -> Unit) { TextButton(onClick = { onShowExitDialogChange(false) }) { Text("Cancel") } }

// ── RR lost / advanced dialog buttons ─────────────────────────────────────────

@Composable
internal fun StandardSwitchButton(onSwitchToStandard: () -> Unit, rrDialogCountdown: Int) { Button(onClick = onSwitchToStandard, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00BCD4))) { Text("USE BPM MODE ($rrDialogCountdown s)") } }

@Composable
internal fun RetryRrButton(onRetryRr: () -> Unit) { TextButton(onClick = onRetryRr) { Text("Retry") } }

/**
 * The countdown only appears in the label and is never decremented here, so the caller must pass a
 * new value each second for it to change on screen.
 */
@Composable
internal fun AdvancedSwitchButton(onSwitchToAdvanced: () -> Unit, rrDialogCountdown: Int) { Button(onClick = onSwitchToAdvanced, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00BCD4))) { Text("OK ($rrDialogCountdown s)") } }

@Composable
internal fun IgnoreRrFoundButton(onIgnoreRrFound: () -> Unit) { TextButton(onClick = onIgnoreRrFound) { Text("Ignore", color = Color.Gray) } }

/**
 * The size lives in caller-owned state, so each reduction survives recomposition; a title starting
 * at 20 sp that overflows at 20 and 19 settles at 18 sp.
 */
@Composable
internal fun AdvancedDataTitle(titleFontSize: MutableState<TextUnit>) {
    Text(
        text = "Advanced Data detected",
        fontSize = titleFontSize.value,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        onTextLayout = { result ->
            // Shrink the title one sp at a time until it fits on one line
            if (result.hasVisualOverflow) {
                // Writing the state recomposes the Text, and the new layout calls onTextLayout
                // again; the size only ever shrinks and stops at the first size without overflow.
                titleFontSize.value = (titleFontSize.value.value - 1f).sp
            }
        }
    )
}

// ── Action bar (stop alarm / end nap) ─────────────────────────────────────────

@Composable
internal fun NapActionBar(
    napState: NapState,
    onStopAlarmSound: () -> Unit,
    onEndNap: () -> Unit, onShowExitDialogChange: (Boolean) -> Unit,
    interactionSource: MutableInteractionSource
) {
    // In ALARM the click stops the sound and then ends the nap with no confirmation; in any other
    // state it only opens the exit dialog. The colour and label use the same ALARM check.
    Box(Modifier.fillMaxWidth().padding(bottom = 32.dp), contentAlignment = Alignment.Center) { Button(onClick = { if (napState == NapState.ALARM) { onStopAlarmSound(); onEndNap() } else { onShowExitDialogChange(true) } }, colors = ButtonDefaults.buttonColors(containerColor = if (napState == NapState.ALARM) Color(0xFFE91E63) else Color(0xFF3F51B5)), interactionSource = interactionSource) { Text(if (napState == NapState.ALARM) "STOP ALARM" else "End napping", color = Color.White) } }
}
