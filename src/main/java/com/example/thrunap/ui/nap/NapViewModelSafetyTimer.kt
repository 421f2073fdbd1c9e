package com.example.thrunap.ui.nap

import kotlinx.coroutines.delay

/** Stops the nap if it is still settling when the safety limit runs out */
internal suspend fun NapViewModel.runSafetyTimer(limitMinutes: Int) {
    // Minutes to milliseconds: 30 minutes gives 1,800,000 ms.
    val safetyLimit = limitMinutes * 60 * 1000L
    delay(safetyLimit)
    // Only a nap still settling is stopped; one that has moved on is left alone.
    if (_napState.value == NapState.SETTLING) {
        addDebugLog("STOP: Safety Limit reached.")
        onTimerFinished("Safety Limit")
    }
}
