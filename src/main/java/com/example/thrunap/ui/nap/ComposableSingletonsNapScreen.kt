/*
 * Keeps fixed nap-screen UI fragments as composable lambdas stored in vals of a single object, so
 * each fragment is built once when the object is first accessed and every later read returns that
 * same instance. Most entries are short text labels. Labels that fill the content slot of Button
 * or TextButton take a RowScope receiver, and the others are plain composables for chip labels,
 * titles and body text. The SETTLING, SLEEPING and ALARM previews call NapContent with fixed
 * values. feedbackPreview draws a static card whose chips and buttons take their labels from the
 * vals declared at the end of the object.
 */
package com.example.thrunap.ui.nap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.ble.HeartRateData

/**
 * Every member is internal, so only code in the same module can read these fragments, and none of
 * them takes parameters or holds state.
 */
object ComposableSingletonsNapScreen {
  /**
   * The RowScope receiver matches the content parameter of Button and TextButton, so this lambda
   * can be passed to either one directly as its content.
   */
  internal val saveAndFinishLabel: @Composable RowScope.() -> Unit = { Text(text = "SAVE & FINISH") }

  /**
   * Gray is set explicitly here, while labels without a color fall back to the content color their
   * container supplies.
   */
  internal val skipLabel: @Composable RowScope.() -> Unit = { Text(text = "SKIP", color = Color.Gray) }

  /**
   * Each numbered YES/NO pair is a separate val with identical content, so editing one pair leaves
   * the others unchanged.
   */
  internal val yesLabel1: @Composable () -> Unit = { Text(text = "YES") }

  internal val noLabel1: @Composable () -> Unit = { Text(text = "NO") }

  internal val yesLabel2: @Composable () -> Unit = { Text(text = "YES") }

  internal val noLabel2: @Composable () -> Unit = { Text(text = "NO") }

  internal val yesLabel3: @Composable () -> Unit = { Text(text = "YES") }

  internal val noLabel3: @Composable () -> Unit = { Text(text = "NO") }

  internal val yesLabel4: @Composable () -> Unit = { Text(text = "YES") }

  internal val noLabel4: @Composable () -> Unit = { Text(text = "NO") }

  /**
   * Only the continue label of this pair is grayed, so the stop label keeps its container's color.
   */
  internal val stopNapLabel: @Composable RowScope.() -> Unit = { Text(text = "YES, STOP") }

  internal val continueNapLabel: @Composable RowScope.() -> Unit = {
    Text(text = "NO, CONTINUE", color = Color.Gray)
  }

  /**
   * Bold is applied to the title only, and endNapText below keeps the default weight.
   */
  internal val endNapTitle: @Composable () -> Unit = {
    Text(text = "End Napping", fontWeight = FontWeight.Bold)
  }

  internal val endNapText: @Composable () -> Unit = { Text(text = "Are you awake?") }

  internal val retryLabel: @Composable RowScope.() -> Unit = { Text(text = "RETRY", color = Color.Gray) }

  internal val rrNotFoundTitle: @Composable () -> Unit = {
    Text(text = "RR Data not found", fontWeight = FontWeight.Bold)
  }

  /**
   * The two literals joined with + form one string, and the visible line breaks come from wrapping
   * rather than from this split.
   */
  internal val rrNotFoundText: @Composable () -> Unit = {
    Text(
      text =
        "It seems your sensor might not support HRV (RR) transmission, would you like to proceed " +
          "with standard BPM detection? It is slightly less accurate but fully functional."
    )
  }

