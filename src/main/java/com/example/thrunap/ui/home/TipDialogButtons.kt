package com.example.thrunap.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Confirm and dismiss buttons for the optimal, late, inertia, duration and scientific
// tip dialogs, and the state helpers they use.
private fun getDuration(duration: MutableState<Float>): Float = duration.value
private fun setDuration(duration: MutableState<Float>, value: Float) { duration.value = value }
private fun setSafetyLimit(safetyLimit: MutableState<Float>, value: Float) { safetyLimit.value = value }
private fun setShowDurationWarning(showDurationWarning: MutableState<Boolean>, value: Boolean) { showDurationWarning.value = value }
private fun setLastValidDuration(lastValidDuration: MutableState<Float>, value: Float) { lastValidDuration.value = value }
private fun setShowScientificDialog(showScientificDialog: MutableState<Boolean>, value: Boolean) { showScientificDialog.value = value }
private fun setShowOptimalNapDialog(showOptimalNapDialog: MutableState<Boolean>, value: Boolean) { showOptimalNapDialog.value = value }
private fun setShowLateNapDialog(showLateNapDialog: MutableState<Boolean>, value: Boolean) { showLateNapDialog.value = value }
private fun setShowInertiaDialog(showInertiaDialog: MutableState<Boolean>, value: Boolean) { showInertiaDialog.value = value }
private fun getPendingNapAction(pendingNapAction: MutableState<(() -> Unit)?>): (() -> Unit)? = pendingNapAction.value
private fun setPendingNapAction(pendingNapAction: MutableState<(() -> Unit)?>, action: (() -> Unit)?) { pendingNapAction.value = action }

// Closes the optimal nap tip, records it for this session, runs the pending nap action and clears it.
private fun acceptOptimalNapTip(
    onOptimalTipShownInSession: () -> Unit,
    showOptimalNapDialog: MutableState<Boolean>,
    pendingNapAction: MutableState<(() -> Unit)?>
) {
    // The dialog flag is cleared before the session callback and the action run, so it is already
    // false when they execute.
    setShowOptimalNapDialog(showOptimalNapDialog, false)
    onOptimalTipShownInSession()
    // A null pending action is skipped by the safe call. As on the late-tip paths, the action is
    // cleared after it runs.
    getPendingNapAction(pendingNapAction)?.invoke()
    setPendingNapAction(pendingNapAction, null)
}

@Composable
private fun OptimalNapConfirmButton(
    onOptimalTipShownInSession: () -> Unit,
    showOptimalNapDialog: MutableState<Boolean>,
    pendingNapAction: MutableState<(() -> Unit)?>
) {
    Button(
        onClick = { acceptOptimalNapTip(onOptimalTipShownInSession, showOptimalNapDialog, pendingNapAction) },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        content = optimalNapButtonText()
    )
}

// Turns the optimal nap tip off, closes the dialog, runs the pending nap action and clears it.
@Composable
private fun OptimalNapDismissButton(
    onShowOptimalTipChange: (Boolean) -> Unit,
    showOptimalNapDialog: MutableState<Boolean>,
    pendingNapAction: MutableState<(() -> Unit)?>
) {
    // Passing false turns the optimal tip off. Unlike the confirm button, this path does not call
    // the session callback.
    TextButton(
        onClick = {
            onShowOptimalTipChange(false)
            setShowOptimalNapDialog(showOptimalNapDialog, false)
            getPendingNapAction(pendingNapAction)?.invoke()
            setPendingNapAction(pendingNapAction, null)
        },
        content = optimalTipToggleText()
    )
}

// Closes the late nap tip, records it for this session, runs the pending nap action and clears it.
private fun acceptLateNapTip(
    onLateTipShownInSession: () -> Unit,
    showLateNapDialog: MutableState<Boolean>,
    pendingNapAction: MutableState<(() -> Unit)?>
) {
    setShowLateNapDialog(showLateNapDialog, false)
    onLateTipShownInSession()
    // The action is read and run before it is cleared; clearing it first would make the read
    // return null, and the nap would not start.
    getPendingNapAction(pendingNapAction)?.invoke()
    // After this the slot is null, so a second tap or a later dialog finds no action and does
    // nothing.
    setPendingNapAction(pendingNapAction, null)
}

@Composable
private fun LateNapConfirmButton(
    onLateTipShownInSession: () -> Unit,
    showLateNapDialog: MutableState<Boolean>,
    pendingNapAction: MutableState<(() -> Unit)?>
) {
    Button(
        onClick = { acceptLateNapTip(onLateTipShownInSession, showLateNapDialog, pendingNapAction) },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        content = lateNapButtonText()
    )
}

