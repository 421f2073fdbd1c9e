/*
 * Builds parts of a confirmation dialog for turning off developer mode: a bold single-line title,
 * a confirm button and a cancel button, with text from string resources. The caller owns the state
 * and passes it in as MutableState objects, which are read and written only through small helpers.
 * Both buttons set the confirm flag to false, and the confirm button then calls the caller's
 * deactivate callback. The title uses two shared states, a font size and a found flag, to shrink
 * itself across layout passes until it fits.
 */
package com.example.thrunap.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.R

/**
 * The labels are held in top-level vals, so every composition passes the same lambda instance as
 * button content.
 */
private val deactivateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.report_log_confirm_button), fontWeight = FontWeight.Bold)
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.report_log_cancel_button))
}

private fun readShowDeactivateConfirm(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowDeactivateConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitleFontSize(state: MutableState<TextUnit>): TextUnit {
    return state.value
}

private fun writeTitleFontSize(state: MutableState<TextUnit>, value: TextUnit) {
    state.value = value
}

private fun readIsMaxFontSizeFound(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeIsMaxFontSizeFound(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun DebugHubTitle(
    titleFontSize: MutableState<TextUnit>,
    isMaxFontSizeFound: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Text(
            text = stringResource(id = R.string.deactivate_dev_mode_title),
            fontSize = readTitleFontSize(state = titleFontSize),
            fontWeight = FontWeight.Bold,
            // Shrinks the title by 1 sp per layout pass until it fits on a single line.
            onTextLayout = remember {
                { textLayoutResult: TextLayoutResult ->
                    if (
                        !textLayoutResult.hasVisualOverflow ||
                        readIsMaxFontSizeFound(state = isMaxFontSizeFound)
                    ) {
                        // Once the text first fits, this flag stays set and every later layout
                        // takes this branch, so the size stays fixed even if the text would
                        // overflow again.
                        writeIsMaxFontSizeFound(state = isMaxFontSizeFound, value = true)
                    } else {
                        // Each write changes the size that fontSize reads, which causes another
                        // layout pass. For example, 20 sp overflowing becomes 19 sp, then 18 sp,
                        // until a pass has no overflow.
                        writeTitleFontSize(
                            state = titleFontSize,
                            value = (readTitleFontSize(state = titleFontSize).value - 1f).sp
                        )
                    }
                }
            },
            maxLines = 1,
            softWrap = false
        )
    }
}

@Composable
private fun DebugHubDeactivateButton(
    onDeactivateDevMode: () -> Unit,
    showDeactivateConfirm: MutableState<Boolean>
) {
    // The click lambda is rebuilt only when onDeactivateDevMode changes, so it keeps the state
    // object from the first composition.
    TextButton(
        onClick = remember(onDeactivateDevMode) {
            {
                // The flag is cleared before the callback runs, so the dialog is hidden even if
                // the callback throws.
                writeShowDeactivateConfirm(state = showDeactivateConfirm, value = false)
                onDeactivateDevMode()
            }
        },
        modifier = Modifier.padding(bottom = 8.dp, end = 8.dp),
        content = deactivateButtonLabel
    )
}

@Composable
private fun DebugHubCancelButton(showDeactivateConfirm: MutableState<Boolean>) {
    // The lambda is remembered with no keys, so it keeps writing to the state object passed on the
    // first composition.
    TextButton(
        onClick = remember {
            {
                writeShowDeactivateConfirm(state = showDeactivateConfirm, value = false)
            }
        },
        modifier = Modifier.padding(bottom = 8.dp),
        content = cancelButtonLabel
    )
}