  internal val keepBpmModeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "KEEP BPM MODE", color = Color.Gray)
  }

  /**
   * Counterpart to rrNotFoundText: this message offers a switch to the advanced mode instead of a
   * fallback to BPM.
   */
  internal val rrAvailableText: @Composable () -> Unit = {
    Text(
      text =
        "It seems your sensor supports HRV (RR) data transmission that provides a more accurate " +
          "sleep detection. Would you like to switch to advanced detection mode?"
    )
  }

  // Preview content for the settling state
  internal val settlingPreview: @Composable () -> Unit = {
    val napState = NapState.SETTLING
    val heartRateData = HeartRateData(72, listOf())
    NapContent(
      600000L,
      0L,
      napState,
      heartRateData,
      null,
      75,
      10,
      false,
      {},
      {},
      true,
      {},
      6.0f,
      {},
      true,
      0.45f,
      false,
      null,
      true,
      false,
      false,
      0,
      0,
      "WHOOP",
      {},
      {},
      {},
      {},
      {},
      {},
      {},
    )
  }

  // Preview content for the sleeping state
  internal val sleepingPreview: @Composable () -> Unit = {
    val napState = NapState.SLEEPING
    val heartRateData = HeartRateData(62, listOf())
    NapContent(
      600000L,
      0L,
      napState,
      heartRateData,
      960,
      65,
      10,
      false,
      {},
      {},
      false,
      {},
      6.0f,
      {},
      true,
      1.0f,
      true,
      64,
      true,
      false,
      false,
      0,
      0,
      "",
      {},
      {},
      {},
      {},
      {},
      {},
      {},
    )
  }

  // Preview content for the alarm state
  internal val alarmPreview: @Composable () -> Unit = {
    val napState = NapState.ALARM
    val heartRateData = HeartRateData(65, listOf())
    NapContent(
      0L,
      12500L,
      napState,
      heartRateData,
      920,
      68,
      20,
      false,
      {},
      {},
      false,
      {},
      6.0f,
      {},
      true,
      1.0f,
      true,
      62,
      true,
      false,
      false,
      0,
      0,
      "",
      {},
      {},
      {},
      {},
      {},
      {},
      {},
    )
  }

  // Preview content for the post-nap feedback card
  internal val feedbackPreview: @Composable () -> Unit = {
    Column(
      modifier =
        Modifier.padding(16.dp)
          .background(color = Color(0xff1e1e1e), shape = RoundedCornerShape(12.dp))
          .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // The outer Column's spacedBy(16.dp) places 16 dp between this header and each block below.
      // The 2 dp top padding keeps the second line close to the title.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
          Text(
            text = "Post-Nap Feedback",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
          )
          Text(
            modifier = Modifier.padding(top = 2.dp),
            text = "It took 00:45 to wake you up.",
            color = Color(0xffe91e63),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
          )
        },
      )
      // Each question block pairs a gray prompt with two FilterChips spaced 8 dp apart. Selection
      // is hard-coded and onClick is empty, so tapping a chip changes nothing here.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
          Text(text = "Was your sleep environment peaceful?", color = Color.LightGray, fontSize = 14.sp)
          Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = {
              FilterChip(selected = true, onClick = {}, label = yesChip1)
              FilterChip(selected = false, onClick = {}, label = noChip1)
            },
          )
        },
      )
      // This block has the same layout as the one above, with YES shown as selected.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
          Text(text = "Was your nap detected accurately?", color = Color.LightGray, fontSize = 14.sp)
          Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = {
              FilterChip(selected = true, onClick = {}, label = yesChip2)
              FilterChip(selected = false, onClick = {}, label = noChip2)
            },
          )
        },
      )
      // Here NO is the selected chip, unlike the other questions, so the preview shows both
      // selection states.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
          Text(text = "Any intense activity in the last 4h?", color = Color.LightGray, fontSize = 14.sp)
          Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = {
              FilterChip(selected = false, onClick = {}, label = yesChip3)
              FilterChip(selected = true, onClick = {}, label = noChip3)
            },
          )
        },
      )
      // Each block reads its own numbered chip pair, here yesChip4 and noChip4.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
          Text(text = "Did you wake up easily?", color = Color.LightGray, fontSize = 14.sp)
          Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = {
              FilterChip(selected = true, onClick = {}, label = yesChip4)
              FilterChip(selected = false, onClick = {}, label = noChip4)
            },
          )
        },
      )
      // fillMaxWidth together with SpaceBetween spreads the five hearts evenly across the card's
      // inner width instead of packing them at the start.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
          Text(text = "How do you feel right now?", color = Color.LightGray, fontSize = 14.sp)
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
            content = {
              // Five hearts, the first three filled
              for (i in 1..5) {
                // The icon and the tint both test i <= 3. For i = 3 this gives a filled heart in
                // the accent color, and for i = 4 an outlined gray heart. A null
                // contentDescription marks the icons as decorative for accessibility services.
                Icon(
                  imageVector = if (i <= 3) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                  contentDescription = null,
                  modifier = Modifier.size(32.dp),
                  tint = if (i <= 3) Color(0xffe91e63) else Color.Gray,
                )
              }
            },
          )
        },
      )
      // Arrangement.End pushes both buttons to the right edge, and the Spacer adds 8 dp between
      // them.
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
        content = {
          TextButton(onClick = {}, content = skipButtonFeedback)
          Spacer(modifier = Modifier.width(8.dp))
          Button(onClick = {}, content = saveAndFinishFeedback)
        },
      )
    }
  }

  /**
   * These vals are declared after feedbackPreview but are read only inside its lambda body. That
   * works because the body runs at composition, after the object has finished initializing. A read
   * placed directly in an initializer above this point would find them still null.
   */
  internal val yesChip1: @Composable () -> Unit = { Text(text = "YES") }

  internal val noChip1: @Composable () -> Unit = { Text(text = "NO") }

  internal val yesChip2: @Composable () -> Unit = { Text(text = "YES") }

  internal val noChip2: @Composable () -> Unit = { Text(text = "NO") }

  internal val yesChip3: @Composable () -> Unit = { Text(text = "YES") }

  internal val noChip3: @Composable () -> Unit = { Text(text = "NO") }

  internal val yesChip4: @Composable () -> Unit = { Text(text = "YES") }

  internal val noChip4: @Composable () -> Unit = { Text(text = "NO") }

  /**
   * This has the same text and color as skipLabel but is a separate instance, so the feedback
   * card's skip button can be restyled without affecting the other label.
   */
  internal val skipButtonFeedback: @Composable RowScope.() -> Unit = { Text(text = "SKIP", color = Color.Gray) }

  /**
   * No color is passed, so the text takes the Button's content color, just as saveAndFinishLabel
   * does.
   */
  internal val saveAndFinishFeedback: @Composable RowScope.() -> Unit = { Text(text = "SAVE & FINISH") }
}
