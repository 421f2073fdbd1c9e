/*
 * Drives the nap session screen: NapScreen collects the NapViewModel's state flows and turns them
 * into dialogs, screen dimming and a content layout, sending button presses back to the view
 * model. While the screen is shown it keeps the display on, dims it again every 30 seconds, and
 * lets any press or back press restore full brightness. The back button opens the post-nap
 * feedback dialog during ALARM and the exit dialog otherwise, and onFinish runs once the state
 * reaches FINISHED. NapContent picks a stacked or side-by-side layout and fills it with
 * NapContentLeft (timer, heart rate, RR and calibration status) and NapContentRight (breathing
 * setup and test buttons).
 */
package com.example.thrunap.ui.nap

import android.app.Activity
import android.content.Context
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.ble.HeartRateData
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Reads every value from the view model's flows and passes them down, so any emission recomposes
 * the screen. Dialog visibility, dimming and the five feedback answers are held locally in
 * remember, so they live only while NapScreen stays in composition and are handed to the dialog
 * buttons as MutableState, which then write into them directly.
 */
@Composable
fun NapScreen(viewModel: NapViewModel, totalDurationMinutes: Int, onFinish: () -> Unit) {
    // collectAsState subscribes for as long as this composable is in composition and reads each
    // flow's current value on the first frame, so no value starts out missing.
    val timeLeft by viewModel.timeLeft.collectAsState()
    val alarmTimeElapsed by viewModel.alarmTimeElapsed.collectAsState()
    val napState by viewModel.napState.collectAsState()
    val heartRateData by viewModel.heartRateData.collectAsState()
    val averageRrInterval by viewModel.averageRrInterval.collectAsState()
    val averageHeartRate by viewModel.averageHeartRate.collectAsState()
    val guidedBreathingEnabled by viewModel.guidedBreathingEnabled.collectAsState()
    val breathingSpeed by viewModel.breathingSpeed.collectAsState()
    val isRrAvailable by viewModel.isRrDataAvailable.collectAsState()
    val calibrationProgress by viewModel.calibrationProgress.collectAsState()
    val isCalibrated by viewModel.isCalibrated.collectAsState()
    val targetBpm by viewModel.targetBpm.collectAsState()
    val useHrvAnalysis by viewModel.useHrvAnalysis.collectAsState()
    val showRrErrorDialog by viewModel.showRrErrorDialog.collectAsState()
    val showRrFoundDialog by viewModel.showRrFoundDialog.collectAsState()
    val rrSearchCountdown by viewModel.rrSearchCountdown.collectAsState()
    val rrDialogCountdown by viewModel.rrDialogCountdown.collectAsState()
    val specialSensorName by viewModel.specialSensorName.collectAsState()

    val context = LocalContext.current

    var showExitDialog by remember { mutableStateOf(false) }
    val showFeedbackDialog = remember { mutableStateOf(false) }
    var isDimmed by remember { mutableStateOf(false) }
    // Null means the question has not been answered yet; the feedback buttons fill these in, and
    // null answers go on to the view model as they are.
    val userAccuracy = remember { mutableStateOf<Boolean?>(null) }
    val intenseActivity = remember { mutableStateOf<Boolean?>(null) }
    val easyWakeUp = remember { mutableStateOf<Boolean?>(null) }
    val isEnvironmentPeaceful = remember { mutableStateOf<Boolean?>(null) }
    // The wellbeing rating starts in the middle of its 1 to 5 range.
    val userFeeling = remember { mutableIntStateOf(3) }

    // Keyed on isDimmed, so the brightness changes only when the flag flips; setting true while it
    // is already true starts nothing new.
    LaunchedEffect(isDimmed) {
        if (isDimmed) {
            setBrightness(context, 0.075f)
        } else {
            setBrightness(context, -1f)
        }
    }

    // Bildschirm alle 30 Sekunden wieder abdunkeln
    LaunchedEffect(Unit) {
        // The loop keeps running until NapScreen leaves composition, which cancels the effect. It
        // is not restarted by a tap, so after a press the screen dims again at the next 30-second
        // tick, which can be anything from a moment to 30 seconds later.
        while (true) {
            delay(30000L)
            // Only the flag is set here; the brightness change itself is made by the effect keyed
            // on isDimmed.
            isDimmed = true
        }
    }

    // Keyed on Unit, so the flag is added once on entry. If the context is not an Activity, window
    // is null and both the add and the clear do nothing.
    DisposableEffect(Unit) {
        val window: Window? = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On leaving the screen, the keep-on flag is cleared and brightness is handed back to the
        // system, so a dimmed state does not outlive the screen.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setBrightness(context, -1f)
        }
    }

    // Disabled in FINISHED, so back presses then fall through to the default handling and do not
    // reopen a dialog while onFinish is running.
    BackHandler(enabled = napState != NapState.FINISHED) {
        isDimmed = false
        // During the alarm a back press leads to the feedback dialog instead of the plain exit
        // prompt, so ending the nap still goes through rating it.
        if (napState == NapState.ALARM) {
            showFeedbackDialog.value = true
        } else {
            showExitDialog = true
        }
    }

    // The LaunchedEffect sits inside the branch, so it starts once when FINISHED first composes
    // and is not restarted by later recompositions in that state.
    if (napState == NapState.FINISHED) {
        LaunchedEffect(Unit) {
            onFinish()
        }
    }

    // The dialog stays open until one of its buttons clears showFeedbackDialog; onDismissRequest
    // below is empty, so tapping outside or pressing back does not close it.
    if (showFeedbackDialog.value) {
        val alarmDurationFormatted = formatTime(alarmTimeElapsed)
        // Title of the post-nap feedback dialog; shrinks the heading until it fits on one line
        val feedbackDialogTitle: @Composable () -> Unit = {
            var titleFontSize by remember { mutableStateOf(18.sp) }
            var isMaxFontSizeFound by remember { mutableStateOf(false) }

            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title shrinks until it fits. Each layout that still overflows takes 1 sp off
                // and recomposes, and the first layout that fits sets isMaxFontSizeFound, which
                // stops any later shrinking. For example, if 18 sp overflows and 17 sp fits, the
                // title settles at 17 sp. The lambda is remembered once but reads the delegated
                // state on each call, so it always sees the current size.
                Text(
                    text = "Post-Nap Feedback",
                    fontSize = titleFontSize,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    onTextLayout = remember {
                        { textLayoutResult ->
                            if (textLayoutResult.hasVisualOverflow && !isMaxFontSizeFound) {
                                // titleFontSize.value is the size as a plain float in sp, so this
                                // is always a 1 sp step whatever the current size.
                                titleFontSize = titleFontSize.value.minus(1f).sp
                            } else {
                                isMaxFontSizeFound = true
                            }
                        }
                    }
                )
                // Only show "It took X" text if the alarm actually went off
                if (alarmTimeElapsed > 0) {
                    Text(
                        text = "It took $alarmDurationFormatted to wake you up.",
                        color = Color(0xFFE91E63),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }

        // The confirm and skip buttons both get showFeedbackDialog and the view model, so closing
        // the dialog and ending the nap happen inside those buttons and not here.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                FinishNapButton(viewModel, userAccuracy, intenseActivity, easyWakeUp, isEnvironmentPeaceful, userFeeling, showFeedbackDialog)
            },
            dismissButton = { SkipFeedbackButton(viewModel, showFeedbackDialog) },
            title = feedbackDialogTitle,
            text = { NapFeedbackQuestions(isEnvironmentPeaceful, userAccuracy, intenseActivity, easyWakeUp, userFeeling) },
            containerColor = Color(0xFF1E1E1E),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    // Dismissing by tapping outside only hides the prompt. The confirm button gets both a setter
    // for the flag and the finishNap call.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = { ConfirmExitButton({ showExitDialog = it }) { viewModel.finishNap() } },
            dismissButton = { DismissExitButton { showExitDialog = it } },
            title = ComposableSingletonsNapScreen.endNapTitle,
            text = ComposableSingletonsNapScreen.endNapText
        )
    }

    // Unanswered, the RR dialogs switch mode by themselves when rrDialogCountdown runs out.
    if (showRrErrorDialog) {
        // Like the feedback dialog, this one has an empty onDismissRequest, so only its two
        // buttons can react; rrDialogCountdown is handed to the switch button.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { StandardSwitchButton({ viewModel.switchToStandardMode() }, rrDialogCountdown) },
            dismissButton = { RetryRrButton { viewModel.retryRrDetection() } },
            title = ComposableSingletonsNapScreen.rrNotFoundTitle,
            text = ComposableSingletonsNapScreen.rrNotFoundText
        )
    }

    if (showRrFoundDialog) {
        // Remembered inside the branch, so the title size resets to 20 sp every time the dialog is
        // shown again; AdvancedDataTitle receives the state and can change it.
        val titleFontSize = remember { mutableStateOf(20.sp) }
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { AdvancedSwitchButton({ viewModel.switchToAdvancedMode() }, rrDialogCountdown) },
            dismissButton = { IgnoreRrFoundButton { viewModel.ignoreRrFound() } },
            title = { AdvancedDataTitle(titleFontSize) },
            text = ComposableSingletonsNapScreen.rrAvailableText
        )
    }

    // This full-screen Box is the only place that undims on touch, so a press anywhere in the
    // content brings full brightness back.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // onPress fires as soon as a finger goes down, so the screen brightens before any
                // tap is finished.
                detectTapGestures(onPress = { isDimmed = false })
            }
    ) {
        // The alarm action undims, stops the sound and opens the feedback dialog. Cancel and both
        // breathing controls also undim before they act, while the test callbacks go straight to
        // the view model.
        NapContent(
            napState = napState,
            timeLeft = timeLeft,
            totalDurationMinutes = totalDurationMinutes,
            heartRateData = heartRateData,
            onAlarmAction = {
                isDimmed = false
                viewModel.stopAlarmSound()
                // The state change happens in the feedback dialog's buttons.
                showFeedbackDialog.value = true
            },
            onCancel = {
                isDimmed = false
                showExitDialog = true
            },
            onGuidedBreathingToggle = {
                isDimmed = false
                viewModel.toggleGuidedBreathing(it)
            },
            onBreathingSpeedChange = {
                isDimmed = false
                viewModel.updateBreathingSpeed(it)
            },
            onTestVibration = { viewModel.triggerTestVibration() },
            onAlarmTest = { viewModel.triggerAlarmTest() },
            useHrvAnalysis = useHrvAnalysis,
            isRrDataAvailable = isRrAvailable,
            rrSearchCountdown = rrSearchCountdown,
            isCalibrated = isCalibrated,
            calibrationProgress = calibrationProgress,
            averageHeartRate = averageHeartRate,
            averageRrInterval = averageRrInterval,
            specialSensorName = specialSensorName,
            targetBpm = targetBpm,
            guidedBreathingEnabled = guidedBreathingEnabled,
            breathingSpeed = breathingSpeed
        )
    }
}

