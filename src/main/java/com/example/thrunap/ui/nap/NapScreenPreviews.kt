/*
 * formatTime converts milliseconds to a zero-padded minutes:seconds string. The four composables
 * each wrap NapContent in ThruNapTheme(true) with fixed arguments, one per NapState: SETTLING,
 * SLEEPING, ALARM and FINISHED.
 */
package com.example.thrunap.ui.nap

import androidx.compose.runtime.Composable
import com.example.thrunap.ui.theme.ThruNapTheme
import java.util.Locale

// Formats a duration in milliseconds as mm:ss.
fun formatTime(millis: Long): String {
    // Integer division drops leftover milliseconds, so 59,999 ms becomes 59 seconds, not 60.
    val totalSeconds = millis / 1000L
    // Minutes never wrap into hours, so 3,600,000 ms formats as 60:00.
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // With the default locale, %d may use that locale's own digits.
    return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
}

@Composable
fun NapSettlingPreview() {
    ThruNapTheme(true) {
        // 20 * 60 * 1000L is 1,200,000 ms, a 20-minute nap, passed as both the time left and the
        // alarm time elapsed.
        NapContent(
            20 * 60 * 1000L, 20 * 60 * 1000L, NapState.SETTLING, null, null, null,
            0, false, {}, {}, false, {}, 0f, {}, null, 0f,
            false, null, false, false, false, 0, 0, "",
            {}, {}, {}, {}, {}, {}, {}
        )
    }
}

@Composable
fun NapMonitoringPreview() {
    ThruNapTheme(true) {
        // 12 * 60 * 1000L is 720,000 ms, which formatTime renders as 12:00, while the second
        // argument stays at 20 minutes.
        NapContent(
            12 * 60 * 1000L, 20 * 60 * 1000L, NapState.SLEEPING, null, null, null,
            0, false, {}, {}, false, {}, 0f, {}, null, 0f,
            false, null, false, false, false, 0, 0, "",
            {}, {}, {}, {}, {}, {}, {}
        )
    }
}

@Composable
fun AlarmTimerPreview() {
    ThruNapTheme(true) {
        // A first argument of 0L is what formatTime renders as 00:00.
        NapContent(
            0L, 20 * 60 * 1000L, NapState.ALARM, null, null, null,
            0, false, {}, {}, false, {}, 0f, {}, null, 0f,
            false, null, false, false, false, 0, 0, "",
            {}, {}, {}, {}, {}, {}, {}
        )
    }
}

@Composable
fun PostNapFeedbackPreview() {
    ThruNapTheme(true) {
        // Only the state differs from the alarm preview.
        NapContent(
            0L, 20 * 60 * 1000L, NapState.FINISHED, null, null, null,
            0, false, {}, {}, false, {}, 0f, {}, null, 0f,
            false, null, false, false, false, 0, 0, "",
            {}, {}, {}, {}, {}, {}, {}
        )
    }
}
