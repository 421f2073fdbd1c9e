/*
 * Turns a list of RR intervals into a rolling standard-deviation series and draws it as a 60 dp
 * Compose line chart. The series is remembered per input list, so it is recomputed only when
 * rrSamples changes, while the Canvas rescales it on each draw.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.sqrt

// Trend graph of heart-rate variability computed from RR samples. It draws a
// message when there are too few samples, and otherwise a line chart over grid lines.
@Composable
fun HrvTrendGraph(rrSamples: List<Int>) {
    // A full window needs 20 samples; below that no point exists.
    if (rrSamples.size < 20) {
        Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
            Text("Insufficient RR data for HRV trend", color = Color.Gray, fontSize = 12.sp)
        }
        return
    }

    // Compute rolling standard deviation over a sliding window
    val hrvPoints = remember(rrSamples) {
        val windowSize = 20
        val points = mutableListOf<Double>()
        // Windows overlap by one step, giving size minus 19 points: 25 samples yield 6.
        for (i in 0..rrSamples.size - windowSize) {
            val window = rrSamples.subList(i, i + windowSize)
            val mean = window.average()
            val sumSq = window.sumOf { (it - mean) * (it - mean) }
            // Divides by the window size, so this is the population deviation.
            points.add(sqrt(sumSq / windowSize))
        }
        points
    }

    Canvas(Modifier.fillMaxWidth().height(60.dp)) {
        val width = size.width
        val height = size.height
        // Pads the scale 10% below the lowest and above the highest point.
        val minVal = (hrvPoints.minOrNull() ?: 0.0).toFloat() * 0.9f
        val maxVal = (hrvPoints.maxOrNull() ?: 100.0).toFloat() * 1.1f
        // When every value is zero, range would be 0; the floor of 1 keeps the division finite.
        val range = max(maxVal - minVal, 1f)

        // A single point gives a divisor of 1, placing it at x 0.
        val xStep = width / max(hrvPoints.size - 1, 1)

        // Draw grid
        for (i in 0..2) {
            // Lines fall at the top, middle and bottom.
            val y = i * (height / 2f)
            drawLine(Color.DarkGray.copy(alpha=0.1f), Offset(0f, y), Offset(width, y), strokeWidth = 1f)
        }

        val hrvPath = Path()
        hrvPoints.forEachIndexed { i, point ->
            val x = i * xStep
            // Canvas y grows downward, so values are flipped and higher deviation draws higher.
            val y = height - ((point.toFloat() - minVal) / range * height)
            if (i == 0) hrvPath.moveTo(x, y) else hrvPath.lineTo(x, y)
        }
        drawPath(hrvPath, Color(0xFF64B5F6), style = Stroke(width = 4f))
    }
}