// The German version of the post-nap feedback dialog; NapScreen shows the English one
// (NapFeedbackQuestions.kt, NapFeedbackButtons.kt).
@Composable
internal fun NapFeedbackDialogDe(
    viewModel: NapViewModel,
    alarmTimeElapsed: Long,
    showFeedbackDialogState: MutableState<Boolean>,
    userAccuracyState: MutableState<Boolean?>,
    intenseActivityState: MutableState<Boolean?>,
    easyWakeUpState: MutableState<Boolean?>,
    isEnvironmentPeacefulState: MutableState<Boolean?>,
    userFeelingState: MutableIntState
) {
    // The parameters are delegated properties, so every assignment below writes into the caller's
    // state objects and the caller keeps the answers if this dialog closes.
    var showFeedbackDialog by showFeedbackDialogState
    var userAccuracy by userAccuracyState
    var intenseActivity by intenseActivityState
    var easyWakeUp by easyWakeUpState
    var isEnvironmentPeaceful by isEnvironmentPeacefulState
    var userFeeling by userFeelingState
    // Nothing is composed while the flag is false, and both buttons set it to false after calling
    // finishNap.
    if (showFeedbackDialog) {
        val alarmDurationFormatted = formatTime(alarmTimeElapsed)
        // Saving passes all five answers to finishNap, unanswered ones still null; skipping calls
        // finishNap with no answers at all.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = {
                    viewModel.finishNap(
                        userAccuracy, intenseActivity, easyWakeUp, isEnvironmentPeaceful, userFeeling
                    )
                    showFeedbackDialog = false
                }) {
                    Text("Speichern")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.finishNap()
                    showFeedbackDialog = false
                }) {
                    Text("Überspringen")
                }
            },
            title = {
                if (alarmTimeElapsed > 0L) {
                    // A positive elapsed time means the alarm phase has run, so the title shows
                    // how long waking took; otherwise it shows the plain finished text.
                    Text("Aufwachphase: $alarmDurationFormatted")
                } else {
                    Text("Nap beendet")
                }
            },
            text = {
                Column {
                    Text("War die Umgebung ruhig?")
                    // Each Yes/No pair writes true or false into its state and puts a check mark
                    // on whichever matches. Once answered, a question can be switched between yes
                    // and no but not set back to null.
                    Row {
                        TextButton(onClick = { isEnvironmentPeaceful = true }) {
                            Text(if (isEnvironmentPeaceful == true) "✓ Ja" else "Ja")
                        }
                        TextButton(onClick = { isEnvironmentPeaceful = false }) {
                            Text(if (isEnvironmentPeaceful == false) "✓ Nein" else "Nein")
                        }
                    }
                    Text("Wurden Sie zum richtigen Zeitpunkt geweckt?")
                    Row {
                        TextButton(onClick = { userAccuracy = true }) {
                            Text(if (userAccuracy == true) "✓ Ja" else "Ja")
                        }
                        TextButton(onClick = { userAccuracy = false }) {
                            Text(if (userAccuracy == false) "✓ Nein" else "Nein")
                        }
                    }
                    Text("Hatten Sie vorher intensive Aktivität?")
                    Row {
                        TextButton(onClick = { intenseActivity = true }) {
                            Text(if (intenseActivity == true) "✓ Ja" else "Ja")
                        }
                        TextButton(onClick = { intenseActivity = false }) {
                            Text(if (intenseActivity == false) "✓ Nein" else "Nein")
                        }
                    }
                    Text("Fiel Ihnen das Aufwachen leicht?")
                    Row {
                        TextButton(onClick = { easyWakeUp = true }) {
                            Text(if (easyWakeUp == true) "✓ Ja" else "Ja")
                        }
                        TextButton(onClick = { easyWakeUp = false }) {
                            Text(if (easyWakeUp == false) "✓ Nein" else "Nein")
                        }
                    }
                    // The label reads the same int the slider writes, so it updates live as the
                    // thumb moves.
                    Text("Wie fühlen Sie sich? $userFeeling/5")
                    // Three steps over the range 1 to 5 give five stops, 1, 2, 3, 4 and 5;
                    // roundToInt turns the float thumb position into the stored int, so 3.6
                    // becomes 4.
                    Slider(
                        value = userFeeling.toFloat(),
                        onValueChange = { userFeeling = it.roundToInt() },
                        valueRange = 1f..5f,
                        steps = 3
                    )
                }
            },
            containerColor = Color(0xFF1E1E1E),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }
}