// Turns the late nap tip off, closes the dialog, runs the pending nap action and clears it.
@Composable
private fun LateNapDismissButton(
    onShowLateTipChange: (Boolean) -> Unit,
    showLateNapDialog: MutableState<Boolean>,
    pendingNapAction: MutableState<(() -> Unit)?>
) {
    // Same order as acceptLateNapTip: turn the tip off, close the dialog, run the action, then
    // clear it.
    TextButton(
        onClick = {
            onShowLateTipChange(false)
            setShowLateNapDialog(showLateNapDialog, false)
            getPendingNapAction(pendingNapAction)?.invoke()
            setPendingNapAction(pendingNapAction, null)
        },
        content = lateTipToggleText()
    )
}

/**
 * This button only closes the dialog. It neither records the tip for the session nor runs a
 * pending action, since it takes neither.
 */
@Composable
private fun InertiaConfirmButton(showInertiaDialog: MutableState<Boolean>) {
    Button(
        onClick = { setShowInertiaDialog(showInertiaDialog, false) },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        content = inertiaDialogButtonText()
    )
}

// Turns the inertia tip off and closes the dialog.
@Composable
private fun InertiaDismissButton(
    onShowInertiaTipChange: (Boolean) -> Unit,
    showInertiaDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            onShowInertiaTipChange(false)
            setShowInertiaDialog(showInertiaDialog, false)
        },
        content = inertiaTipToggleText()
    )
}

// Keeps the chosen duration as the last valid one and closes the warning.
@Composable
private fun DurationWarningConfirmButton(
    duration: MutableState<Float>,
    lastValidDuration: MutableState<Float>,
    showDurationWarning: MutableState<Boolean>
) {
    // Storing the current duration as the last valid value makes it the value a later warning
    // compares against or falls back to.
    Button(
        onClick = {
            setLastValidDuration(lastValidDuration, getDuration(duration))
            setShowDurationWarning(showDurationWarning, false)
        },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        content = durationWarningButtonText()
    )
}

// Restores the default duration and safety limit and closes the warning.
@Composable
private fun DurationWarningDismissButton(
    duration: MutableState<Float>,
    safetyLimit: MutableState<Float>,
    showDurationWarning: MutableState<Boolean>
) {
    // The reset values keep the safety limit 12 above the duration, at 20 and 32.
    TextButton(
        onClick = {
            setDuration(duration, 20f)
            setSafetyLimit(safetyLimit, 32f)
            setShowDurationWarning(showDurationWarning, false)
        },
        content = durationResetText()
    )
}

// Closes the scientific tip and records it for this session.
private fun acceptScientificTip(
    onTipShownInSession: () -> Unit,
    showScientificDialog: MutableState<Boolean>
) {
    setShowScientificDialog(showScientificDialog, false)
    onTipShownInSession()
}

/**
 * This button runs no pending nap action and only records the tip for the session.
 */
@Composable
private fun ScientificConfirmButton(
    onTipShownInSession: () -> Unit,
    showScientificDialog: MutableState<Boolean>
) {
    Button(
        onClick = { acceptScientificTip(onTipShownInSession, showScientificDialog) },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        content = scientificButtonText()
    )
}

/**
 * The same label is shared by the optimal, late and inertia dismiss buttons.
 */
@Composable
private fun optimalTipToggleText() = typedText("Fine, show me the menu")

/**
 * Returns a RowScope content lambda, which is the type the content parameter of Button and
 * TextButton expects. Every label is drawn in labelSmall.
 */
@Composable
private fun typedText(text: String): @Composable RowScope.() -> Unit = {
    Text(
        text = text,
        style = typography().labelSmall
    )
}

@Composable
private fun optimalNapButtonText() = typedText("I Understand")

@Composable
private fun lateTipToggleText() = typedText("Fine, show me the menu")

@Composable
private fun lateNapButtonText() = typedText("I Understand")

@Composable
private fun inertiaTipToggleText() = typedText("Fine, show me the menu")

@Composable
private fun inertiaDialogButtonText() = typedText("I Understand")

/**
 * MaterialTheme.typography is read from the composition, so this must be called from a composable.
 */
@Composable
private fun typography() = MaterialTheme.typography

@Composable
private fun durationWarningButtonText() = typedText("Got it")

@Composable
private fun durationResetText() = typedText("Reset Settings")

@Composable
private fun scientificButtonText() = typedText("I Understand")
