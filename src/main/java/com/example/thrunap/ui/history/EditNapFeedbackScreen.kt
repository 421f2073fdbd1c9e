/*
 * Renders a nap-feedback detail screen. It shows a bold title that shrinks itself to fit one line,
 * and the time the alarm took to wake the user when the remembered log carries one. It also shows
 * a confirmation dialog that deletes the log through the view model and then navigates back. All
 * screen state lives in remember blocks, so it survives recomposition but resets when the screen
 * leaves composition.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.data.local.NapLog
import java.util.Locale

@Composable
fun NapDetailScreen(
    viewModel: HistoryViewModel,
    logId: Long,
    onBack: () -> Unit
) {
    // Starts null, and while it is null or has no alarm duration only the title is shown.
    var log by remember { mutableStateOf<NapLog?>(null) }
    LaunchedEffect(logId) { log = viewModel.getLogById(logId) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showDebugFeedback by remember { mutableStateOf(false) }
    var debugTapCount by remember { mutableStateOf(0) }
    var lastTapTime by remember { mutableStateOf(0L) }
    var debugAccuracy by remember { mutableStateOf<Boolean?>(null) }
    var debugIntense by remember { mutableStateOf<Boolean?>(null) }
    var debugEasyWakeup by remember { mutableStateOf<Boolean?>(null) }
    var debugEnvironment by remember { mutableStateOf<Boolean?>(null) }
    var debugFeeling by remember { mutableIntStateOf(0) }

    // The dialog is composed only while this flag is true, and dismissing it or pressing Cancel
    // just clears the flag. Confirming clears the flag, asks the view model to delete logId, then
    // calls onBack, so the screen leaves only after the deletion has been requested.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deleteLog(logId)
                    onBack()
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("Cancel")
                }
            }
        )
    }

    // Starts at 34 sp and is lowered by the layout callback below. The flag latches once a size
    // fits, so later layouts never shrink the title again.
    var titleFontSize by remember { mutableStateOf(34.sp) }
    var isMaxFontSizeFound by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Edit Nap Feedback",
            fontSize = titleFontSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            // Shrink the title one sp at a time until it fits on one line
            onTextLayout = { textLayoutResult ->
                if (textLayoutResult.hasVisualOverflow && !isMaxFontSizeFound) {
                    // Each change triggers recomposition and a new layout pass, so an overflowing
                    // title steps through 33, 32 and so on until a pass reports no overflow.
                    titleFontSize = (titleFontSize.value - 1f).sp
                } else {
                    isMaxFontSizeFound = true
                }
            }
        )
        TextButton(onClick = { showDeleteDialog = true }) { Text("Delete") }

        log?.alarmDurationMillis?.let { alarmDurationMillis ->
            val totalSeconds = alarmDurationMillis / 1000
            // Integer division drops leftover milliseconds, and minutes are not wrapped into
            // hours: 125500 ms gives 125 s, shown as 02:05, and 3725000 ms gives 62:05.
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            // The default locale decides which digit characters the format produces.
            val timeString = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)

            Text(
                text = "It took $timeString to wake you up.",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFFE91E63),
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}
