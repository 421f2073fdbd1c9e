/*
 * Builds a fixed nap setup screen out of composable lambdas held in one object, with no state and
 * no callback that acts. napSetupPreview puts napSetupForm on a white Surface, and the form calls
 * the smaller lambdas for the device row and the button label when it composes. All values shown
 * are constants that match their text labels, so the form looks the same each time it is drawn.
 */
package com.example.thrunap.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fixed composable content for the home screen preview: a static nap setup form.
internal object ComposableSingletons {
  internal val sampleDeviceName: @Composable () -> Unit =
      {
        Text(text = "Generic HR Monitor", color = Color
            .Black
        )
      }

  internal val sampleDeviceAddress: @Composable () -> Unit =
      {
        Text(text = "AA:BB:CC:DD:EE:FF", color = Color
            .Gray
        )
      }

  internal val selectedRadioButton: @Composable () -> Unit =
      {
        RadioButton(selected = true, onClick = {  })
      }

  /**
   * Typed with a RowScope receiver because Button hands its content a RowScope, so this can be
   * passed straight in as Button's content.
   */
  internal val startNapLabel: @Composable RowScope.() -> Unit =
      {
        Text(text = "START NAP")
      }

  internal val napSetupForm: @Composable () -> Unit =
      {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        Text(text = "Setup your nap", Modifier.padding(vertical = 32.dp), Color
            .Black, fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Text(text = "Duration: 20 minutes", color = Color
            .Black
        )
        // With steps = 7 there are seven stops between the ends, nine positions in all, so (45 -
        // 5) / 8 gives 5-minute spacing: 5, 10, ..., 45; the value 20 sits on a stop and matches
        // the 20-minute label.
        Slider(
              value = 20f,
              onValueChange = {  },
              modifier = Modifier.padding(horizontal = 16.dp),
              valueRange = 5f..45f,
              steps = 7,
        )
        Spacer(Modifier.height(16.dp))
        Row(
              Modifier.fillMaxWidth().padding(horizontal = 16.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.Start,
        ) {
        // weight(1f) gives this text column all the width the Switch does not use, which pushes
        // the Switch to the right end of the row.
        Column(
              Modifier.weight(1f),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
          ) {
        Text(text = "Smart Nap", color = Color
              .Black, fontWeight = FontWeight.Bold
          )
          Text(text = "Detects when you fall asleep",
              color = Color
              .Gray,
              fontSize = 12.sp
          )
        }
        Switch(checked = true, onCheckedChange = {  })
      }
        Spacer(Modifier.height(16.dp))
        Text(text = "Safety Limit: 30 minutes", color = Color
              .Black, fontSize = 14.sp
          )
        Text(text = "Wake up anyway if no sleep detected",
            color = Color
            .Gray,
            fontSize = 11.sp
        )
        // steps = 9 gives eleven positions over 10..60, so (60 - 10) / 10 is a 5-minute spacing
        // and 30 lands on a stop, matching the 30-minute label above.
        Slider(
              value = 30f,
              onValueChange = {  },
              modifier = Modifier.padding(horizontal = 16.dp),
              valueRange = 10f..60f,
              steps = 9,
          )
        Spacer(Modifier.height(16.dp))
        Text(text = "Select Heart Rate Monitor", color = Color
              .Black, fontSize = 18.sp, fontWeight = FontWeight.Medium
          )
        // weight(1f) in the outer Column makes this list take the height left over, which pushes
        // the start button to the bottom of the screen.
        Column(
              Modifier.weight(1f).fillMaxWidth().padding(vertical = 16.dp),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
          ) {
        // The three slots are filled by calling the object's own sample lambdas, so changing the
        // device shown here means editing those values.
        ListItem(headlineContent = { sampleDeviceName() }, supportingContent = {
              sampleDeviceAddress() }, trailingContent = { selectedRadioButton() }
          )
      }
        Button(onClick = {  }, modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), content = {
              startNapLabel() })
      }
      }

  internal val napSetupPreview: @Composable () -> Unit =
      {
        Surface(color = Color.White, content = {
              napSetupForm() })
      }
}
