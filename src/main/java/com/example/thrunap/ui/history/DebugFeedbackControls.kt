/*
 * Builds the debug feedback controls for a nap log in the history detail view: a heart row for a
 * feeling score, save and dismiss buttons, and a row that shows one question with its answer. All
 * state lives in MutableState holders that the caller passes in, and the helpers go through read
 * and write functions rather than touching the values directly. Saving copies the current NapLog
 * with the five debug answers, hands the copy to the view model, writes it back into the log state
 * and hides the panel. Dismissing only hides the panel.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.thrunap.data.local.NapLog

// Selecting a heart sets the debug feeling score to its position.
private fun feelingClick(i: Int, debugFeeling: MutableIntState) {
    // The score becomes exactly the index passed in, so the caller's numbering of the hearts sets
    // the range of scores.
    writeDebugFeeling(debugFeeling, i)
}

// Hearts up to the current feeling score are drawn filled.
@Composable
private fun feelingIcon(i: Int, debugFeeling: MutableIntState) {
    // Both the icon and the tint use the same comparison, so a heart is always either filled and
    // pink or outlined and gray. For example, with a score of 3, hearts with an index of 3 or less
    // are filled and higher ones are outlined.
    Icon(
        imageVector = if (i <= readDebugFeeling(debugFeeling)) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = if (i <= readDebugFeeling(debugFeeling)) Color(0xFFE91E63) else Color.Gray
    )
}

// Saving is only possible once all four yes/no questions are answered.
@Composable
private fun DebugFeedbackSaveButton(
    viewModel: HistoryViewModel,
    logState: MutableState<NapLog?>,
    debugAccuracy: MutableState<Boolean?>,
    debugIntense: MutableState<Boolean?>,
    debugEasyWakeup: MutableState<Boolean?>,
    debugEnvironment: MutableState<Boolean?>,
    debugFeeling: MutableIntState,
    showDebugFeedback: MutableState<Boolean>,
) {
    // The enabled check covers only the four Boolean answers. The feeling score is saved at
    // whatever value it holds.
    Button(
        onClick = {
            saveDebugLog(
                logState,
                viewModel,
                debugAccuracy,
                debugIntense,
                debugEasyWakeup,
                debugEnvironment,
                debugFeeling,
                showDebugFeedback
            )
        },
        enabled = debugAccuracy.value != null && debugIntense.value != null &&
                debugEasyWakeup.value != null && debugEnvironment.value != null,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary
        )
    ) {
        Text(text = napSaveLabel(), fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun DebugFeedbackDismissButton(showDebugFeedback: MutableState<Boolean>) {
    // Dismissing leaves every answer in its holder untouched. Only the visibility flag changes.
    TextButton(onClick = { writeShowDebugFeedback(showDebugFeedback, false) }) {
        Text(text = napDismissLabel(), color = Color(0xFF64748B))
    }
}

// Stores the debug answers on the current log, if any, and hides the debug feedback.
fun saveDebugLog(
    logState: MutableState<NapLog?>,
    viewModel: HistoryViewModel,
    debugAccuracy: MutableState<Boolean?>,
    debugIntense: MutableState<Boolean?>,
    debugEasyWakeup: MutableState<Boolean?>,
    debugEnvironment: MutableState<Boolean?>,
    debugFeeling: MutableIntState,
    showDebugFeedback: MutableState<Boolean>,
) {
    // The log is read once, and the same snapshot is both checked and copied.
    val current = readLog(logState)

    // With no log present, nothing is stored, but the panel is still hidden below.
    if (current != null) {
        // copy keeps every other field of the log and replaces only the five feedback fields.
        val updated = current.copy(
            userAccuracy = readDebugAccuracy(debugAccuracy),
            intenseActivity = readDebugIntense(debugIntense),
            easyWakeUp = readDebugEasyWakeup(debugEasyWakeup),
            isEnvironmentPeaceful = readDebugEnvironment(debugEnvironment),
            userFeeling = readDebugFeeling(debugFeeling),
        )

        viewModel.updateLog(updated)
        // The same updated copy goes into logState, so anything reading logState sees the new
        // answers, not the old log.
        writeLog(logState, updated)
    }
    // This runs in both branches, so saving always closes the panel.
    writeShowDebugFeedback(showDebugFeedback, false)
}

@Composable
fun FeedbackRow(
    question: String,
    answer: Pair<String, Color>
) {
    // The question takes weight 1f and fills the free width, which pushes the answer to the right
    // edge. The answer's first part is its text and its second part is its color.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = question, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = answer.first,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            color = answer.second
        )
    }
}

// Read and write helpers for the state holders above; the button labels match the detail dialog.
private fun readLog(logState: MutableState<NapLog?>): NapLog? = logState.value
private fun writeLog(logState: MutableState<NapLog?>, log: NapLog) { logState.value = log }
private fun readDebugAccuracy(state: MutableState<Boolean?>): Boolean? = state.value
private fun readDebugIntense(state: MutableState<Boolean?>): Boolean? = state.value
private fun readDebugEasyWakeup(state: MutableState<Boolean?>): Boolean? = state.value
private fun readDebugEnvironment(state: MutableState<Boolean?>): Boolean? = state.value
private fun readDebugFeeling(state: MutableIntState): Int = state.intValue
private fun writeDebugFeeling(state: MutableIntState, value: Int) { state.intValue = value }
private fun writeShowDebugFeedback(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun napSaveLabel(): String = "Save"
private fun napDismissLabel(): String = "Cancel"
