package com.example.thrunap.ui.nap

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Long press tests the vibration motor while settling */
internal suspend fun PointerInputScope.testVibrationTapHandler(
    napState: NapState,
    onTestVibration: () -> Unit
) {
    // The motor is only tested while settling; long presses in any other state are ignored.
    detectTapGestures(onLongPress = { if (napState == NapState.SETTLING) onTestVibration() })
}
