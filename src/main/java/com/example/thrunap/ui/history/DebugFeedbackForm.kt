/*
 * Renders a feedback form whose answers live entirely in caller-owned Compose state, so the caller
 * creates and reads the values and this function only displays them and writes to them. Each
 * yes/no question is backed by a nullable Boolean state, where null means unanswered, true is Yes
 * and false is No. The feeling answer is an Int state set to 1 through 5 by a row of star buttons.
 * Every write from a click goes straight into the shared state, which triggers recomposition, and
 * the recomposition redraws the chip selection and star tints from the new value.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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

// The nap detail screen's debug feedback form: four yes/no questions with
// their filter chips, and the feeling selector row.
@Composable
fun DebugFeedbackForm(
    debugEnvironment: MutableState<Boolean?>,
    debugAccuracy: MutableState<Boolean?>,
    debugIntense: MutableState<Boolean?>,
    debugEasyWakeup: MutableState<Boolean?>,
    debugFeeling: MutableIntState
) {
    // EXTRA SCREENS (DEBUG) - 4 Yes/No Questions
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        
        // Q1: Environment
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Each question block follows the same pattern: a medium-weight prompt, then a row of
            // two chips bound to one nullable Boolean state.
            Text("Was your sleep environment peaceful?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Compares with == true rather than reading the value as a Boolean, because the
                // state is nullable; while it is null, neither chip is selected.
                FilterChip(
                    selected = debugEnvironment.value == true,
                    onClick = { debugEnvironment.value = true },
                    label = { Text("Yes") }
                )
                // Clicks only ever assign true or false, so after a first answer the two chips
                // toggle between each other and the state never returns to null from here.
                FilterChip(
                    selected = debugEnvironment.value == false,
                    onClick = { debugEnvironment.value = false },
                    label = { Text("No") }
                )
            }
        }

        // Q2: Accuracy
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Same binding as the first question, using the debugAccuracy state.
            Text("Was your nap detected accurately?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Selected only when debugAccuracy holds exactly true.
                FilterChip(
                    selected = debugAccuracy.value == true,
                    onClick = { debugAccuracy.value = true },
                    label = { Text("Yes") }
                )
                // Selected only when debugAccuracy holds exactly false; null keeps both chips
                // unselected.
                FilterChip(
                    selected = debugAccuracy.value == false,
                    onClick = { debugAccuracy.value = false },
                    label = { Text("No") }
                )
            }
        }

        // Q3: Intensity
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Same binding, using debugIntense; the prompt text alone sets the four-hour window,
            // and nothing here enforces it.
            Text("Any intense activity in the last 4h?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = debugIntense.value == true,
                    onClick = { debugIntense.value = true },
                    label = { Text("Yes") }
                )
                FilterChip(
                    selected = debugIntense.value == false,
                    onClick = { debugIntense.value = false },
                    label = { Text("No") }
                )
            }
        }

        // Q4: Easy wake-up
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Same binding, using debugEasyWakeup.
            Text("Did you wake up easily?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = debugEasyWakeup.value == true,
                    onClick = { debugEasyWakeup.value = true },
                    label = { Text("Yes") }
                )
                // Clicking No writes false; the Yes chip then deselects on recomposition.
                FilterChip(
                    selected = debugEasyWakeup.value == false,
                    onClick = { debugEasyWakeup.value = false },
                    label = { Text("No") }
                )
            }
        }
        // Q5: Feeling (1-5)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Unlike the questions above, this answer has no unanswered state apart from whatever
            // value the caller starts it with.
            Text("How do you feel right now?", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each iteration's onClick lambda captures its own i, so tapping the third star
                // stores 3.
                for (i in 1..5) {
                    IconButton(
                        onClick = { debugFeeling.intValue = i },
                        modifier = Modifier.size(36.dp)
                    ) {
                        // Stars with index up to the current value get the highlight color and the
                        // rest are light gray; for example, a value of 3 colors stars 1 to 3 and
                        // greys out 4 and 5, while a value of 0 greys out all five.
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = "Feeling $i",
                            tint = if (i <= debugFeeling.intValue) Color(0xFFFFD700) else Color.LightGray
                        )
                    }
                }
            }
            // SpaceBetween places the two labels under the ends of the star row, marking star 1 as
            // the low end and star 5 as the high end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Tired", fontSize = 10.sp, color = Color.Gray)
                Text("Fresh", fontSize = 10.sp, color = Color.Gray)
            }
        }
    }

}
