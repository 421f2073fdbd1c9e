/*
 * Sets the shared isDimmed state to false whenever a press begins in this gesture scope, whatever
 * the press offset.
 */
package com.example.thrunap.ui.nap

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Press handler for dim reset */
internal suspend fun PressGestureScope.dimResetOnPress(
    isDimmed: MutableState<Boolean>,
    offset: Offset
) {
    isDimmed.value = false
}
