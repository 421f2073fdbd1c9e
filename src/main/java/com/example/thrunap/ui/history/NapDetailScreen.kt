/*
 * Shows the detail page for one stored nap record and lets the user delete it or edit its feedback
 * answers through a hidden dialog. NapDetailScreen loads the record by id through the view model
 * into local state and shows a spinner until it arrives. It then renders a scrollable column of
 * cards for sleep timing, estimated sleep phases, heart rate and RR intervals, HRV and feedback,
 * and plays a one-time scripted scroll. Two dialogs hang off boolean state: a delete confirmation
 * that calls the view model and then leaves through onBack, and a debug feedback dialog that
 * copies the record's answers into editable state when it opens and writes them back through
 * updateLog on save. All state lives in remember, so it lasts across recompositions but is
 * lost once this composable leaves the composition.
 */
package com.example.thrunap.ui.history

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.data.local.NapLog
import kotlinx.coroutines.delay
import java.util.Calendar
import java.util.Locale

/**
 * viewModel must supply getLogById, deleteLog and updateLog. onBack is called only after a
 * confirmed delete; any other way back is left to the caller.
 */
@Composable
fun NapDetailScreen(
    logId: Long,
    viewModel: HistoryViewModel,
    onBack: () -> Unit
) {
    // Holds the loaded record, and null means it is still loading. The scroll effect, the dialogs
    // and the main layout all key off this value, so assigning a new record restarts the scripted
    // scroll.
    val logState = remember { mutableStateOf<NapLog?>(null) }
    var log by logState
    // Set true by the header delete button and false by either dialog button or by dismissal. The
    // dialog also needs log to be non-null before it appears.
    var showDeleteDialog = remember { mutableStateOf(false) }
    // Set true by the edit icon or by five quick taps on the feedback card. Each change to true
    // triggers the effect that copies the record's answers into the edit states.
    var showDebugFeedback = remember { mutableStateOf(false) }
    // Counts consecutive taps on the feedback card where each tap lands within one second of the
    // one before. It is reset to zero once the dialog opens.
    var debugTapCount = remember { mutableStateOf(0) }
    // Wall-clock time of the previous tap in milliseconds. Because it starts at 0, the first tap
    // is always far enough from it to count as 1.
    var lastTapTime = remember { mutableStateOf(0L) }

    // Edit states for debug dialog
    var debugAccuracy = remember { mutableStateOf<Boolean?>(null) }
    var debugIntense = remember { mutableStateOf<Boolean?>(null) }
    var debugEasyWakeup = remember { mutableStateOf<Boolean?>(null) }
    var debugEnvironment = remember { mutableStateOf<Boolean?>(null) }
    // These four nullable flags and the feeling value are the dialog's working copy, and null
    // means unanswered. The Save button stays disabled until all four flags are non-null. The
    // feeling starts at 3 and falls back to 3 whenever the record has no userFeeling.
    var debugFeeling = remember { mutableIntStateOf(3) }
    // Read here because LocalContext can only be read during composition, not inside the share
    // click lambda that passes it on.
    val context = LocalContext.current
    // The scripted scroll effect and the verticalScroll modifier on the main column share this
    // state, so the effect moves the same content the user sees.
    val scrollState = rememberScrollState()

    // The first launch happens while log is still null and does nothing. Because log is the key,
    // the effect is cancelled and relaunched when the record arrives.
    LaunchedEffect(log) {
        // Each animateScrollTo suspends until its animation ends, so the steps play strictly in
        // order. It waits 600 ms, scrolls down to 150 px over 700 ms, back to 0 over 600 ms,
        // pauses 100 ms, then does a smaller 50 px dip and return. The whole sequence takes about
        // 2.9 s.
        if (log != null) {
            // Small pause at the beginning
            delay(600)
            // Scroll down
            scrollState.animateScrollTo(
                value = 150,
                animationSpec = tween(durationMillis = 700, easing = FastOutSlowInEasing)
            )
            // Back up
            scrollState.animateScrollTo(
                value = 0,
                animationSpec = tween(durationMillis = 600, easing = FastOutSlowInEasing)
            )
            delay(100)
            // The second dip covers a third of the first distance, with a shorter tween each way.
            scrollState.animateScrollTo(
                value = 50,
                animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing)
            )
            // The sequence ends at offset 0, so the header is in view when the motion stops.
            scrollState.animateScrollTo(
                value = 0,
                animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing)
            )
        }
    }

    // Function to reset edit states to current values
    fun resetDebugStates() {
        // Copies each answer from the current record and keeps null for questions never answered.
        // If there is no record, all four flags become null. It is called only from the
        // dialog-open effect, which already checks that log is non-null.
        debugAccuracy.value = log?.userAccuracy
        debugIntense.value = log?.intenseActivity
        debugEasyWakeup.value = log?.easyWakeUp
        debugEnvironment.value = log?.isEnvironmentPeaceful
        // A missing userFeeling falls back to 3, the same value the state was created with.
        debugFeeling.intValue = log?.userFeeling ?: 3
    }

    // Function to save all debug changes
    fun saveDebugChanges() {
        // Does nothing when no record is loaded. All five values are copied onto the record in
        // one updateLog call, so unanswered questions are stored as null, and the copy replaces
        // log so the cards show the new answers.
        saveDebugLog(logState, viewModel, debugAccuracy, debugIntense, debugEasyWakeup, debugEnvironment, debugFeeling, showDebugFeedback)
    }

    // Loads the record in a coroutine tied to logId. A different id cancels any pending load and
    // fetches again, while recomposition with the same id does not reload.
    LaunchedEffect(logId) {
        // Assigning log recomposes the screen, which swaps the spinner for the content and
        // relaunches the scroll effect.
        log = viewModel.getLogById(logId)
    }

    // Reset edit states when debug dialog is opened
    LaunchedEffect(showDebugFeedback.value) {
        // Keyed on the flag's value, so it fires on every open and every close. The check limits
        // the copy to opens while a record is present. Edits left over from a cancelled session
        // are therefore overwritten the next time the dialog opens.
        if (showDebugFeedback.value && log != null) {
            resetDebugStates()
        }
    }

    // Delete Confirmation Dialog
    if (showDeleteDialog.value && log != null) {
        // Deletes by logId, the same id the shown record was loaded from.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                ) {
                    // Stacks the title as two centered lines: the first in the theme's error
                    // color, the second in the default title color.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Turning off font padding and setting lineHeight equal to the font size
                        // keeps the two title lines tight against each other.
                        Text(
                            text = "Delete",
                            style = TextStyle(
                                platformStyle = PlatformTextStyle(
                                    includeFontPadding = false
                                ),
                                lineHeight = 20.sp
                            ),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.5).sp
                        )
                        Text(
                            text = "Nap",
                            style = TextStyle(
                                platformStyle = PlatformTextStyle(
                                    includeFontPadding = false
                                ),
                                lineHeight = 20.sp
                            ),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.5).sp
                        )
                        // This spacer sits inside the title slot and separates the title from the
                        // question text.
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            },
            text = {
                Text(text = "Are you sure you want to delete this nap?")
            },
            confirmButton = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(24.dp))
                    // Requests the delete, clears the dialog flag, then calls onBack. The user
                    // leaves the screen as soon as the delete is confirmed.
                    Button(
                        onClick =  {
                            viewModel.deleteLog(logId)
                            showDeleteDialog.value = false
                            onBack()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) {
                        // The label uses onPrimary on the error-colored container, matching the
                        // red title above.
                        Text(
                            text = "DELETE",
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                } },
            dismissButton = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Cancel only clears the flag, so the record stays loaded and shown.
                    Button(
                        onClick =  {
                            showDeleteDialog.value = false
                        },
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    ) {
                        Text(
                            text = "CANCEL",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))

                } },
        )
    }

    // Debug Feedback Dialog
    if (showDebugFeedback.value) {
        // Both states are remembered inside this if block, so they are dropped when the dialog
        // closes. Each opening fits the title again, starting from 18 sp.
        val fontSize = remember { mutableStateOf(18.sp) }
        // Becomes true the first time the title lays out without overflowing, which stops any
        // further shrinking on later layouts.
        val maxFontSizeFound = remember { mutableStateOf(false) }

        // This dialog sets its own container, title and text colors in its last arguments instead
        // of taking them from the theme.
        AlertDialog(
            onDismissRequest = { showDebugFeedback.value = false },
            title = {
                Text(
                    text = "DEBUG",
                    fontSize = fontSize.value,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    softWrap = false,
                    onTextLayout = { result ->
                        // Shrink the title until it fits on one line
                        if (!maxFontSizeFound.value && result.didOverflowWidth) {
                            // Each overflowing layout multiplies the size by 0.9, which triggers
                            // another layout: 18 sp, then 16.2, then about 14.6, and so on until
                            // the single line fits.
                            fontSize.value = fontSize.value * 0.9f
                        } else {
                            // Once this flag is set, this branch runs on every later layout. The
                            // size stays fixed for as long as the dialog is open.
                            maxFontSizeFound.value = true
                        }
                    }
                )
            },
            text = {
                DebugFeedbackForm(debugEnvironment, debugAccuracy, debugIntense, debugEasyWakeup, debugFeeling)
            },
            confirmButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Recomputed on every recomposition of the button slot, so Save enables as
                    // soon as the last of the four questions gets a Yes or No. The feeling value
                    // is not part of this check.
                    var hasAnswer =
                        debugAccuracy.value != null &&
                        debugIntense.value != null &&
                        debugEasyWakeup.value != null &&
                        debugEnvironment.value != null

                    // Padding comes after fillMaxWidth, so the button takes the full width but its
                    // visible body is inset 32 dp on each side.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .padding(start = 32.dp, end = 32.dp),
                        enabled = hasAnswer,
                        onClick = {
                            saveDebugChanges()
                            showDebugFeedback.value = false
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        Text(
                            text = "Save",
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                        )
                    }
                }
            },
            dismissButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Closes without calling the view model. The edit states keep the discarded
                    // answers until resetDebugStates overwrites them on the next open.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .padding(start = 32.dp, end = 32.dp),
                        onClick = {
                            showDebugFeedback.value = false
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurface
                        )
                    ) {
                        Text(
                            text = "Cancel",
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
            },
            containerColor = Color(0xFF1E1E1E),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    // Copies the delegated state into a local val so Kotlin can smart-cast it to non-null for the
    // rest of the layout. A delegated local variable cannot be smart-cast directly.
    val currentLog = log
    if (currentLog != null) {
        // verticalScroll uses the shared scrollState, so the scripted motion and the user's own
        // scrolling move the same content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // --- Header with date and rating ---
                Row(
                    modifier = Modifier
                        .fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The left group holds the date icon, the date text and the star rating. The
                    // right group holds the share and delete buttons, and SpaceBetween pushes the
                    // two groups apart.
                    Row(
                        verticalAlignment = Alignment.CenterVertically

                    ) {
                        Icon(
                            imageVector = Icons.Default.DateRange,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )

                        Spacer(modifier = Modifier.width(12.dp))

                        // Check if today or previous day
                        val dateText = remember(currentLog.startTime) {
                            // Recomputed only when startTime changes. Both calendars use the
                            // default time zone, and a nap counts as today when its year and day
                            // of year match the current ones. A nap from this morning shows as
                            // "Today, 09:15"; one from yesterday uses the "dd MMM, HH:mm" pattern.
                            val todayCal = Calendar.getInstance()
                            val startCal = Calendar.getInstance()
                            startCal.timeInMillis = currentLog.startTime
                            val isToday = todayCal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR) &&
                                todayCal.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR)
                            if (isToday)
                                "Today, " + formatDateOnly(currentLog.startTime, "HH:mm")
                            else
                                formatDateOnly(currentLog.startTime, "dd MMM, HH:mm")
                        }
                        // Datum
                        Text(
                            text = dateText,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.5).sp,
                            maxLines = 1
                        )

                        Spacer(modifier = Modifier.width(12.dp))

                        // The rating is not remembered, so calculateNapRating runs on the whole
                        // record on every recomposition of this row.
                        RatingStars(calculateNapRating(currentLog))
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // Passes the context read during composition along with the full record.
                        IconButton(onClick = { shareNapLog(context, currentLog) }) {
                            Icon(Icons.Default.Share, "Share")
                        }

                        // Only opens the confirmation dialog; the delete itself happens inside the
                        // dialog.
                        IconButton(onClick = { showDeleteDialog.value = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete")
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))

            // Combineer wakeUpTrigger en smartWakeupReason
            val displayTrigger = run {
                // Builds the woken-by text. It shows the trigger with the reason in parentheses
                // when both exist, and the trigger alone when there is no reason. It shows Timer
                // whenever the trigger is null, even if a reason exists. For example, trigger
                // Alarm with reason HR gives "Alarm (HR)".
                val trigger = currentLog.wakeUpTrigger
                val reason = currentLog.smartWakeupReason
                if (trigger != null) {
                    if (reason != null) "$trigger ($reason)" else trigger
                } else "Timer"
            }

            // The main value is the total duration. The alarm duration becomes whole seconds by
            // integer division, so 45,500 ms gives "45s". When the record has no alarm duration,
            // null is passed.
            DetailCard(
                title = "Sleep",
                icon = Icons.Default.Notifications,
                iconColor = MaterialTheme.colorScheme.primary,
                mainValue = formatDuration(currentLog.durationMillis),
                mainLabel = "Total Duration",
                secondaryValue = currentLog.alarmDurationMillis?.let { "${it / 1000}s" },
                secondaryLabel = "Alarm duration",
                secondaryColor = Color(0xFFE91E63),
                detailLabel = "Woken by: ",
                detailValue = displayTrigger,
                detailColor = MaterialTheme.colorScheme.primary,
                topSpacing = 12.dp,
                footer = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The text is blank when no sleep onset was detected, so the wake time
                        // still sits at the right edge through SpaceBetween.
                        Text(
                            text = currentLog.detectedSleepTime?.let { formatDateOnly(it, "HH:mm") + " Sleep detected" } ?: "",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                        // Formats only the clock time of endTime with the "HH:mm" pattern.
                        Text(
                            text = formatDateOnly(currentLog.endTime, "HH:mm") + " Wake up",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                },
                content = {
                    SleepStagesGraph(currentLog.startTime, currentLog.endTime, currentLog.detectedSleepTime)
                }
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Bereken sleep stage percentages
            val heartRateSamples = currentLog.heartRateSamples
            // Recomputed when the heart rate sample list changes. The result is a Triple of deep,
            // REM and light percentages.
            val sleepStagePercentages = remember(heartRateSamples) {
                val sleepStartTime = currentLog.detectedSleepTime
                if (sleepStartTime != null && heartRateSamples.isNotEmpty()) {
                    // Without a baseline, 70 bpm is used, which gives 64.4 for the deep threshold
                    // and 68.6 for REM. A sample exactly at a threshold counts as light.
                    val baseline = currentLog.baselineBpm ?: 70.0

                    // Threshold voor Deep Sleep (~8% onder baseline)
                    val deepSleepThreshold = baseline * 0.92
                    // Threshold voor REM sleep (boven 98% van baseline)
                    val remThreshold = baseline * 0.98

                    // Alleen samples vanaf het gedetecteerde inslapen
                    val samplesInSleep = heartRateSamples.drop(((sleepStartTime - currentLog.startTime) / 1000).toInt())
                    // drop skips one sample for each whole second between the nap start and the
                    // detected sleep onset. An onset 120,000 ms after start skips 120 samples. If
                    // that covers the whole list, nothing is left and all three values are zero.
                    if (samplesInSleep.isEmpty()) {
                        Triple(0, 0, 0)
                    } else {
                        // Samples below the deep threshold count as deep, samples above the REM
                        // threshold count as REM, and everything in between counts as light. The
                        // three counts therefore always add up to the sample count.
                        val deepSamples = samplesInSleep.count { it < deepSleepThreshold }
                        val remSamples = samplesInSleep.count { it > remThreshold }
                        val lightSamples = samplesInSleep.size - deepSamples - remSamples

                        // Integer division truncates each share, so the percentages can sum to
                        // less than 100. With 3 samples, one in each band, every share is 33 and
                        // the total is 99. With 10 samples, 3 deep and 2 REM give 30, 20 and 50.
                        val deepPercent = (deepSamples * 100) / samplesInSleep.size
                        val remPercent = (remSamples * 100) / samplesInSleep.size
                        val lightPercent = (lightSamples * 100) / samplesInSleep.size

                        Triple(deepPercent, remPercent, lightPercent)
                    }
                } else {
                    // With no detected onset, or no samples at all, the result is zero for every
                    // band.
                    Triple(0, 0, 0)
                }
            }
            // deepSleepMinutes from the record takes priority over the estimate computed below.
            val deepSleep = currentLog.deepSleepMinutes

            // The headline is the deep percentage. The Deep Sleep line uses the stored minutes
            // when present. Otherwise it takes the deep percentage of the whole nap's whole
            // minutes, in Long arithmetic, truncated: 30% of a 2,700,000 ms nap is 30 × 45 / 100 =
            // 13 min. This estimate applies the percentage to the full duration, not only the time
            // after onset.
            DetailCard(
                title = "Nap Phases",
                icon = Icons.Default.Timeline,
                iconColor = Color(0xFFBB86FC),
                mainValue = "${sleepStagePercentages.first}%",
                mainLabel = "Deep Sleep",
                detailLabel = "Deep Sleep: ",
                detailValue = deepSleep?.let { "${it} min" } ?:
                    "${((sleepStagePercentages.first * ((currentLog.durationMillis / 60000))) / 100).toInt()} min",
                detailColor = Color(0xFFBB86FC),
                extraLabel = "REM: ${sleepStagePercentages.second}% | Light: ${sleepStagePercentages.third}%",
                mainLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                topSpacing = 12.dp,

                content = {
                    SleepPhasesDetailedGraph(
                        hrSamples = currentLog.heartRateSamples,
                        rrSamples = currentLog.rrIntervalSamples,
                        baselineBpm = currentLog.baselineBpm ?: 70.0,
                        startTime = currentLog.startTime,
                        onsetTime = currentLog.detectedSleepTime,
                        endTime = currentLog.endTime
                    )
                }

            )

            Spacer(modifier = Modifier.height(8.dp))
            // minOrNull and maxOrNull return null for an empty list, which makes detailValue and extraValue
            // null below instead of throwing.
            val hrMin = currentLog.heartRateSamples.minOrNull()
            val hrMax = currentLog.heartRateSamples.maxOrNull()
            val rrMin = currentLog.rrIntervalSamples.minOrNull()
            val rrMax = currentLog.rrIntervalSamples.maxOrNull()

            // averageHeartRate is truncated with toInt, and "--" is shown when it is missing. The
            // average RR is computed only for a non-empty list and is truncated to whole
            // milliseconds, so 812.7 shows as "812 ms".
            DetailCard(
                title = "HR|RR",
                icon = Icons.Default.Favorite,
                iconColor = Color(0xFFCF6679),
                mainValue = "${
                    currentLog.averageHeartRate?.let { "${it.toInt()}" } ?: "--"
                } BPM",
                mainLabel = "Avg HR",
                secondaryValue = currentLog.rrIntervalSamples.takeIf { it.isNotEmpty() }
                    ?.let { samples ->
                        "${samples.average().toInt()} ms"
                    },
                secondaryLabel = "Avg RR",
                secondaryColor = Color(0xFF03DAC6),
                detailLabel = "HR Min: ",
                detailValue = if (hrMin != null && hrMax != null) "$hrMin | Max: $hrMax" else null,
                detailColor = Color(0xFFCF6679),
                extraLabel = "RR Min: ",
                extraValue = if (rrMin != null && rrMax != null) "$rrMin | Max: $rrMax" else null,
                extraColor = Color(0xFF03DAC6),
                detailLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                extraLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                content = {
                    HeartRateAndRrGraph(hrSamples = currentLog.heartRateSamples, rrSamples = currentLog.rrIntervalSamples)
                }
            )


            Spacer(modifier = Modifier.height(8.dp))
            val baselineHrv = currentLog.baselineHrv
            // The score has one decimal in the device locale, so the decimal separator may be a
            // comma. A missing score shows as "0.0 ms" and a missing baseline as "N/A". extraColor is
            // chosen from hrvChange, with null counted as zero, not from the gain computed here.
            DetailCard(
                title = "HRV",
                icon = Icons.Default.Info,
                iconColor = Color(0xFF64B5F6),
                mainValue = "${
                    String.format(
                        Locale.getDefault(),
                        "%.1f ms",
                        currentLog.hrvScore ?: 0.0
                    )
                }",
                mainLabel = "AVG variability",
                detailLabel = "Baseline: ",
                detailValue = baselineHrv?.let {String.format(Locale.getDefault(), "%.1f ms", it) } ?: "N/A",
                detailColor = Color.Gray,
                extraLabel = "Gain: ",
                extraValue = if(currentLog.baselineHrv != null && currentLog.hrvScore != null) {
                    // The null checks just above guard these !! reads. Gain is the relative change
                    // against the baseline: 55 over 50 gives (1.1 − 1) × 100 = "+10.0%". A
                    // negative result already has its minus sign from the formatter, so a plus is
                    // added only for zero or more.
                    val diff = ((currentLog.hrvScore!! / currentLog.baselineHrv!!) - 1.0) * 100.0
                    "${if (diff >= 0) "+" else ""}${String.format(Locale.getDefault(), "%.1f%%", diff)}"
                } else null,
                extraColor = Color(if ((currentLog.hrvChange ?: 0.0) >= 0.0) 0xFF4CAF50 else 0xFFE91E63),
                detailLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                content = {
                    HrvTrendGraph(rrSamples = currentLog.rrIntervalSamples)
                }
            )

            Spacer(modifier = Modifier.height(8.dp))

                // The whole feedback card is the tap target for opening the dialog. With
                // indication null and its own interaction source, the taps show no ripple.
                Box(
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Five quick taps open the debug feedback dialog
                            val currentTime = System.currentTimeMillis()
                            // A tap less than 1000 ms after the previous one extends the streak,
                            // and any longer gap restarts it at 1. Taps at 0, 400, 800, 1200 and
                            // 1600 ms reach 5 and open the dialog, while a gap of 1000 ms or more
                            // anywhere starts over.
                            if (currentTime - lastTapTime.value < 1000) {
                                debugTapCount.value++
                            } else {
                                debugTapCount.value = 1
                            }
                            // Stored after the comparison, so each tap is measured against the one
                            // just before it.
                            lastTapTime.value = currentTime

                            // The count is reset on opening, so five more quick taps are needed to
                            // trigger the dialog again.
                            if (debugTapCount.value >= 5) {
                                showDebugFeedback.value = true
                                debugTapCount.value = 0
                            }
                        }
                ) {
                    // True when both the accuracy and environment answers are missing. It only
                    // removes the card's padding, so a sparse feedback body takes no extra space.
                    val noFeedbackDetails = currentLog.userAccuracy == null && currentLog.isEnvironmentPeaceful == null
                    // The headline shows the feeling as n/5, for example "4/5". Both the value and
                    // its label are blank when the record has no feeling.
                    DetailCard(
                        title = "Feedback",
                        icon = Icons.Default.Star,
                        iconColor = Color(0xFFFFB300),
                        mainValue = currentLog.userFeeling?.let { "$it/5" } ?: "",
                        mainLabel = if (currentLog.userFeeling != null) "Feeling" else "",
                        topSpacing = if (noFeedbackDetails) 0.dp else 8.dp,
                        bottomSpacing = if (noFeedbackDetails) 0.dp else 4.dp,
                        trailingContent = {
                            IconButton(
                                onClick = { showDebugFeedback.value = true },
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 4.dp)
                            ) {
                                // The edit icon opens the same dialog directly, without the tap
                                // streak.
                                Icon(Icons.Default.Edit, contentDescription = "Edit feedback")
                            }
                        },
                        content = {
                            val answerColor = MaterialTheme.colorScheme.primary
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                            ) {
                                // Each answer gets a row and a divider only when it is non-null.
                                // The rows appear in this fixed order, whatever the order the
                                // questions were asked.
                                currentLog.isEnvironmentPeaceful?.let { peaceful ->
                                    FeedbackRow("Sleep environment peaceful?", Pair(if (peaceful) "YES" else "NO", answerColor))
                                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                                }
                                currentLog.userAccuracy?.let { accurate ->
                                    FeedbackRow("Accurate sleep detection?", Pair(if (accurate) "YES" else "NO", answerColor))
                                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                                }
                                currentLog.easyWakeUp?.let { easy ->
                                    FeedbackRow("Did you wake up easily?", Pair(if (easy) "YES" else "NO", answerColor))
                                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                                }
                                currentLog.intenseActivity?.let { intense ->
                                    FeedbackRow("Intense activity (4h)?", Pair(if (intense) "YES" else "NO", answerColor))
                                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                                }
                                // There are three outcomes. With accuracy, feeling and environment
                                // all missing, the prompt text is shown. With accuracy and feeling
                                // missing but environment answered, nothing extra is shown. When
                                // accuracy or feeling is present, the wake-up duration row is
                                // added.
                                if (currentLog.userAccuracy == null && currentLog.userFeeling == null) {
                                    if (currentLog.isEnvironmentPeaceful == null) {
                                        Text(
                                            text = "No feedback provided. Tap to add.",
                                            modifier = Modifier.padding(vertical = 4.dp),
                                            color = Color.Gray,
                                            fontSize = 12.sp
                                        )
                                    }
                                } else {
                                    // Turns the alarm duration into whole seconds and then mm:ss:
                                    // 125,000 ms gives 125 s and "02:05". With no alarm duration,
                                    // the row shows "N/A".
                                    val wakeUpDuration = currentLog.alarmDurationMillis?.let {
                                        val seconds = it / 1000
                                        String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
                                    } ?: "N/A"
                                    FeedbackRow("Wake up duration", Pair(wakeUpDuration, answerColor))
                                }
                            }
                        }
                    )
                }

        }
    } else {
        // Shown while log is null, including the time before getLogById returns.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

// The four questions without the feeling row; the dialog shows DebugFeedbackForm, which adds it.
@Composable
private fun DebugFeedbackQuestions(
    debugAccuracy: MutableState<Boolean?>,
    debugIntense: MutableState<Boolean?>,
    debugEasyWakeup: MutableState<Boolean?>,
    debugEnvironment: MutableState<Boolean?>
) {
    Column {
        // Mini feedback
        // Accuracy row
        var selectedValue = remember { mutableStateOf(debugAccuracy.value) } // Initialiseer met huidige log waarde
        // selectedValue, remembered just above, controls which chip looks selected,
        // while debugAccuracy is the value Save reads. Both chips write the same value
        // to both states, so the two stay in step during a session.
        Column(
            modifier = Modifier
                .fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "The tap detection was accurate?",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Comparing with == true and == false means a null answer leaves both
                // chips unselected.
                FilterChip(
                    selected = selectedValue.value == true,
                    onClick = {
                        selectedValue.value = true
                        debugAccuracy.value = true
                    },
                    label = { Text("Yes", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
                // Choosing No stores false, which differs from null, so it still
                // counts as an answer when enabling Save.
                FilterChip(
                    selected = selectedValue.value == false,
                    onClick = {
                        selectedValue.value = false
                        debugAccuracy.value = false
                    },
                    label = { Text("No", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        }

        // Intense row
        var selectedValueIntense = remember { mutableStateOf(debugIntense.value) } // Initialiseer met huidige log waarde
        // Uses the same pattern as the accuracy row: a local selection state for the
        // chips, and debugIntense as the value that is saved.
        Column(
            modifier = Modifier
                .fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Was there any intense physical or mental activity?",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                FilterChip(
                    selected = selectedValueIntense.value == true,
                    onClick = {
                        selectedValueIntense.value = true
                        debugIntense.value = true
                    },
                    label = { Text("Yes", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
                FilterChip(
                    selected = selectedValueIntense.value == false,
                    onClick = {
                        selectedValueIntense.value = false
                        debugIntense.value = false
                    },
                    label = { Text("No", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        }

        // Easy wakeup row
        var selectedValueEasyWakeup = remember { mutableStateOf(debugEasyWakeup.value) } // Initialiseer met huidige log waarde
        // Same pattern again, with debugEasyWakeup as the saved value.
        Column(
            modifier = Modifier
                .fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Was this wakeup easy or pleasant?",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                FilterChip(
                    selected = selectedValueEasyWakeup.value == true,
                    onClick = {
                        selectedValueEasyWakeup.value = true
                        debugEasyWakeup.value = true
                    },
                    label = { Text("Yes", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
                FilterChip(
                    selected = selectedValueEasyWakeup.value == false,
                    onClick = {
                        selectedValueEasyWakeup.value = false
                        debugEasyWakeup.value = false
                    },
                    label = { Text("No", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        }

        // Environment row
        var selectedValueEnvironment = remember { mutableStateOf(debugEnvironment.value) } // Initialiseer met huidige log waarde
        // Same pattern again, with debugEnvironment as the saved value.
        Column(
            modifier = Modifier
                .fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Was the environment peaceful for sleeping?",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                FilterChip(
                    selected = selectedValueEnvironment.value == true,
                    onClick = {
                        selectedValueEnvironment.value = true
                        debugEnvironment.value = true
                    },
                    label = { Text("Yes", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
                FilterChip(
                    selected = selectedValueEnvironment.value == false,
                    onClick = {
                        selectedValueEnvironment.value = false
                        debugEnvironment.value = false
                    },
                    label = { Text("No", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        }

    }
}
