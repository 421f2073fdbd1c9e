/*
 * Shows the recorded naps as cards with per-nap stats and a star rating, and supports single
 * delete, bulk delete and a collapsed five-item view. HistoryScreen collects logs from
 * HistoryViewModel and wraps its delete calls in remembered lambdas. It passes these, with the
 * scroll position and show-all flag stored in MainViewModel, to HistoryScreenContent, which keeps
 * selection state and renders a NapLogCard per log. Each card formats its log with formatDate,
 * StatItem and RatingStars, whose stars come from the 0 to 5 score of calculateNapRating. Scroll
 * changes and show-all toggles travel back up through callbacks into MainViewModel, so a newly
 * created screen starts from the stored values.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.ui.main.MainViewModel
import com.example.thrunap.ui.theme.ThruNapTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel,
    mainViewModel: MainViewModel,
    onLogSelected: (Long) -> Unit
) {
    // Recomposes each time the view model's log flow emits; collectAsState uses the flow's current
    // value as the first list.
    val logs by viewModel.allNapLogs.collectAsState()
    // Keyed on viewModel, so the same lambda instance survives recompositions and is rebuilt only
    // if a different view model is passed in.
    val onDeleteLog = remember(viewModel) { { id: Long -> viewModel.deleteLog(id) } }
    val onDeleteLogs = remember(viewModel) { { ids: List<Long> -> viewModel.deleteLogs(ids) } }
    
    // Read from MainViewModel on every composition, but HistoryScreenContent uses index and offset
    // only when its list state is first created.
    val initialIndex = mainViewModel.historyListIndex
    val initialOffset = mainViewModel.historyListOffset
    val showAll = mainViewModel.showAllHistoryLogs

    // Writes every reported position back, so the stored pair always matches the last position the
    // list reported.
    val onScrollPositionChanged = remember(mainViewModel) {
        { index: Int, offset: Int ->
            mainViewModel.historyListIndex = index
            mainViewModel.historyListOffset = offset
        }
    }

    // Only stores the flag; HistoryScreen reads it back as showAllHistoryLogs on the next
    // recomposition, which expands or collapses the list.
    val onToggleShowAll = remember(mainViewModel) {
        { newValue: Boolean ->
            mainViewModel.showAllHistoryLogs = newValue
        }
    }

    // The content composable is stateless about data and receives everything through parameters,
    // which lets the preview drive it with mock logs and no-op callbacks.
    HistoryScreenContent(
        logs = logs,
        onLogSelected = onLogSelected,
        onDeleteLog = onDeleteLog,
        onDeleteMultiple = onDeleteLogs,
        historyListIndex = initialIndex,
        historyListOffset = initialOffset,
        showAllHistoryLogs = showAll,
        onScrollPositionChanged = onScrollPositionChanged,
        onToggleShowAllLogs = onToggleShowAll
    )
}

/**
 * Keeps selection mode, selected ids and the bulk dialog flag locally; the logs, scroll position
 * and show-all flag come from the caller and change only through the callbacks.
 */
