/*
 * Renders a nap feedback form that keeps no state of its own: every answer lives in a state holder
 * the caller creates and passes in. Each yes/no question shows a pair of chips. The chips read the
 * caller's holder through a get helper to decide which one is selected, and a click writes true or
 * false back through a matching set helper. The feeling scale passes each button's index, together
 * with the shared int state, to onFeelingSelected and FeelingIcon.
 */
package com.example.thrunap.ui.nap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Nap feedback: four yes/no questions as filter chips and a 1..5 feeling scale.
@Composable
internal fun NapFeedbackQuestions(
    isEnvironmentPeaceful: MutableState<Boolean?>,
    userAccuracy: MutableState<Boolean?>,
    intenseActivity: MutableState<Boolean?>,
    easyWakeUp: MutableState<Boolean?>,
    userFeeling: MutableIntState
) {
    // Questions
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        // Environment
        Column {
            // Each question is a column of its own: the prompt on top, with its Yes and No chips
            // in a row beneath it.
            Text("Was your sleep environment peaceful?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Yes is selected only when the helper returns exactly true, so a null result
                // leaves both chips in this pair unselected.
                FilterChip(
                    selected = getEnvironmentPeaceful(isEnvironmentPeaceful) == true,
                    onClick = { setEnvironmentPeaceful(isEnvironmentPeaceful, true) },
                    label = { Text("Yes") }
                )
                // This compares with == false rather than != true, so a null answer does not show
                // No as chosen.
                FilterChip(
                    selected = getEnvironmentPeaceful(isEnvironmentPeaceful) == false,
                    onClick = { setEnvironmentPeaceful(isEnvironmentPeaceful, false) },
                    label = { Text("No") }
                )
            }
        }
        // Uses the same chip pattern as the environment question, but reads and writes
        // userAccuracy.
        Column {
            Text("Was your nap detected accurately?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = getUserAccuracy(userAccuracy) == true,
                    onClick = { setUserAccuracy(userAccuracy, true) },
                    label = { Text("Yes") }
                )
                FilterChip(
                    selected = getUserAccuracy(userAccuracy) == false,
                    onClick = { setUserAccuracy(userAccuracy, false) },
                    label = { Text("No") }
                )
            }
        }

        Column {
            // The four-hour window exists only in this wording; nothing in this function measures
            // time.
            Text("Any intense activity in the last 4h?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Again, only a result of exactly true selects this chip, and only exactly false
                // selects the No chip beside it.
                FilterChip(
                    selected = getIntenseActivity(intenseActivity) == true,
                    onClick = { setIntenseActivity(intenseActivity, true) },
                    label = { Text("Yes") }
                )
                FilterChip(
                    selected = getIntenseActivity(intenseActivity) == false,
                    onClick = { setIntenseActivity(intenseActivity, false) },
                    label = { Text("No") }
                )
            }
        }

        // The last yes/no pair reads and writes easyWakeUp through its own helpers.
        Column {
            Text("Did you wake up easily?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = getEasyWakeUp(easyWakeUp) == true,
                    onClick = { setEasyWakeUp(easyWakeUp, true) },
                    label = { Text("Yes") }
                )
                FilterChip(
                    selected = getEasyWakeUp(easyWakeUp) == false,
                    onClick = { setEasyWakeUp(easyWakeUp, false) },
                    label = { Text("No") }
                )
            }
        }

        Column {
            Text("How do you feel right now?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Each pass of the loop captures its own i, so each button hands its own index to
                // the handler; for example, the third button passes 3. SpaceBetween puts button 1
                // at the left edge and button 5 at the right.
                for (i in 1..5) {
                    IconButton(onClick = { onFeelingSelected(i, userFeeling) }, modifier = Modifier.size(36.dp)) {
                        FeelingIcon(i, userFeeling)
                    }
                }
            }
            // Both rows fill the width and use SpaceBetween, so Tired lines up under button 1 and
            // Fresh under button 5.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Tired", color = Color.Gray, fontSize = 10.sp)
                Text("Fresh", color = Color.Gray, fontSize = 10.sp)
            }
        }
    }

}
