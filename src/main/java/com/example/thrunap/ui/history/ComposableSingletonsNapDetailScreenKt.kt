/*
 * Holds fixed Compose content for the nap detail screen as lambda values in one shared object, so
 * every caller gets the same instance instead of building a new lambda. Most entries draw a single
 * Text or Icon, with colours from the MaterialTheme colour scheme. These feed dialog buttons,
 * confirmation text and feedback answers. The larger entries build sample content.
 * napDetailPreviewLayout makes a NapLog with fixed samples and stacks a header row and five
 * DetailCard sections in a scrolling column. It reuses headerShareIcon, headerDeleteIcon,
 * sleepTimesFooter, sampleHrvTrendGraph and sampleFeedbackRows as slot content.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.thrunap.data.local.NapLog

public object ComposableSingletonsNapDetailScreenKt {
  /**
   * Typed with a RowScope receiver, so it fits content slots that run inside a Row, such as button
   * content. Its text takes the theme error colour, while cancelLabel keeps the default text
   * colour.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("DELETE", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("CANCEL")
  }

  internal val deleteEntryTitle: @Composable () -> Unit = {
    Text("Delete Entry")
  }

  internal val deleteEntryText: @Composable () -> Unit = {
    Text("Are you sure you want to delete this nap log? This action cannot be undone.")
  }

  /**
   * RowScope labels like the delete pair. skipLabel is drawn in fixed Color.Gray rather than a
   * theme colour, so it does not change with the colour scheme.
   */
  internal val saveAndFinishLabel: @Composable RowScope.() -> Unit = {
    Text("SAVE & FINISH")
  }

  internal val skipLabel: @Composable RowScope.() -> Unit = {
    Text("SKIP", color = Color.Gray)
  }

  /**
   * Four identical YES/NO pairs follow. Each val is a separate lambda instance, so each prompt can
   * hold its own pair.
   */
  internal val yesLabel1: @Composable () -> Unit = {
    Text("YES")
  }

  internal val noLabel1: @Composable () -> Unit = {
    Text("NO")
  }

  internal val yesLabel2: @Composable () -> Unit = {
    Text("YES")
  }

  internal val noLabel2: @Composable () -> Unit = {
    Text("NO")
  }

  internal val yesLabel3: @Composable () -> Unit = {
    Text("YES")
  }

  internal val noLabel3: @Composable () -> Unit = {
    Text("NO")
  }

  internal val yesLabel4: @Composable () -> Unit = {
    Text("YES")
  }

  internal val noLabel4: @Composable () -> Unit = {
    Text("NO")
  }

  /**
   * The delete tint is onSurfaceVariant at 60% alpha, so it draws dimmer than the primary-tinted
   * share icon.
   */
  internal val shareRawDataIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Share, contentDescription = "Share raw data", tint =
      MaterialTheme.colorScheme.primary)
  }

  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Delete, contentDescription = "Delete", tint =
      MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
  }

  /**
   * The only icon here with an explicit size, 18.dp; the others take Icon's default size.
   */
  internal val editFeedbackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Edit, contentDescription = "Edit Feedback", modifier =
      Modifier.size(18.dp), tint =
      MaterialTheme.colorScheme.primary.copy(alpha = 0.7f))
  }

  /**
   * Same images and tints as shareRawDataIcon and deleteIcon, but with a shorter share
   * description. napDetailPreviewLayout uses both as the content of its header IconButtons.
   */
  internal val headerShareIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Share, contentDescription = "Share", tint =
      MaterialTheme.colorScheme.primary)
  }

  internal val headerDeleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Delete, contentDescription = "Delete", tint =
      MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
  }

  /**
   * Footer for the Sleep card. SpaceBetween pushes the first text to the left edge of the
   * full-width row and the second to the right edge.
   */
  internal val sleepTimesFooter: @Composable () -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween) {
      // Both times are literal strings, not read from a NapLog, so they stay the same whatever the
      // card above shows.
      Text("12:59 Sleep detected", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
      Text("13:19 Wake up", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
  }

  /**
   * Builds 40 samples and passes them to HrvTrendGraph. Math.random() runs each time this lambda
   * runs, so a recomposition draws a fresh set. For example, a draw of 0.5 gives 100 + 800 = 900.
   */
  internal val sampleHrvTrendGraph: @Composable () -> Unit = {
    // Random sample values in the 800..999 range
    val samples: List<Int> = List(40) { (Math.random() * 200.0).toInt() + 800 }
    HrvTrendGraph(samples)
  }

  /**
   * The answer colour is read once from the theme and shared by all five rows. Dividers sit only
   * between rows, four for five rows, so none follows the last row.
   */
  internal val sampleFeedbackRows: @Composable () -> Unit = {
    val previewAnswerColor: Color = MaterialTheme.colorScheme.primary
    Column(modifier = Modifier.fillMaxWidth()) {
      FeedbackRow("Sleep environment peaceful?", "YES" to previewAnswerColor)
      HorizontalDivider(
        modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
      FeedbackRow("Accurate sleep detection?", "YES" to previewAnswerColor)
      HorizontalDivider(
        modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
      FeedbackRow("Did you wake up easily?", "YES" to previewAnswerColor)
      HorizontalDivider(
        modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
      FeedbackRow("Intense activity (4h)?", "NO" to previewAnswerColor)
      HorizontalDivider(
        modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
      // The last row carries a duration string instead of YES or NO, in the same Pair form.
      FeedbackRow("Wake up duration", "00:12" to previewAnswerColor)
    }
  }

  /**
   * The NapLog is built on every run of this lambda, with no remember. System.currentTimeMillis()
   * is called separately for each timestamp, so the values come from slightly different instants.
   * The offsets 1800000 ms and 1200000 ms are 30 and 20 minutes.
   */
  internal val napDetailPreviewLayout: @Composable () -> Unit = {
    // Sample nap shown in the preview layout
    val hrSamples: List<Int> = listOf(75, 72, 70, 68, 65, 64, 63, 62, 64, 66,
        68, 70)
    val rrSamples: List<Int> = listOf(850, 880, 920, 950, 900, 870, 840, 820,
        850, 890, 930, 960)
    val mockLog: NapLog = NapLog(1L, System.currentTimeMillis() - 1800000L, System.currentTimeMillis(),
        1800000L, System.currentTimeMillis() - 1200000L, 68.0, 45.0, 5.4, hrSamples, rrSamples, "", 75.0,
        null, "", "", "", "", "", true, false, true, true, 4, 12000L, "Smart Wakeup", true, 12,
        40.0, "Natural HR Rise")
    val scrollState = rememberScrollState()
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 16.dp)
        .verticalScroll(scrollState)) {
      // SpaceBetween keeps the date-and-rating group at the left and the action buttons at the
      // right, both centred vertically.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(
            imageVector = Icons.Filled.DateRange, contentDescription = null, modifier =
            Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
          Spacer(modifier = Modifier.width(12.dp))
          Text(
            "Today, 13:19", color = MaterialTheme.colorScheme.onSurface, fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp)
          Spacer(modifier = Modifier.width(16.dp))
          // The rating is the literal 4.5f, not a value taken from mockLog.
          RatingStars(4.5f)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Both click handlers are empty lambdas, so these buttons only show the reused header
          // icons.
          IconButton(onClick = {}, content = headerShareIcon)
          IconButton(onClick = {}, content = headerDeleteIcon)
        }
      }
      Spacer(modifier = Modifier.height(4.dp))
      // This main value is the only one computed in all five cards, from mockLog.durationMillis
      // through formatDuration. Every other card text is a literal string. The trailing lambda is
      // the card's graph content.
      DetailCard(
        title = "Sleep",
        icon = Icons.Filled.Notifications,
        iconColor = MaterialTheme.colorScheme.primary,
        mainValue = formatDuration(mockLog.durationMillis),
        mainLabel = "Total Duration",
        secondaryValue = "12s",
        secondaryLabel = "Alarm duration",
        secondaryColor = Color(0xFFE91E63),
        detailLabel = "Woken by: ",
        detailValue = "Smart Wakeup (Natural HR Rise)",
        detailColor = MaterialTheme.colorScheme.primary,
        topSpacing = 12.dp,
        footer = sleepTimesFooter) {
        SleepStagesGraph(mockLog.startTime, mockLog.endTime, mockLog.detectedSleepTime)
      }
      Spacer(modifier = Modifier.height(8.dp))
      // This card leaves the secondary value unset. It shows its split as plain text in
      // extraLabel.
      DetailCard(
        title = "Nap Phases",
        icon = Icons.Filled.Timeline,
        iconColor = Color(0xFFBB86FC),
        mainValue = "42%",
        mainLabel = "Deep Sleep",
        detailLabel = "Deep Sleep: ",
        detailValue = "12 min",
        detailColor = Color(0xFFBB86FC),
        extraLabel = "REM: 18% | Light: 40%",
        topSpacing = 12.dp) {
        SleepPhasesDetailedGraph(
          mockLog.heartRateSamples, mockLog.rrIntervalSamples, 75.0, mockLog.startTime,
          mockLog.detectedSleepTime, mockLog.endTime)
      }
      Spacer(modifier = Modifier.height(8.dp))
      // topSpacing is not passed, so this card uses DetailCard's default. detailLabelColor repeats
      // iconColor and extraLabelColor repeats secondaryColor, so the HR and RR min/max lines match
      // their accents. The graph gets the same two sample lists as the phases card.
      DetailCard(
        title = "HR|RR",
        icon = Icons.Filled.Favorite,
        iconColor = Color(0xFFCF6679),
        mainValue = "68 BPM",
        mainLabel = "Avg HR",
        secondaryValue = "882 ms",
        secondaryLabel = "Avg RR",
        secondaryColor = Color(0xFF03DAC6),
        detailLabel = "HR Min: 62 | Max: 75",
        extraLabel = "RR Min: 820 | Max: 980",
        detailLabelColor = Color(0xFFCF6679),
        extraLabelColor = Color(0xFF03DAC6)) {
        HeartRateAndRrGraph(mockLog.heartRateSamples, mockLog.rrIntervalSamples)
      }
      Spacer(modifier = Modifier.height(8.dp))
      // Content is the stored sampleHrvTrendGraph, so this card shows the random samples rather
      // than mockLog data. The gain text agrees with the two shown values, (45.0 - 40.0) / 40.0 =
      // 12.5%, but it is typed in, not computed.
      DetailCard(
        title = "HRV",
        icon = Icons.Filled.Info,
        iconColor = Color(0xFF64B5F6),
        mainValue = "45.0 ms",
        mainLabel = "AVG variability",
        detailLabel = "Baseline: ",
        detailValue = "40.0 ms",
        detailColor = Color.Gray,
        extraLabel = "Gain: ",
        extraValue = "+12.5%",
        extraColor = Color(0xFF4CAF50),
        detailLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        content = sampleHrvTrendGraph)
      Spacer(modifier = Modifier.height(8.dp))
      // Sets both topSpacing and bottomSpacing explicitly, and fills the content slot with the
      // five sample feedback rows.
      DetailCard(
        title = "Feedback",
        icon = Icons.Filled.Star,
        iconColor = Color(0xFFFFB300),
        mainValue = "4/5",
        mainLabel = "Feeling",
        topSpacing = 8.dp,
        bottomSpacing = 4.dp,
        content = sampleFeedbackRows)
    }
  }
}