// Negativer Wert stellt die System-Helligkeit wieder her
fun setBrightness(context: Context, brightness: Float) {
    // Contexts that are not an Activity return early and nothing changes.
    val activity = context as? Activity ?: return
    // The attributes are read, changed and assigned back because the window only applies attribute
    // changes when they are set again.
    val layoutParams = activity.window.attributes
    layoutParams.screenBrightness = brightness
    activity.window.attributes = layoutParams
}

/**
 * Picks between two layouts, both containing the same left and right panes, and shows a German
 * exit dialog when showExitDialog is true. The caller owns the dialog flag and changes it through
 * onExitDialogChange. Several parameters are accepted here but not read in the body.
 */
@Composable
fun NapContent(
    timeLeft: Long,
    alarmTimeElapsed: Long,
    napState: NapState,
    heartRateData: HeartRateData?,
    averageRrInterval: Int?,
    averageHeartRate: Int?,
    totalDurationMinutes: Int,
    showExitDialog: Boolean,
    onExitDialogChange: (Boolean) -> Unit,
    onNapAction: () -> Unit,
    guidedBreathingEnabled: Boolean,
    onGuidedBreathingChange: (Boolean) -> Unit,
    breathingSpeed: Float,
    onBreathingSpeedChange: (Float) -> Unit,
    isRrAvailable: Boolean?,
    calibrationProgress: Float,
    isCalibrated: Boolean,
    targetBpm: Int?,
    useHrvAnalysis: Boolean,
    showRrErrorDialog: Boolean,
    showRrFoundDialog: Boolean,
    rrSearchCountdown: Int,
    rrDialogCountdown: Int,
    specialSensorName: String,
    @Suppress("UNUSED_PARAMETER") onSwitchStandard: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onSwitchAdvanced: () -> Unit,
    onIgnoreRrFound: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onRetryRrDetection: () -> Unit,
    onTestVibration: () -> Unit,
    onStopAlarmSound: () -> Unit,
    onAlarmTest: () -> Unit
) {
    val context = LocalContext.current
    // A stacked layout is used while RR availability is still unknown (null) or while either RR
    // dialog is visible.
    val forceVerticalLayout = isRrAvailable == null || showRrErrorDialog || showRrFoundDialog

    // The stacked form puts both panes at a fixed 320 dp width inside a vertical scroll, so
    // content taller than the screen can still be reached.
    if (forceVerticalLayout) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(modifier = Modifier.width(320.dp)) {
                NapContentLeft(
                    timeLeft, alarmTimeElapsed, napState, heartRateData, averageRrInterval, averageHeartRate,
                    totalDurationMinutes, isRrAvailable, calibrationProgress, isCalibrated,
                    targetBpm, useHrvAnalysis, showRrErrorDialog, specialSensorName, onNapAction,
                    rrSearchCountdown,
                    onTestVibration, onStopAlarmSound, onAlarmTest
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Column(modifier = Modifier.width(320.dp)) {
                // The rhythm graph needs three things: RR confirmed, the search countdown finished
                // and specialSensorName empty. For example, RR true with 5 seconds still on the
                // countdown gives false. The same expression is repeated in the side-by-side
                // branch.
                val showRhythmGraph = isRrAvailable == true && rrSearchCountdown <= 0 && specialSensorName.isEmpty()
                NapContentRight(
                    heartRateData, averageHeartRate, guidedBreathingEnabled, onGuidedBreathingChange,
                    breathingSpeed, onBreathingSpeedChange, napState, showRhythmGraph,
                    onTestVibration, onStopAlarmSound, onAlarmTest
                )
            }
        }
    } else {
        // Side by side, both panes get weight 1f and so split the width evenly after the 16 dp
        // gap.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                NapContentLeft(
                    timeLeft, alarmTimeElapsed, napState, heartRateData, averageRrInterval, averageHeartRate,
                    totalDurationMinutes, isRrAvailable, calibrationProgress, isCalibrated,
                    targetBpm, useHrvAnalysis, showRrErrorDialog, specialSensorName, onNapAction,
                    rrSearchCountdown,
                    onTestVibration, onStopAlarmSound, onAlarmTest
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                val showRhythmGraph = isRrAvailable == true && rrSearchCountdown <= 0 && specialSensorName.isEmpty()
                NapContentRight(
                    heartRateData, averageHeartRate, guidedBreathingEnabled, onGuidedBreathingChange,
                    breathingSpeed, onBreathingSpeedChange, napState, showRhythmGraph,
                    onTestVibration, onStopAlarmSound, onAlarmTest
                )
            }
        }
    }

    // Both Ja and Nein close the dialog first; only Ja can go on to end the nap.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { onExitDialogChange(false) },
            title = { Text("Beenden?") },
            text = { Text("Moechten Sie die Nap beenden?") },
            confirmButton = {
                Button(onClick = {
                    onExitDialogChange(false)
                    // In SETTLING the shared action is START, so there is no nap yet to end.
                    if (napState != NapState.SETTLING) {
                        onNapAction()
                        // The toast appears only when onNapAction was actually called, so in
                        // SETTLING confirming shows nothing.
                        Toast.makeText(context, "Nap beendet", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text("Ja")
                }
            },
            dismissButton = {
                TextButton(onClick = { onExitDialogChange(false) }) {
                    Text("Nein")
                }
            }
        )
    }
}

