package com.example.thrunap.ui.nap

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NapScreen(modifier: Modifier = Modifier,
              sleepDataRepo: ISleepDataRepo,
              onExit: (napId: String?) -> Unit) {
    val timeLeft by viewModel.timeLeft
    val alarmTimeElapsed by viewModel.alarmTimeElapsed
    val napState by viewModel.napState
    val heartRateData by viewModel.heartRateData
    val averageRrInterval by viewModel.averageRrInterval
    val averageHeartRate by viewModel.averageHeartRate
    val guidedBreathingEnabled by viewModel.guidedBreathingEnabled
    val breathingSpeed by viewModel.breathingSpeed
    val isRrAvailable by viewModel.isRrAvailable
    val calibrationProgress by viewModel.calibrationProgress
    val isCalibrated by viewModel.isCalibrated
    val targetBpm by viewModel.targetBpm
    val useHrvAnalysis by viewModel.useHrvAnalysis
    val showRrErrorDialog by viewModel.showRrErrorDialog
    val showRrFoundDialog by viewModel.showRrFoundDialog
    val rrSearchCountdown by viewModel.rrSearchCountdown
    val rrDialogCountdown by viewModel.rrDialogCountdown
    val specialSensorName by viewModel.specialSensorName

    var showExitDialog by remember { mutableStateOf(false) }
    var showFeedbackDialog by remember { mutableStateOf(false) }
    var isDimmed by remember { mutableStateOf(false) }

    // Applies the brightness to the hosting activity's window; does nothing outside an activity
    fun setBrightness(context: Context, brightness: Float) {
        val activity = context as? Activity
        val layoutParams = activity?.window?.attributes
        layoutParams?.screenBrightness = brightness
        // The attributes must be reassigned to the window. Changing the returned object alone does
        // not take effect.
        activity?.window?.attributes = layoutParams
    }

    val context = LocalContext.current
    // Keyed on useHrvAnalysis, so toggling it restarts the algorithm. Without HRV analysis nothing
    // else triggers the alarm, so it is started here directly.
    LaunchedEffect(useHrvAnalysis) {
        viewModel.startAlgorithm()
        if (!useHrvAnalysis) {
            viewModel.startAlarm()
        }
    }
    LaunchedEffect(isDimmed) {
        // 10% = 0.1f, Full = -1f
        val targetBrightness = if (isDimmed) 0.1f else -1f
        setBrightness(context, targetBrightness)
    }

    // --- User Feedback State ---
    var userAccuracy by remember { mutableStateOf<Boolean?>(null) } // null = no answer, true = accurate, false = not accurate
    // These answers share the null convention of userAccuracy: null means unanswered.
    var intenseActivity by remember { mutableStateOf<Boolean?>(null) }
    var easyWakeUp by remember { mutableStateOf<Boolean?>(null) }
    var isEnvironmentPeaceful by remember { mutableStateOf<Boolean?>(null) }
    var userFeeling by remember { mutableIntStateOf(-1) } // -1 = no answer, 0 = bad, 1 = good

    BackHandler {
        // napState is read when back is pressed, so the decision uses the latest recomposed state.
        val currentState = napState
        when (currentState) {
            NapState.NAP_ENDED -> {
                showFeedbackDialog = false
                // Reports the id of the newest stored sleep record, or null when none has been
                // saved yet.
                onExit(sleepDataRepo.sleepData.value.lastOrNull()?.id)
            }
            else -> {
                // Any state other than NAP_ENDED asks for confirmation instead of leaving mid-nap.
                showExitDialog = true
            }
        }
    }

    // Title of the post-nap feedback dialog; shrinks the heading until it fits on one line
    val feedbackDialogTitle: @Composable () -> Unit = {
        var titleFontSize by remember { mutableStateOf(18.sp) }
        var isMaxFontSizeFound by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Post-Nap Feedback",
                fontSize = titleFontSize,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
                onTextLayout = remember {
                    { textLayoutResult ->
                        if (textLayoutResult.hasVisualOverflow && !isMaxFontSizeFound) {
                            // Each layout pass that still overflows steps the size down by 1 sp
                            // and recomposes. From 18 sp, a title that first fits at 15 sp takes
                            // three shrinking passes. There is no lower bound, so the loop ends
                            // only once some size fits.
                            titleFontSize = titleFontSize.value.minus(1f).sp
                        } else {
                            // The first pass that does not overflow latches the current size.
                            // After that, a later overflow (for example after rotation) no longer
                            // shrinks the title.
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
}
