/*
 * Holds ready-made composable lambdas for the home screen: button labels, dialog titles and rich
 * body texts for several tip and settings dialogs, a settings icon, slider thumbs, device-list
 * headers and two sample setups of HomeScreenContent. Each lambda is a val on a singleton object,
 * so it is built once and the same instance is passed wherever a content slot is needed. The
 * receiver type of each lambda sets where it fits: RowScope for button content, no receiver for
 * dialog titles and texts, LazyItemScope for lazy list items, and a SliderState parameter for
 * slider thumbs. Colors are read from MaterialTheme each time a lambda composes, so they follow
 * the active theme. The object holds no mutable state, and its members can be used in any order.
 */
package com.example.thrunap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in lets members use Material3 APIs marked experimental; the SliderState-typed thumbs
 * below are the slider API used here.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsHomeScreenKt {
  /**
   * RowScope receiver matches a button's content slot, so this can be passed straight in as a
   * confirm label.
   */
  internal val hrvNoticeOkLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "OK")
    
  }

  /**
   * Title lambdas take no receiver; every dialog title here uses the same 18sp bold style, so
   * change them together to keep dialogs consistent.
   */
  internal val hrvNoticeTitle: @Composable() () -> Unit = { 
    Text(text = "HRV Configuration Updated", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * The duration and safety-limit dialogs each get their own SET/CANCEL pair even though the text
   * is identical, so either pair can be changed without touching the other dialog.
   */
  internal val durationSetLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "SET")
    
  }

  internal val durationCancelLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "CANCEL")
    
  }

  internal val durationDialogTitle: @Composable() () -> Unit = { 
    Text(text = "Set Duration", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  internal val safetyLimitSetLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "SET")
    
  }

  internal val safetyLimitCancelLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "CANCEL")
    
  }

  internal val safetyLimitDialogTitle: @Composable() () -> Unit = { 
    Text(text = "Set Safety Limit", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  internal val solTipOkLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "OK")
    
  }

  /**
   * The dismiss-forever action is tinted with the primary color, while the plain OK label keeps
   * the button's default content color.
   */
  internal val solTipDontShowAgainLabel: @Composable() RowScope.() -> Unit = { 
    Text(
      text = "DON'T SHOW AGAIN",
      color = MaterialTheme.colorScheme.primary
    )
    
  }

  internal val solTipTitle: @Composable() () -> Unit = { 
    Text(text = "Sleep Onset Latency (SOL)", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * The text is built as one AnnotatedString: plain segments are appended as they are, and each
   * withStyle applies its span only to text appended inside its block. For example, only "11.7
   * minutes" is bold, and the appended text after it is plain again. Body texts use 14sp with a
   * 20sp line height.
   */
  internal val solTipText: @Composable() () -> Unit = { 
    Text(
      text = buildAnnotatedString {
        append("According to a 2023 study in ")
        withStyle(style = SpanStyle(fontStyle = FontStyle.Italic)) {
          append("Sleep Medicine")
        }
        append(", a healthy adult takes an average of ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("11.7 minutes")
        }
        // The double newline starts a new paragraph with a blank line inside the single Text,
        // instead of needing a second composable.
        append(" to fall asleep.\n\nThis value, called ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("SOL")
        }
        append(", is the ideal indicator of a balanced nervous system. ThruNap automatically sets a ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("12-minute margin")
        }
        append(" in your safety limit specifically to respect this natural biological time.")
        
      }
      , fontSize = 14.sp, lineHeight = 20.sp)
    
  }

  internal val optimalNapTipOkLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "OK")
    
  }

  internal val optimalNapTipDontShowAgainLabel: @Composable() RowScope.() -> Unit = { 
    Text(
      text = "DON'T SHOW AGAIN",
      color = MaterialTheme.colorScheme.primary
    )
    
  }

  internal val optimalNapTipTitle: @Composable() () -> Unit = { 
    Text(text = "Scientific Insight", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * Bold and italic spans are mixed here; each span covers only the text inside its own withStyle
   * block.
   */
  internal val optimalNapTipText: @Composable() () -> Unit = { 
    Text(
      text = buildAnnotatedString {
        append("According to a 2026 study by ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("Boukhris et al.")
        }
        append(" (")
        withStyle(style = SpanStyle(fontStyle = FontStyle.Italic)) {
          append("\"The Influence of 25- and 90-Min Afternoon Nap Opportunities on Subsequent Nighttime Sleep\"")
        }
        append("), napping between ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("13:00 and 15:00")
        }
        append(" is the optimal window. This timing provides ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("immediate improvements")
        }
        append(" in alertness and cognitive performance, with no negative impact on your subsequent nighttime sleep quality.")
        
      }
      , fontSize = 14.sp, lineHeight = 20.sp)
    
  }

  internal val lateNapTipOkLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "OK")
    
  }

  internal val lateNapTipDontShowAgainLabel: @Composable() RowScope.() -> Unit = { 
    Text(
      text = "DON'T SHOW AGAIN",
      color = MaterialTheme.colorScheme.primary
    )
    
  }

  internal val lateNapTipTitle: @Composable() () -> Unit = { 
    Text(text = "Late Nap Warning", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * Both time phrases are bold in separate spans, with the plain " or " between them left
   * unstyled.
   */
  internal val lateNapTipText: @Composable() () -> Unit = { 
    Text(
      text = buildAnnotatedString {
        append("It's getting late. According to sleep experts, napping ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("after 15:00")
        }
        append(" or ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("too close to bedtime")
        }
        append(" can interfere with your nighttime sleep quality by reducing sleep pressure. Try to keep it brief!")
        
      }
      , fontSize = 14.sp, lineHeight = 20.sp)
    
  }

  internal val inertiaTipOkLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "OK")
    
  }

  internal val inertiaTipDontShowAgainLabel: @Composable() RowScope.() -> Unit = { 
    Text(
      text = "DON'T SHOW AGAIN",
      color = MaterialTheme.colorScheme.primary
    )
    
  }

  internal val inertiaTipTitle: @Composable() () -> Unit = { 
    Text(text = "Smart Wakeup", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * Each bullet heading is its own bold span, and its description follows as plain text. Double
   * newlines separate the intro and the two bullets into paragraphs.
   */
  internal val inertiaTipText: @Composable() () -> Unit = { 
    Text(
      text = buildAnnotatedString {
        append("According to sleep science, ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("sleep inertia")
        }
        append(" is the grogginess felt when waking up from a deep stage.\n\nThruNap protects your wake-up using two strategies:\n\n")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("• Deep Sleep Cap: ")
        }
        append("If the app detects you've been in a restorative phase for over 10 minutes, it triggers the alarm to preserve mental clarity.\n\n")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("• Smart Window: ")
        }
        append("In the final minutes of your nap, it monitors natural heart rate rises to wake you in a light sleep phase.")
        
      }
      , fontSize = 14.sp, lineHeight = 20.sp)
    
  }

  /**
   * Here the primary tint is on the second label, DECLINE, because this dialog asks for a yes or
   * no instead of offering a dismiss-forever option.
   */
  internal val longNapTipAcceptLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "ACCEPT")
    
  }

  internal val longNapTipDeclineLabel: @Composable() RowScope.() -> Unit = { 
    Text(
      text = "DECLINE",
      color = MaterialTheme.colorScheme.primary
    )
    
  }

  internal val longNapTipTitle: @Composable() () -> Unit = { 
    Text(text = "Scientific Tip", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * The text ends with a question, which the ACCEPT and DECLINE labels above answer.
   */
  internal val longNapTipText: @Composable() () -> Unit = { 
    Text(
      text = buildAnnotatedString {
        append("According to the 2006 study by Brooks & Lack - ")
        withStyle(style = SpanStyle(fontStyle = FontStyle.Italic)) {
          append("\"A Brief Afternoon Nap Following Nocturnal Sleep Restriction: Which Nap Duration is Most Recuperative?\"")
        }
        append(" naps longer than 20 minutes do not provide benefits. Do you want to proceed anyway?")
        
      }
      , fontSize = 14.sp, lineHeight = 20.sp)
    
  }

  internal val scientificTipOkLabel: @Composable() RowScope.() -> Unit = { 
    Text(text = "OK")
    
  }

  internal val scientificTipDontShowAgainLabel: @Composable() RowScope.() -> Unit = { 
    Text(
      text = "DON'T SHOW AGAIN",
      color = MaterialTheme.colorScheme.primary
    )
    
  }

  internal val scientificTipTitle: @Composable() () -> Unit = { 
    Text(text = "Scientific Insight", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    
  }

  /**
   * It shares its title text with the optimal-nap tip but has its own body text and labels.
   */
  internal val scientificTipText: @Composable() () -> Unit = { 
    Text(
      text = buildAnnotatedString {
        append("According to the 2006 study by Brooks & Lack - ")
        withStyle(style = SpanStyle(fontStyle = FontStyle.Italic)) {
          append("\"A Brief Afternoon Nap Following Nocturnal Sleep Restriction: Which Nap Duration is Most Recuperative?\"")
        }
        append(" - a ")
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
          append("10-minute nap")
        }
        append(" is the most effective duration, providing immediate improvements in sleepiness, fatigue, vigor, and cognitive performance.")
        
      }
      , fontSize = 14.sp, lineHeight = 20.sp)
    
  }

  /**
   * Alpha 0.8 draws the primary color at 80% opacity, so the icon is slightly muted against the
   * primary-colored labels.
   */
  internal val settingsIcon: @Composable() () -> Unit = { 
    Icon(Icons.Default.Settings, contentDescription = "Settings", tint =
        MaterialTheme.colorScheme.primary.copy(alpha = 0.8f))
    
  }

  /**
   * The SliderState parameter is ignored, so the thumb looks the same at every slider value.
   * Modifier order matters: the surface circle fills the full 24dp, then 0.1dp padding on each
   * side leaves a 23.8dp primary circle on top, which shows as a hairline surface-colored ring.
   */
  internal val durationSliderThumb: @Composable() (SliderState) -> Unit = @Composable{ _: SliderState ->
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(MaterialTheme.colorScheme.surface, CircleShape)
            .padding(0.1.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape)
    )
    
  }

  /**
   * Built the same way as the duration thumb, so both sliders have matching thumbs.
   */
  internal val safetyLimitSliderThumb: @Composable() (SliderState) -> Unit = @Composable{ _: SliderState ->
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(MaterialTheme.colorScheme.surface, CircleShape)
            .padding(0.1.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape)
    )
    
  }

  internal val enableBluetoothLabel: @Composable() RowScope.() -> Unit = { 
    Text("ENABLE BLUETOOTH")
    
  }

  /**
   * LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
   */
  internal val lastUsedMonitorHeader: @Composable() LazyItemScope.() -> Unit = { 
    Text(
        text = "Last used HR Monitor",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp
    )
    
  }

  /**
   * Only 1dp of vertical padding keeps the divider close to the items above and below it.
   */
  internal val lastUsedDivider: @Composable() LazyItemScope.() -> Unit = { 
    HorizontalDivider(modifier = Modifier.padding(vertical = 1.dp))
    
  }

  /**
   * Top padding of 8dp against 4dp at the bottom sets this header a bit apart from the items above
   * and keeps it close to the list it introduces.
   */
  internal val availableMonitorsHeader: @Composable() LazyItemScope.() -> Unit = { 
    Text(
        text = "Available Monitors",
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp
    )
    
  }

  /**
   * Medium weight and the primary color make this label stand out from the plain button labels.
   */
  internal val hideOtherDevicesLabel: @Composable() RowScope.() -> Unit = { 
    Text("Hide other available devices", color =
        MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
    
  }

  /**
   * Button label for the main action; it uses the button's default content color.
   */
  internal val startNapLabel: @Composable() RowScope.() -> Unit = { 
    Text("START NAP")
    
  }

  /**
   * Arguments are positional, so their order must match HomeScreenContent's parameter list; adding
   * or reordering a parameter there means updating both sample setups. Three sample devices are
   * passed, one with a null name to show how a nameless device looks. The string argument equals
   * the first device's address, empty lambdas are callbacks that do nothing, and the four-argument
   * lambda ignores all of its parameters.
   */
  internal val devicesPreview: @Composable() () -> Unit = { 
    HomeScreenContent(listOf(BleDevice("Polar H10", "00:11:22:33:44:55"),
        BleDevice("H7 Heart Rate", "AA:BB:CC:DD:EE:FF"), BleDevice(null, "11:22:33:AA:BB:CC")),
    true,
    true,
    true,
    true,
    true,
    true,
    false,
    false,
    false,
    false,
    {  },
    {  },
    {  },
    {  },
    {  },
    {  },
    {  },
    {  },
    "00:11:22:33:44:55",
    {  },
    { _, _, _, _ ->  },
    {  },
    10,
    {  },
    null,
    {  },
    true,
    {  },
    false,
    {  },
    false
    )
    
  }

  /**
   * An empty device list, null in the string slot where the other setup passes a device address,
   * and 20 in place of 10 show the list with nothing in it. The first three flags are false and
   * the later ones true, the reverse of much of the other setup.
   */
  internal val noDevicesPreview: @Composable() () -> Unit = { 
    HomeScreenContent(emptyList(),
        false,
        false,
        false,
        true,
        true,
        true,
        true,
        true,
        true,
        true,
        {  },
        {  },
        {  },
        {  },
        {  },
        {  },
        {  },
        {  },
        null,
        {  },
        { _, _, _, _ ->  },
        {  },
        20,
        {  },
        null,
        {  },
        true,
        {  },
        false,
        {  },
        false
        )
    
  }
}