/**
 * Draws the left pane for the current NapState and adds the RR status lines below it. Several
 * parameters are accepted but not read here.
 */
@Composable
private fun NapContentLeft(
    timeLeft: Long,
    alarmTimeElapsed: Long,
    napState: NapState,
    heartRateData: HeartRateData?,
    averageRrInterval: Int?,
    averageHeartRate: Int?,
    totalDurationMinutes: Int,
    isRrAvailable: Boolean?,
    calibrationProgress: Float,
    calibrationComplete: Boolean,
    @Suppress("UNUSED_PARAMETER") targetBpm: Int?,
    @Suppress("UNUSED_PARAMETER") useHrvAnalysis: Boolean,
    showRrErrorDialog: Boolean,
    @Suppress("UNUSED_PARAMETER") specialSensorName: String,
    onNapAction: () -> Unit,
    rrSearchCountdown: Int,
    @Suppress("UNUSED_PARAMETER") onTestVibration: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onStopAlarmSound: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onAlarmTest: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier.fillMaxSize()
    ) {
        // The when covers all four NapState values, so each state has its own block. SETTLING,
        // SLEEPING and ALARM all use the same onNapAction callback, and the caller decides what it
        // does in each state.
        when (napState) {
            NapState.SETTLING -> {
                Text("Verbunden mit H10")
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onNapAction) {
                    Text("START")
                }
            }
            NapState.SLEEPING -> {
                // The same formatted timeLeft also appears again under the progress bar.
                Text("Nap läuft: ${formatTime(timeLeft)}")
                Spacer(modifier = Modifier.height(16.dp))
                heartRateData?.let { hr ->
                    Text("Aktuelle Herzfrequenz: ${hr.heartRate} bpm")
                }
                averageHeartRate?.let { avgHr ->
                    Text("Durchschnittliche Herzfrequenz: $avgHr bpm")
                }
                // averageRrInterval is shown under the HRV label as a whole number of
                // milliseconds.
                averageRrInterval?.let {
                    Text("HRV: $it ms")
                }

                // RR confirmed with seconds left shows the search countdown. Null availability
                // shows the standard-mode start message. False shows neither line.
                if (isRrAvailable == true && rrSearchCountdown > 0) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("🔍 Suche nach optimalem Algorithmus...", color = Color.Cyan)
                    Text("$rrSearchCountdown Sekunden", color = Color.Yellow)
                } else if (isRrAvailable == null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("🔧 Starte Standard-Modus...", color = Color.Cyan)
                }

                Spacer(modifier = Modifier.height(16.dp))
                // timeLeft is treated as milliseconds against the total length, so the bar shows
                // the share still remaining and empties as the nap goes on. For example, 600000 ms
                // left of a 20-minute nap gives 600000 / 1200000 = 0.5.
                LinearProgressIndicator(
                    progress = { timeLeft.toFloat() / (totalDurationMinutes * 60_000f) },
                    modifier = Modifier.fillMaxWidth()
                )
                Text("Verbleibende Zeit: ${formatTime(timeLeft)}")
                Button(onClick = onNapAction) {
                    Text("STOP")
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
            // Both buttons here call onNapAction, so the caller decides what either press does.
            NapState.ALARM -> {
                Text("Aufwachphase: ${formatTime(alarmTimeElapsed)}")
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onNapAction) {
                    Text("Beenden")
                }
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onNapAction) {
                    Text("5 Minuten verlängern")
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text("Sanfter Weckton wurde aktiviert. Bitte bewerten Sie Ihr Schlafgefühl.")
            }
            // FINISHED only shows a short text; NapScreen leaves the screen through onFinish at
            // that point.
            NapState.FINISHED -> Text("Nap beendet!")
        }

        // The three branches only apply in SLEEPING and depend on the RR state: RR true and not
        // calibrated shows progress, RR true and calibrated shows a done line, RR false shows
        // simple monitoring. Null RR availability adds nothing here.
        if (isRrAvailable == true && !calibrationComplete && napState == NapState.SLEEPING) {
            Spacer(modifier = Modifier.height(8.dp))
            // toInt cuts off the fraction instead of rounding, so a progress of 0.456 shows 45%.
            Text(
                text = "🎯 Personalisiere Algorithmus... ${(calibrationProgress * 100).toInt()}%",
                color = Color.Yellow
            )
            LinearProgressIndicator(
                progress = { calibrationProgress },
                modifier = Modifier.fillMaxWidth()
            )
        } else if (isRrAvailable == true && calibrationComplete && napState == NapState.SLEEPING) {
            Spacer(modifier = Modifier.height(8.dp))
            Text("✅ Algorithmus personalisiert!", color = Color.Green)
        } else if (isRrAvailable == false && napState == NapState.SLEEPING) {
            Spacer(modifier = Modifier.height(8.dp))
            Text("❤️ Einfache Überwachung...", color = Color.LightGray)
        }

        // The warning stays in the pane for as long as the RR error dialog flag is set.
        if (showRrErrorDialog) {
            Spacer(modifier = Modifier.height(8.dp))
            Text("⚠️ Aktuell sind keine Daten zur Erkennung verschiedener Sensoren verfügbar", color = Color.Red)
        }
    }
}

