/*
 * Renders a Compose debug console: a header row and two settings categories whose items pass taps
 * to caller-supplied callbacks. The deactivate item is the exception; it only opens a confirmation
 * dialog. Whether the dialog is shown is held in one remembered Boolean in DebugHub. That state is
 * passed as MutableState to the confirm and dismiss buttons, so either can close the dialog, and
 * confirm runs onDeactivateDevMode first. While the dialog is shown, two more remembered states
 * let its title shrink its font over repeated layout passes until it fits.
 */
package com.example.thrunap.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddChart
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.NoEncryption
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.R
import com.example.thrunap.ui.settings.SettingsCategory
import com.example.thrunap.ui.settings.SettingsItem

// Debug hub screen with diagnostic tools, developer settings and a confirmation
// dialog for leaving developer mode.
@Composable
fun DebugHub(
    onOpenReportConsole: () -> Unit,
    onSendLatestNapLog: () -> Unit,
    onGenerateMock: () -> Unit,
    onDeactivateDevMode: () -> Unit
) {
    // Remembered across recompositions. Setting it true from the deactivate item composes the
    // AlertDialog, and a dismiss request, cancel or confirm each set it back to false.
    val showDeactivateConfirm = remember { mutableStateOf(false) }

    if (showDeactivateConfirm.value) {
        // These are remembered inside the if branch, so they leave composition when the dialog
        // closes and the title starts again at 18.sp each time the dialog opens.
        val titleFontSize = remember { mutableStateOf(18.sp) }
        val isMaxFontSizeFound = remember { mutableStateOf(false) }

        // onDismissRequest, such as a tap outside or back, only hides the dialog and never calls
        // onDeactivateDevMode.
        AlertDialog(
            onDismissRequest = { showDeactivateConfirm.value = false },
            confirmButton = { deactivateConfirmButton(onDeactivateDevMode, showDeactivateConfirm) },
            dismissButton = { deactivateDismissButton(showDeactivateConfirm) },
            title = { deactivateDialogTitle(titleFontSize, isMaxFontSizeFound) },
            text = { deactivateDialogText() }
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.Build, contentDescription = null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(12.dp))
                Text("Debug Console", color = MaterialTheme.colorScheme.onSurface, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp)
            }
            // An empty 32.dp box sits at the trailing end of the SpaceBetween row and draws
            // nothing.
            Spacer(modifier = Modifier.size(32.dp))
        }

        Spacer(modifier = Modifier.height(16.dp))

        Column(
            modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
        ) {
            SettingsCategory(title = "Diagnostic Tools") {
                SettingsItem(
                    title = stringResource(R.string.send_latest_nap_title), description = stringResource(R.string.send_latest_nap_description), icon = Icons.Default.Mail, onClick = onSendLatestNapLog
                )
                Spacer(Modifier.height(8.dp))
                SettingsItem(
                    title = "Report Console", description = stringResource(R.string.report_console_subtitle), icon = Icons.Default.Assessment, onClick = onOpenReportConsole
                )
            }

            SettingsCategory(title = "Developer Settings") {
                SettingsItem(
                    title = stringResource(R.string.generate_mock_nap_title), description = stringResource(R.string.generate_mock_nap_description), icon = Icons.Default.AddChart, onClick = onGenerateMock
                )
                Spacer(Modifier.height(8.dp))
                // This item sets the dialog flag rather than calling onDeactivateDevMode, so
                // deactivation always needs an explicit confirm.
                SettingsItem(
                    title = stringResource(R.string.deactivate_dev_mode_title), description = stringResource(R.string.deactivate_dev_mode_description), icon = Icons.Default.NoEncryption, onClick = { showDeactivateConfirm.value = true }
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

@Composable
fun deactivateConfirmButton(onDeactivateDevMode: () -> Unit, showDeactivateConfirm: MutableState<Boolean>) {
    // The click handler runs the caller's callback first, then hides the dialog.
    Button(
        onClick = {
            onDeactivateDevMode()
            showDeactivateConfirm.value = false
        },

        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
    ) {
        // The label uses the report_log_confirm_button string resource, and the cancel label below
        // likewise uses report_log_cancel_button.
        Text(text = stringResource(R.string.report_log_confirm_button), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun deactivateDismissButton(showDeactivateConfirm: MutableState<Boolean>) {
    TextButton(
        onClick = { showDeactivateConfirm.value = false }
    ) {
        Text(stringResource(R.string.report_log_cancel_button), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
fun deactivateDialogTitle(titleFontSize: MutableState<TextUnit>, isMaxFontSizeFound: MutableState<Boolean>) {
    // maxLines = 1 makes a long title report overflow instead of wrapping, and that overflow flag
    // drives the shrinking in onTextLayout.
    Text(
        text = stringResource(R.string.deactivate_dev_mode_title),
        maxLines = 1, fontSize = titleFontSize.value,
        style = TextStyle(lineBreak = LineBreak.Heading),
        onTextLayout = { textLayoutResult: TextLayoutResult ->
            // Shrink the title step by step until it fits on a single line.
            if ((textLayoutResult.didOverflowWidth || textLayoutResult.didOverflowHeight) && !isMaxFontSizeFound.value) {

                // Each overflowing pass multiplies the size by 0.9, for example 18sp to 16.2sp to
                // 14.58sp to about 13.12sp. Writing the state triggers recomposition and a new
                // layout pass, and this repeats until a pass fits.
                titleFontSize.value = titleFontSize.value * 0.9f
            } else {
                // The first pass that fits latches the flag. After that, the size never shrinks
                // further or grows back while the dialog stays open, even if a later layout
                // overflows.
                isMaxFontSizeFound.value = true
            }
        }
    )
}

@Composable
fun deactivateDialogText() {
    // Text longer than three lines is cut at the third line, because no overflow is given and Text
    // clips by default.
    Text(
        text = stringResource(R.string.deactivate_dev_mode_confirm),
        maxLines = 3,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
