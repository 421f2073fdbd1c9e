/*
 * Draws a nap's heart-rate samples as a connected line over its RR-interval samples as dots in a
 * 100 dp canvas. Each series is scaled to its own padded min–max range and spread evenly across
 * the full width. A preview shows the nap detail layout with a sample record. Two helpers turn
 * milliseconds into text: one through a locale-dependent date pattern, the other into hours and
 * minutes.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.ui.theme.ThruNapTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

// The heart-rate and RR-interval graph, the
// preview of the nap detail screen, and the helpers that format dates and durations.
@Composable
fun HeartRateAndRrGraph(
    hrSamples: List<Int>,
    rrSamples: List<Int>
) {
    // The placeholder appears only when both lists are empty; if either has data, the canvas is
    // drawn and the empty series simply draws nothing.
    if (hrSamples.isEmpty() && rrSamples.isEmpty()) {
        Box(modifier = Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
            Text("No data available", color = Color.Gray, fontSize = 12.sp)
        }
        return
    }

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
    ) {
        val width = size.width
        val height = size.height

        // Draw background grid lines
        val numHorizontalLines = 4
        val gridPadding = height / numHorizontalLines
        // The range 0..4 is inclusive, so it draws five lines from the top edge to the bottom
        // edge, splitting the height into quarters.
        for (i in 0..numHorizontalLines) {
            val y = i * gridPadding
            drawLine(
                color = Color.DarkGray.copy(alpha = 0.2f),
                start = Offset(0f, y),
                end = Offset(width, y),
                strokeWidth = 1f
            )
        }

        // Vertical scale bounds for Heart Rate (primary trend line)
        val minHr = (hrSamples.minOrNull() ?: 40) - 5f
        // The 5 bpm padding on each side keeps the extremes off the edges. For example, samples
        // 60..68 scale over 55..73, a range of 18. The fallbacks apply only to an empty list,
        // which then draws no line.
        val maxHr = (hrSamples.maxOrNull() ?: 100) + 5f
        val rangeHr = max(maxHr - minHr, 1f)

        // The first sample lands at x = 0 and the last at the right edge. With 8 samples on a 400
        // px width, the step is about 57.1 px. A single sample sits at x = 0 because its index is
        // 0.
        val xStepHr = if (hrSamples.size > 1) width / (hrSamples.size - 1) else width

        // Vertical scale bounds for RR intervals (scatter marks)
        val minRr = (rrSamples.minOrNull() ?: 600) - 50f
        val maxRr = (rrSamples.maxOrNull() ?: 1200) + 50f
        val rangeRr = max(maxRr - minRr, 1f)

        val xStepRr = if (rrSamples.size > 1) width / (rrSamples.size - 1) else width

        // Draw RR intervals scatter dots under the line
        rrSamples.forEachIndexed { index, rrValue ->
            val x = index * xStepRr
            // Canvas y grows downward, so subtracting from height puts larger values higher.
            // Samples 940..945 scale over 890..995, so 940 maps to (940 - 890) / 105 ≈ 0.476,
            // giving y ≈ 0.524 × height.
            val y = height - ((rrValue - minRr) / rangeRr) * height
            drawCircle(
                color = Color(0xFF03DAC6), // Teal
                radius = 3.5f,
                center = Offset(x, y)
            )
        }

        // Draw Heart Rate line
        if (hrSamples.isNotEmpty()) {
            // The line is drawn after the dots so that it paints over them.
            val path = Path()
            hrSamples.forEachIndexed { index, hrValue ->
                val x = index * xStepHr
                val y = height - ((hrValue - minHr) / rangeHr) * height
                // The first sample starts the path and each later one extends it, giving one
                // unbroken polyline.
                if (index == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }

            drawPath(
                path = path,
                color = Color(0xFFCF6679),
                style = Stroke(width = 3f)
            )
        }
    }
}

@Composable
@Preview(showBackground = true)
fun NapDetailScreenPreview() {
    // Shows the static detail layout kept with the singletons, with its sample record.
    ThruNapTheme {
        ComposableSingletonsNapDetailScreenKt.napDetailPreviewLayout()
    }
}

fun formatDateOnly(timestamp: Long, pattern: String): String {
    // A new formatter is made on each call, using the device's default locale and time zone.
    val sdf = SimpleDateFormat(pattern, Locale.getDefault())
    return sdf.format(Date(timestamp))
}

fun formatDuration(millis: Long): String {
    // Integer division drops the remainder and all seconds. For example, 3,300,000 ms gives 0
    // hours and 55 minutes, so the result is "55 min". An input of 115 minutes gives "1h 55 min".
    val hours = millis / (60 * 60 * 1000)
    val minutes = (millis % (60 * 60 * 1000)) / (60 * 1000)
    return if (hours > 0) {
        "${hours}h ${minutes} min"
    } else {
        "${minutes} min"
    }
}