/**
 * Shows the guided-breathing setup before the nap starts and test buttons while it runs or the
 * alarm is on. In FINISHED the column stays empty. heartRateData, averageHeartRate and
 * showRhythmGraph are accepted but not read in this body.
 */
@Composable
private fun NapContentRight(
    heartRateData: HeartRateData?,
    averageHeartRate: Int?,
    guidedBreathingEnabled: Boolean,
    onGuidedBreathingChange: (Boolean) -> Unit,
    breathingSpeed: Float,
    onBreathingSpeedChange: (Float) -> Unit,
    napState: NapState,
    showRhythmGraph: Boolean,
    onTestVibration: () -> Unit,
    onStopAlarmSound: () -> Unit,
    onAlarmTest: () -> Unit
) {
    val context = LocalContext.current
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier.fillMaxSize()
    ) {
        // Breathing options can only be changed in SETTLING, so they are fixed once the nap has
        // started.
        if (napState == NapState.SETTLING) {
            Spacer(modifier = Modifier.height(16.dp))
            Text("Geführte Atmung", style = MaterialTheme.typography.titleSmall)
            Switch(checked = guidedBreathingEnabled, onCheckedChange = onGuidedBreathingChange)
            Spacer(modifier = Modifier.height(8.dp))
            // The speed slider only appears while guided breathing is on, and turning it off hides
            // it again.
            if (guidedBreathingEnabled) {
                Text("Geschwindigkeit", style = MaterialTheme.typography.titleSmall)
                // With no steps, the slider sends every float from 0 to 1 straight to
                // onBreathingSpeedChange.
                Slider(
                    value = breathingSpeed,
                    onValueChange = onBreathingSpeedChange,
                    valueRange = 0f..1f,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Test-Funktionen für AI-Algorithmen und Hardware
        if (napState == NapState.SLEEPING || napState == NapState.ALARM) {
            Spacer(modifier = Modifier.height(24.dp))
            Text("Test-Funktionen", style = MaterialTheme.typography.titleSmall)
            Spacer(modifier = Modifier.height(8.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Each test button runs its callback first and then shows a confirming toast, even
                // if the callback itself had no effect.
                Button(onClick = { onTestVibration(); Toast.makeText(context, "Vibrations-Test ausgeführt", Toast.LENGTH_SHORT).show() }) {
                    Text("Test-Vibration")
                }
                Button(onClick = { onStopAlarmSound(); Toast.makeText(context, "Alarmton gestoppt", Toast.LENGTH_SHORT).show() }) {
                    Text("Stop Sound")
                }
                Button(onClick = { onAlarmTest(); Toast.makeText(context, "Alarm-Test ausgeführt", Toast.LENGTH_SHORT).show() }) {
                    Text("Alarm-Test")
                }
            }
        }
    }
}
