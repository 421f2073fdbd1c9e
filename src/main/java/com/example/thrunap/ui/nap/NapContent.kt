/*
 * Draws the nap screen for the current NapState. It keeps its own animation clocks and never
 * changes the nap state. Callers pass in state, sensor readings and callbacks. Several
 * LaunchedEffect blocks, each keyed on napState and some of the inputs, drive the shared
 * Animatable values and the dots string, and are cancelled and restarted when a key changes.
 * Drawing code only reads those values, so the dial arc, the breathing halo and the heart pulse
 * move on their own timers. Every user action goes straight out through a callback.
 */
package com.example.thrunap.ui.nap

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.ble.HeartRateData
import kotlinx.coroutines.delay

// Main nap screen: the title, the timer dial with its arc, the guided breathing controls,
// the status line, and the heart rate or the waiting text.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NapContent(
    napState: NapState,
    timeLeft: Long,
    totalDurationMinutes: Int,
    heartRateData: HeartRateData?,
    onAlarmAction: () -> Unit,
    onCancel: () -> Unit,
    onGuidedBreathingToggle: (Boolean) -> Unit,
    onBreathingSpeedChange: (Float) -> Unit,
    onTestVibration: () -> Unit,
    onAlarmTest: () -> Unit,
    useHrvAnalysis: Boolean,
    isRrDataAvailable: Boolean?,
    rrSearchCountdown: Int,
    isCalibrated: Boolean,
    calibrationProgress: Float,
    averageHeartRate: Int?,
    averageRrInterval: Int?,
    specialSensorName: String?,
    targetBpm: Int?,
    guidedBreathingEnabled: Boolean,
    breathingSpeed: Float // In seconds
) {
    // Arc progress from 0 to 1. It is driven by the SLEEPING timer below, not by timeLeft, so the
    // arc and the digital countdown run on separate clocks.
    val progressAnimatable = remember { Animatable(0f) }
    // Scale factor for the breathing halo. 1 is the resting size and 1.6 is full inhale.
    val breathingAnimatable = remember { Animatable(1f) }
    // Scale of the heart icon. It rests at 1 and only moves during a pulse.
    val heartScaleAnimatable = remember { Animatable(1f) }

    // Animated ellipsis shared by every "waiting" style row, so they all tick in step.
    var dots by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        while (true) {
            // Every 500 ms the string grows by one dot, and after three dots it resets. The cycle
            // "" → "." → ".." → "..." → "" takes 2 s. The loop ends only when NapContent leaves
            // composition.
            delay(500)
            dots = if (dots.length >= 3) "" else "$dots."
        }
    }

    // The ALARM start is taken when the state turns to ALARM, so ALARM DURATION counts from 0.
    val alarmStartTime = remember(napState) {
        // Because remember is keyed on napState, this runs again on every state change. Only ALARM
        // gets a real timestamp; every other state stores 0.
        if (napState == NapState.ALARM) {
            System.currentTimeMillis()
        } else {
            0L
        }
    }
    // Milliseconds since the alarm started. It is not cleared on leaving ALARM, but it is only
    // shown while in ALARM.
    var alarmTimeElapsed by remember { mutableLongStateOf(0L) }
    LaunchedEffect(napState, alarmStartTime) {
        // Both keys change together on entering ALARM, so the old loop is cancelled and a new one
        // starts from the fresh timestamp. Any other state leaves the effect idle, with no
        // ticking.
        if (napState == NapState.ALARM) {
            while (true) {
                // Refreshed every 100 ms, so the on-screen seconds change at most 100 ms late.
                alarmTimeElapsed = System.currentTimeMillis() - alarmStartTime
                delay(100)
            }
        }
    }

    // The SLEEPING arc runs from 0 over the full nap length, started once when sleep begins.
    LaunchedEffect(napState) {
        if (napState == NapState.SLEEPING) {
            // The arc always starts empty and fills linearly over the whole nap. For a 20-minute
            // nap the tween lasts 20 * 60 * 1000 = 1,200,000 ms. Only napState is a key, so a
            // later change to totalDurationMinutes does not restart the arc.
            progressAnimatable.snapTo(0f)
            progressAnimatable.animateTo(
                1f,
                animationSpec = tween(totalDurationMinutes * 60 * 1000, easing = LinearEasing)
            )
        } else if (napState == NapState.ALARM) {
            // ALARM jumps straight to a full arc. The draw code also forces 360° in ALARM.
            progressAnimatable.snapTo(1f)
        } else {
            // Every other state resets the arc, so the next SLEEPING phase starts from zero.
            progressAnimatable.snapTo(0f)
        }
    }

    LaunchedEffect(napState, guidedBreathingEnabled, breathingSpeed) {
        // Changing breathingSpeed or the switch cancels the running cycle. The halo then restarts
        // from rest (1f) with the new timing.
        if (napState == NapState.SETTLING && guidedBreathingEnabled) {
            // Initial rest
            breathingAnimatable.snapTo(1f)

            // Each half breath lasts breathingSpeed.toInt() seconds, so fractions are dropped. For
            // example, 10.7 gives 10,000 ms to inhale to 1.6 and 10,000 ms to exhale back to 1.
            // The loop runs until a key changes or the state leaves SETTLING.
            while (true) {
                // Inhale
                breathingAnimatable.animateTo(
                    targetValue = 1.6f,
                    animationSpec = tween(breathingSpeed.toInt() * 1000, easing = LinearEasing)
                )
                // Exhale
                breathingAnimatable.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(breathingSpeed.toInt() * 1000, easing = LinearEasing)
                )
            }
        } else {
            // With breathing off, or outside SETTLING, the halo is held at rest. It is also not
            // drawn in those cases.
            breathingAnimatable.snapTo(1f)
        }
    }

    // Read inside the Canvas draw block, so each animation frame redraws the arc without
    // recomposing the layout.
    val progressState = progressAnimatable.asState()

    LaunchedEffect(heartRateData) {
        // A new heartRateData value restarts this effect and cancels any pulse still running. The
        // next pulse then continues from the current scale instead of jumping.
        if (heartRateData != null) {
            heartScaleAnimatable.animateFor(1000) // One pulse per heart rate update
        }
    }

    val heartScaleState = heartScaleAnimatable.asState()

    // In ALARM the bar silences the alarm through onAlarmAction; otherwise it asks onCancel.
    Scaffold(bottomBar = {
        NapActionBar(napState, onAlarmAction, {}, { if (it) onCancel() }, remember { MutableInteractionSource() })
    }) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Column(modifier = Modifier.height(68.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                val title = when (napState) {
                    NapState.SETTLING -> "SETTLING DOWN"
                    NapState.ALARM -> "WAKE UP!"
                    else -> "POWER NAP"
                }

                // Pink marks the alarm in the title, timer, label, arc and heart icon.
                val titleColor = if (napState == NapState.ALARM) Color(0xFFE91E63) else Color.White

                Text(
                    text = title,
                    color = titleColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.pointerInput(napState) {
                        // Keyed on napState, so the block restarts and installs the handler in
                        // ALARM.
                        if (napState == NapState.ALARM) {
                            // lastTap lives inside this pointerInput block, so it starts at 0 each
                            // time the block restarts on a napState change.
                            var lastTap = 0L
                            detectTapGestures { offset ->
                                val now = System.currentTimeMillis()
                                // Two taps on the left half of the title, less than 1000 ms apart,
                                // call onTestVibration. The size here is the title's pixel width,
                                // split with integer division (300 px → left when x < 150).
                                // lastTap is updated on every tap, so three quick taps fire twice.
                                if (offset.x < size.width / 2 && now - lastTap < 1000) {
                                    onTestVibration()
                                }
                                lastTap = now
                            }
                        }
                    }
                )
                // During SETTLING the subtitle is the waiting line. The fixed-width dots Text
                // keeps the label from shifting as the dot count changes.
                if (napState == NapState.SETTLING) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Waiting for sleep detection", color = Color.Gray, fontSize = 14.sp)
                        Text(text = dots, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.width(20.dp))
                    }
                } else {
                    // SLEEPING, and any other state except SETTLING and ALARM, shows the planned
                    // nap length in minutes.
                    val subtext = if (napState == NapState.ALARM) "Time to wake up!" else "$totalDurationMinutes min"
                    Text(text = subtext, color = Color.Gray, fontSize = 14.sp)
                }
            }

            Spacer(modifier = Modifier.height(0.dp))

            // The 360 dp box has room for the breathing halo at full inhale. Its drawn radius of
            // 100 dp scaled by 1.6 gives 160 dp, inside the 180 dp half-width.
            Box(
                modifier = Modifier.size(360.dp),
                contentAlignment = Alignment.Center
            ) {
                // Breathing Circle Background (Softly pulsing gradient circle)
                if (napState == NapState.SETTLING && guidedBreathingEnabled) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Scale is applied in the graphics layer, so each breathing frame
                                // only changes the layer transform. The gradient itself is built
                                // at radius 100 dp.
                                scaleX = breathingAnimatable.value
                                scaleY = breathingAnimatable.value
                            }
                            .drawBehind {
                                val breathingGradient = Brush.radialGradient(
                                    0.0f to Color(0xFF00BCD4).copy(alpha = 0.8f),
                                    0.5f to Color(0xFF00BCD4).copy(alpha = 0.4f),
                                    1.0f to Color.Transparent,
                                    center = center,
                                    radius = 100.dp.toPx()
                                )
                                drawCircle(
                                    brush = breathingGradient,
                                    radius = 100.dp.toPx(),
                                    center = center
                                )
                            }
                    )
                }

                // The radius equals half the 250 dp canvas, so the ring's centerline lies on the
                // canvas edge.
                Canvas(modifier = Modifier.size(250.dp)) {
                    val strokeWidth = 8.dp.toPx()
                    val radius = 125.dp.toPx()

                    // A 9 dp near-black ring is drawn first, under the 8 dp gray track, leaving a
                    // 0.5 dp dark edge on each side.
                    drawCircle(
                        color = Color(0xFF121212),
                        radius = radius,
                        center = center,
                        style = Stroke(width = 9.dp.toPx())
                    )
                    drawCircle(
                        color = Color.DarkGray,
                        radius = radius,
                        center = center,
                        style = Stroke(width = strokeWidth)
                    )

                    // In SETTLING only the empty track is drawn.
                    if (napState == NapState.SLEEPING || napState == NapState.ALARM) {
                        val progressColor = Color(if (napState == NapState.ALARM) 0xFFE91E63 else 0xFF00BCD4)
                        // Full circle during the ALARM phase
                        val sweep = if (napState == NapState.ALARM) 360f else 360f * progressState.value
                        // The arc starts at -90°, which is 12 o'clock, and sweeps clockwise. A
                        // progress of 0.25 gives 90°, ending at 3 o'clock.
                        drawArc(
                            color = progressColor,
                            startAngle = -90f,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = Offset(center.x - radius, center.y - radius),
                            size = Size(radius * 2, radius * 2),
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                        )
                    }
                }

                if (napState == NapState.SETTLING) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "GUIDED BREATHING",
                            color = Color.Gray,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        val accentColor = Color(0xFF00BCD4)
                        // The switch only reports the new value through onGuidedBreathingToggle.
                        // Its position follows guidedBreathingEnabled from the caller.
                        Switch(
                            checked = guidedBreathingEnabled,
                            onCheckedChange = onGuidedBreathingToggle,
                            modifier = Modifier.scale(0.8f),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = accentColor,
                                checkedTrackColor = accentColor.copy(alpha = 0.5f)
                            )
                        )
                        // Custom thumb: filled dot with a thin surface-colored ring
                        Slider(
                            value = 22f - breathingSpeed,
                            onValueChange = { onBreathingSpeedChange(22f - it) },
                            modifier = Modifier
                                .width(200.dp)
                                .height(44.dp),
                            enabled = guidedBreathingEnabled,
                            steps = 4,
                            valueRange = 4f..14f, // Inverse of 8f..18f
                            colors = SliderDefaults.colors(
                                activeTrackColor = accentColor,
                                inactiveTrackColor = accentColor.copy(alpha = 0.24f)
                            ),
                            thumb = {
                                val surfaceColor = MaterialTheme.colorScheme.surface
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .background(surfaceColor, CircleShape)
                                        .padding(0.1.dp) // Border width
                                        .background(accentColor, CircleShape)
                                )
                            }
                        )
                    }
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // In ALARM the time counts up from the alarm start. Otherwise it shows the
                        // caller's remaining time.
                        Text(
                            text = if (napState == NapState.ALARM) formatTime(alarmTimeElapsed) else formatTime(timeLeft),
                            color = if (napState == NapState.ALARM) Color(0xFFE91E63) else Color.White,
                            fontSize = 48.sp,
                            fontWeight = FontWeight.Light
                        )
                        if (napState == NapState.ALARM) {
                            Text(
                                "ALARM DURATION",
                                color = Color(0xFFE91E63).copy(alpha = 0.7f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Calm Status Area
            Box(modifier = Modifier.height(80.dp).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                if (napState == NapState.SETTLING) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The first matching case wins. With HRV on, RR availability not yet known
                        // and a countdown of 7, it shows "Stabilizing RR data flow: 7s". Once that
                        // is resolved and calibration is at 0.42, it shows "Calibrating baseline:
                        // 42%". isRrDataAvailable being null stands for "not yet known".
                        val statusMsg = when {
                            useHrvAnalysis && isRrDataAvailable == null -> "Stabilizing RR data flow: ${rrSearchCountdown}s"
                            !useHrvAnalysis && heartRateData == null -> "Acquiring heart rate"
                            !isCalibrated -> "Calibrating baseline: ${(calibrationProgress * 100).toInt()}%"
                            else -> "Monitoring vitals"
                        }
                        // Dots appear after the RR countdown reaches 0, while heart rate is still
                        // being acquired without HRV, and once calibrated. They stay hidden while
                        // the countdown number or the calibration percentage is shown.
                        val showDots = (useHrvAnalysis && isRrDataAvailable == null && rrSearchCountdown == 0) ||
                                (!useHrvAnalysis && heartRateData == null) || isCalibrated

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = statusMsg, color = Color.Gray, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            if (showDots) {
                                Text(text = dots, color = Color.Gray, fontSize = 16.sp, modifier = Modifier.width(24.dp))
                            }
                        }

                        // Sensor alert, only while calibrating HRV with a special sensor
                        if (useHrvAnalysis && specialSensorName != null && !isCalibrated) {
                            // Keyed on the sensor name, so a different sensor restarts the
                            // fitting. The fitting also restarts from 12 sp if this alert leaves
                            // composition and comes back.
                            var messageFontSize by remember(specialSensorName) { mutableStateOf(12.sp) }
                            var isMaxFontSizeFound by remember(specialSensorName) { mutableStateOf(false) }

                            // Until a font size is fixed, a zero-length tween keeps the text fully
                            // transparent while it is laid out. After that, a low-stiffness bouncy
                            // spring reveals it.
                            val revealProgress by animateFloatAsState(
                                targetValue = if (isMaxFontSizeFound) 1f else 0f,
                                animationSpec = if (isMaxFontSizeFound) spring(
                                    dampingRatio = Spring.DampingRatioMediumBouncy,
                                    stiffness = Spring.StiffnessLow
                                ) else tween(0), // Invisible but layouted initially
                                label = "messagePop"
                            )

                            // The sensor name is placed as given in front of a fixed explanation.
                            val fullMessage = "$specialSensorName sensor detected: Please keep your wrist still. This sensor pauses HRV transmission during movement to ensure data accuracy."

                            Text(
                                text = fullMessage,
                                color = Color(0xFF00BCD4).copy(alpha = revealProgress * 0.8f),
                                fontSize = messageFontSize,
                                lineHeight = (messageFontSize.value * 1.1f).sp,
                                textAlign = TextAlign.Center,
                                maxLines = 3,
                                onTextLayout = { textLayoutResult ->
                                    if (!isMaxFontSizeFound) {
                                        // The font size is found by layout feedback. Each change
                                        // to messageFontSize causes a new layout, and this
                                        // callback runs again. The text grows by 0.1 sp per pass
                                        // from 12 sp, which can take about 80 passes to reach 20
                                        // sp.
                                        val isTooLarge = textLayoutResult.lineCount > 3 || textLayoutResult.hasVisualOverflow
                                        if (isTooLarge) {
                                            // On the first layout that overflows the three lines,
                                            // the size steps back by one increment, the last size
                                            // that fit, and the search stops.
                                            messageFontSize = (messageFontSize.value - 0.1f).sp
                                            isMaxFontSizeFound = true
                                        } else {
                                            // If the text never overflows, growth stops once the
                                            // size reaches 20 sp.
                                            if (messageFontSize < 20.sp) {
                                                messageFontSize = (messageFontSize.value + 0.1f).sp
                                            } else {
                                                isMaxFontSizeFound = true
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .padding(start = 16.dp, top = 4.dp, end = 16.dp)
                                    .graphicsLayer {
                                        // Alpha and scale move together, from 95% size and
                                        // invisible to full size and visible. The text color's
                                        // alpha (revealProgress * 0.8) also fades it, so the two
                                        // combine.
                                        alpha = revealProgress
                                        scaleX = 0.95f + (revealProgress * 0.05f)
                                        scaleY = 0.95f + (revealProgress * 0.05f)
                                    },
                                style = LocalTextStyle.current.copy(
                                    hyphens = Hyphens.Auto
                                )
                            )
                        }

                        // Target Range
                        if (isCalibrated && targetBpm != null) {
                            // Shown only once calibration is done and the caller supplies a
                            // target.
                            Text(
                                text = "(Target: < $targetBpm BPM)",
                                color = Color.Gray,
                                fontSize = 13.sp
                            )
                        }
                    }
                } else if (napState == NapState.SLEEPING) {
                    // Rings the alarm at once, to test it
                    TextButton(onClick = onAlarmTest) { Text("Alarm test", color = Color.Gray, fontSize = 14.sp) }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The heart rate row does not depend on napState, so it appears in every state.
            if (heartRateData == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Waiting for heart rate", color = Color.Gray, fontSize = 14.sp)
                    Text(text = dots, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.width(18.dp))
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = null,
                        tint = Color(0xFFE91E63),
                        modifier = Modifier.size(32.dp).graphicsLayer {
                            // Follows the pulse Animatable, beating once per heart rate update.
                            scaleX = heartScaleState.value
                            scaleY = heartScaleState.value
                        }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "${heartRateData.heartRate} BPM",
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // With HRV analysis the secondary line shows the average RR interval.
                        // Otherwise it shows the average heart rate. Null averages fall back to an
                        // "acquiring" row with dots.
                        if (useHrvAnalysis) {
                            if (averageRrInterval != null) {
                                Text("RR: $averageRrInterval ms (avg)", color = Color.Gray, fontSize = 14.sp)
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("RR: acquiring", color = Color.Gray, fontSize = 14.sp)
                                    Text(text = dots, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.width(18.dp))
                                }
                            }
                        } else {
                            if (averageHeartRate != null) {
                                Text("BPM: $averageHeartRate (avg)", color = Color.Gray, fontSize = 14.sp)
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("BPM: acquiring", color = Color.Gray, fontSize = 14.sp)
                                    Text(text = dots, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.width(18.dp))
                                }
                            }
                        }
                    }
                }
            }

        }
    }

}

// Animate the heart pulse effect.
private suspend fun Animatable<Float, *>.animateFor(ms: Int) {
    // The pulse is split evenly: for ms = 1000 the scale rises to 1.1 over 500 ms and returns to 1
    // over 500 ms. Integer division drops the remainder, so 1001 also gives 500 + 500.
    animateTo(1.1f, animationSpec = tween(ms/2))
    animateTo(1f, animationSpec = tween(ms/2))
}
