package com.example.thrunap.ui.nap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Counts down the RR dialog and switches to standard mode if it is still unanswered */
internal suspend fun NapViewModel.runRrWatchdog(scope: CoroutineScope) {
    // Counts down one second per tick; a countdown already at zero falls straight through to the
    // check.
    while (_rrDialogCountdown.value > 0) {
        delay(1000)
        if (!scope.isActive) return
        _rrDialogCountdown.value -= 1
    }

    // Switches only if the dialog is still open and the nap is still settling.
    if (_showRrErrorDialog.value && _napState.value == NapState.SETTLING) {
        addDebugLog("FAILSAFE: No response. Auto-switching to BPM mode.")
        switchToStandardMode()
    }
}