@Composable
fun HistoryScreenContent(
    logs: List<NapLog>,
    onLogSelected: (Long) -> Unit,
    onDeleteLog: (Long) -> Unit,
    onDeleteMultiple: (List<Long>) -> Unit,
    historyListIndex: Int = 0,
    historyListOffset: Int = 0,
    showAllHistoryLogs: Boolean = false,
    onScrollPositionChanged: (Int, Int) -> Unit = { _, _ -> },
    onToggleShowAllLogs: (Boolean) -> Unit = {}
) {
    var isSelectionMode by remember { mutableStateOf(false) }
    // A snapshot state list, so adding or removing an id recomposes the header count and each
    // card's checkbox.
    val selectedIds = remember { mutableStateListOf<Long>() }
    var showBulkDeleteDialog by remember { mutableStateOf(false) }
    
    // The initial values apply only when the state is first created; later changes to
    // historyListIndex or historyListOffset do not move the list.
    val listState = rememberLazyListState(historyListIndex, historyListOffset)

    // Keyed on both values, so the effect restarts and reports after every change of the first
    // visible item or its pixel offset, for example (3, 40) followed by (3, 52).
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        onScrollPositionChanged(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    }

    // The collapsed view shows the first five entries in list order; with five or fewer logs take
    // returns them all.
    val displayedLogs = if (showAllHistoryLogs) logs else logs.take(5)

    if (showBulkDeleteDialog) {
        // Confirm copies the ids with toList before clearing them, so the callback gets the
        // selected ids rather than the emptied live list; it then leaves selection mode and closes
        // the dialog. The text reads selectedIds.size live, so its count matches the header
        // button.
        AlertDialog(
            onDismissRequest = { showBulkDeleteDialog = false },
            title = { Text("Delete Naps") },
            text = { Text("Are you sure you want to delete the ${selectedIds.size} selected naps? This action cannot be undone.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteMultiple(selectedIds.toList())
                        selectedIds.clear()
                        isSelectionMode = false
                        showBulkDeleteDialog = false
                    }
                ) {
                    Text("DELETE", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showBulkDeleteDialog = false }) {
                    Text("CANCEL")
                }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Custom Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.List,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(28.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = "History",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    letterSpacing = (-0.5).sp
                )
            }

            // The action slot appears only when there are logs; otherwise a 32 dp spacer keeps the
            // header the same height as with the buttons.
            if (logs.isNotEmpty()) {
                if (!isSelectionMode) {
                    // Entering selection mode also asks the caller to show all logs, so every log
                    // can get a checkbox; the show-all footer is hidden while selecting.
                    IconButton(
                        onClick = { 
                            isSelectionMode = true 
                            onToggleShowAllLogs(true)
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = "Edit logs",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                } else {
                    // DONE appears only when nothing is selected, so leaving selection mode this
                    // way never leaves stale ids behind; once any id is chosen the slot becomes
                    // the bulk delete button that opens the confirmation dialog.
                    if (selectedIds.isEmpty()) {
                        TextButton(
                            onClick = { isSelectionMode = false },
                            modifier = Modifier.height(32.dp),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(
                                text = "DONE",
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                        }
                    } else {
                        TextButton(
                            onClick = { showBulkDeleteDialog = true },
                            modifier = Modifier.height(32.dp),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(
                                text = "DELETE SELECTION (${selectedIds.size})",
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            } else {
                Spacer(modifier = Modifier.size(32.dp))
            }
        }

        // The empty state replaces the list entirely, so listState is attached to a LazyColumn
        // only when there are logs.
        if (logs.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "No nap logs found",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Start your first nap now!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        fontSize = 14.sp
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keyed by log id, so each card's own remembered state, such as its delete dialog
                // flag, stays with its log when entries are removed or reordered.
                items(displayedLogs, key = { it.id }) { log ->
                    NapLogCard(
                        log = log,
                        isSelectionMode = isSelectionMode,
                        isSelected = selectedIds.contains(log.id),
                        onToggleSelection = {
                            if (selectedIds.contains(log.id)) selectedIds.remove(log.id)
                            else selectedIds.add(log.id)
                        },
                        onDelete = { onDeleteLog(log.id) },
                        onClick = { onLogSelected(log.id) }
                    )
                }

                // The footer appears only when the list is collapsed, more than five logs exist
                // and no selection is in progress. For example, eight collapsed logs show five
                // cards plus this button, which asks the caller to expand the list.
                if (!showAllHistoryLogs && logs.size > 5 && !isSelectionMode) {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            TextButton(onClick = { onToggleShowAllLogs(true) }) {
                                Text(
                                    text = "SHOW ALL LOGS",
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one log. The delete dialog flag belongs to the card, while selection is owned by the
 * caller and arrives as isSelected together with a toggle callback.
 */
@Composable
fun NapLogCard(
    log: NapLog,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelection: () -> Unit,
    onDelete: () -> Unit,
    onClick: () -> Unit
) {
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Confirm resets the dialog flag before onDelete runs, so the dialog closes whatever the
    // caller then does with the log.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Delete Nap Log") },
            text = { Text("Are you sure you want to delete this nap log? This action cannot be undone.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDelete()
                    }
                ) {
                    Text("DELETE", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("CANCEL")
                }
            }
        )
    }

    // The whole card stays clickable in selection mode as well; only the checkbox toggles
    // selection.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = formatDate(log.startTime),
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // The rating is recomputed from the log on each recomposition of the card.
                    RatingStars(rating = calculateNapRating(log))
                }
                Text(
                    text = formatDuration(log.durationMillis),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 16.sp
                )
            }
            
            Spacer(modifier = Modifier.height(12.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // Each stat is shown only when its field is non-null. The spacers after onset and
                // heart rate are drawn only together with their items, and HRV has no spacer
                // because it comes last. HRV is formatted in the default locale, so 45.0 may print
                // as "45,0 ms".
                Row {
                    // Sleep Onset (if detected)
                    log.detectedSleepTime?.let { 
                        // Minutes from start to detected sleep, floored by integer division:
                        // 450000 ms gives "7m".
                        val sol = (it - log.startTime) / 60000L
                        StatItem(Icons.Filled.Notifications, "Onset", "${sol}m", Color(0xFFBB86FC))
                        Spacer(modifier = Modifier.width(16.dp))
                    }

                    // Avg Heart Rate
                    log.averageHeartRate?.let { avg ->
                        StatItem(Icons.Filled.Favorite, "Avg HR", "${avg.toInt()} BPM", Color(0xFFCF6679))
                        Spacer(modifier = Modifier.width(16.dp))
                    }

                    // HRV
                    log.hrvScore?.let { score ->
                        StatItem(Icons.Filled.Info, "HRV", String.format(Locale.getDefault(), "%.1f ms", score), Color(0xFF64B5F6))
                    }
                }

                // The delete icon and the checkbox share the same 24 dp slot, so switching modes
                // does not change the row layout.
                if (!isSelectionMode) {
                    IconButton(
                        onClick = { showDeleteDialog = true },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = "Delete",
                            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
                            modifier = Modifier.size(16.dp)
                        )
                    }
                } else {
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = { onToggleSelection() },
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws a small icon in the caller's tint beside a two-line column, with the label above the
 * value.
 */
@Composable
fun StatItem(icon: ImageVector, label: String, value: String, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        Spacer(modifier = Modifier.width(4.dp))
        Column {
            Text(label, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }
}

/**
 * Builds a new formatter on each call using the device locale and default time zone; 14:30 on the
 * 5th of March becomes "05 Mar, 14:30" in an English locale.
 */
private fun formatDate(timestamp: Long): String {
    val sdf = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())
    return sdf.format(Date(timestamp))
}

/**
 * Whole minutes by integer division: 125000 ms gives "2 min".
 */
private fun formatDurationMinutes(millis: Long): String {
    val min = millis / 60000
    return "$min min"
}

/**
 * Draws five icons: full stars for the integer part, a half star at the next position when the
 * fraction is at least 0.5, and empty stars after that. For example, 3.7 gives three full, one
 * half and one empty; 5.0 gives five full, because position 5 is never reached.
 */
@Composable
fun RatingStars(rating: Float) {
    Row {
        val starCount = 5
        val ratingInt = rating.toInt()
        val hasHalfStar = (rating - ratingInt) >= 0.5f
        
        for (i in 0 until starCount) {
            val icon = when {
                i < ratingInt -> Icons.Filled.Star
                i == ratingInt && hasHalfStar -> Icons.AutoMirrored.Filled.StarHalf
                else -> Icons.Filled.StarBorder
            }
            // The tint compares against the raw float, so a position with any fraction is tinted
            // even if its icon is an outline. For 2.3, position 2 satisfies 2 < 2.3 and gets the
            // primary colour with a StarBorder icon.
            val tint = if (i < rating) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
            }
            
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint
            )
        }
    }
}

/**
 * Adds up to 1.0 each for end time, sleep after onset, onset latency, HRV change and heart rate
 * drop, then applies small bonuses or penalties from user feedback and alarm length, and clamps
 * the result to 0..5. For example, a nap ending at 14:30 with onset after 10 minutes and 15
 * minutes of sleep after that scores 3.0 from the first three parts alone.
 */
fun calculateNapRating(log: NapLog): Float {
    var score = 0f // Start from 0 and add points for desired traits
    // Calendar.getInstance uses the default time zone, so the hour is the local wall-clock hour of
    // endTime.
    val calendar = java.util.Calendar.getInstance()
    calendar.timeInMillis = log.endTime
    val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
    val minute = calendar.get(java.util.Calendar.MINUTE)
    // Fractional hours: 16:30 gives 16.5, the last value that still earns the half point.
    val timeVal = hour + minute / 60f

    // 1. Time of Day (max 1.0)
    score += when {
        timeVal <= 15.0f -> 1.0f
        timeVal <= 16.5f -> 0.5f
        else -> 0.0f
    }

    // 2. Sleep Duration after onset (max 1.0)
    if (log.detectedSleepTime != null) {
        // Minutes from detected sleep to end. The ranges are closed and checked in order, so
        // exactly 10 or 20 minutes gets 1.0, 25 gets 0.5, and 30.5 gets nothing.
        val durationMin = (log.endTime - log.detectedSleepTime!!) / 60000f
        score += when {
            durationMin in 10f..20f -> 1.0f
            durationMin in 5f..10f || durationMin in 20f..30f -> 0.5f
            else -> 0.0f
        }
    }

    // 3. Sleep Onset / SOL (max 1.0)
    if (log.detectedSleepTime != null) {
        // Onset latency in minutes. Exactly 8 or 15 lands in the 1.0 branch because it is checked
        // first, and a negative value, from onset before start, scores 0.
        val solMin = (log.detectedSleepTime!! - log.startTime) / 60000f
        score += when {
            solMin in 8f..15f -> 1.0f
            solMin in 3f..8f || solMin in 15f..25f -> 0.5f
            else -> 0.0f
        }
    }

    // 4. HRV (max 1.0)
    val hrvChange = log.hrvChange ?: 0.0
    // A missing hrvChange counts as 0.0 and scores nothing; for example, 5.4 gets 0.5 and 10.0
    // gets 1.0.
    score += when {
        hrvChange >= 10.0 -> 1.0f
        hrvChange > 0.0 -> 0.5f
        else -> 0.0f
    }

    // 5. Heart Rate Depression (max 1.0)
    if (log.heartRateSamples.isNotEmpty() && log.detectedSleepTime != null) {
        // The wake baseline is the mean of the first 90 samples, or of all samples if there are
        // fewer.
        val wakeBaseline = log.heartRateSamples.take(90).average()
        // Uses elapsed seconds as the sample index: onset 600 s after start skips the first 600
        // samples. A list of 60 samples, as in the preview, therefore leaves none, and this part
        // adds nothing.
        val sleepStartIdx = ((log.detectedSleepTime!! - log.startTime) / 1000L).toInt()
        val sleepSamples = log.heartRateSamples.drop(sleepStartIdx)
        // Requiring a positive baseline keeps the ratio from dividing by zero.
        if (sleepSamples.isNotEmpty() && wakeBaseline > 0) {
            val sleepAvg = sleepSamples.average()
            // The ratio of the sleep average to the wake average: 63 over 70 is 0.90 and earns the
            // full point, while anything above 0.95 earns none.
            val dropRatio = sleepAvg / wakeBaseline
            score += when {
                dropRatio <= 0.90 -> 1.0f
                dropRatio <= 0.95 -> 0.5f
                else -> 0.0f
            }
        }
    }

    // 6. User Feeling (Bonus/Penalty)
    log.userFeeling?.let { feeling ->
        score += (feeling - 3) * 0.25f
    }

    // 7. Easy Wake Up (Bonus/Penalty)
    log.easyWakeUp?.let { easy ->
        score += if (easy) 0.25f else -0.25f
    }

    // 8. Alarm Duration (Bonus/Penalty)
    log.alarmDurationMillis?.let { duration ->
        when {
            // Alarms over a minute cost 0.5 and those under 15 seconds add 0.25; lengths from 15
            // to 60 seconds inclusive leave the score unchanged.
            duration > 60000L -> score -= 0.5f
            duration < 15000L -> score += 0.25f
        }
    }

    // The raw score can reach 6.0 (five full parts, a feeling of 5 adding 0.5, and easy wake and
    // short alarm adding 0.25 each) or drop below zero through penalties, so it is clamped. For
    // example, a feeling of 1 subtracts 0.5.
    return score.coerceIn(0f, 5f)
}

/**
 * Three mock logs with timestamps relative to now, shown expanded with no-op callbacks. The third
 * has no detected sleep, so its onset stat and every sleep-based rating part are absent.
 */
@Preview(showBackground = true)
@Composable
fun HistoryScreenPreview() {
    val mockLogs = listOf(
        NapLog(
            id = 1,
            startTime = System.currentTimeMillis() - 1800000,
            endTime = System.currentTimeMillis(),
            durationMillis = 1800000,
            detectedSleepTime = System.currentTimeMillis() - 1200000,
            averageHeartRate = 68.0,
            hrvScore = 45.0,
            hrvChange = 5.4,
            heartRateSamples = List(60) { 70 + (it % 5) },
        ),
        NapLog(
            id = 2,
            startTime = System.currentTimeMillis() - 86400000 - 3600000,
            endTime = System.currentTimeMillis() - 86400000,
            durationMillis = 3600000,
            detectedSleepTime = System.currentTimeMillis() - 86400000 - 3000000,
            averageHeartRate = 62.0,
            hrvScore = 52.0,
            hrvChange = 8.1,
            heartRateSamples = List(60) { 65 + (it % 5) },
        ),
        NapLog(
            id = 3,
            startTime = System.currentTimeMillis() - 172800000 - 1800000,
            endTime = System.currentTimeMillis() - 172800000,
            durationMillis = 1800000,
            detectedSleepTime = null,
            averageHeartRate = 75.0,
            hrvScore = 38.0,
            hrvChange = -2.1,
        )
    )

    ThruNapTheme {
        Surface(color = MaterialTheme.colorScheme.background) {
            HistoryScreenContent(
                logs = mockLogs,
                onLogSelected = {},
                onDeleteLog = {},
                onDeleteMultiple = {},
                showAllHistoryLogs = true
            )
        }
    }
}
