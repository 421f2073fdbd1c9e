/*
 * Draws a horizontal timeline for one nap, split at the onset time into two gradient bars, each
 * labelled with its length in whole minutes. When there is no usable onset, one bar spans the full
 * width instead. The bars are sized in proportion to elapsed time, and a baseline is drawn under
 * them.
 */
package com.example.thrunap.ui.history

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

@Composable
fun SleepStagesGraph(startTime: Long, endTime: Long, onsetTime: Long?) {
    // Remembered so that the same native Paint objects are reused on every redraw rather than
    // rebuilt each frame; the two paints differ only in colour.
    val textPaintWhite = remember {
        Paint().apply {
            color = android.graphics.Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = 32f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    val textPaintBlack = remember {
        Paint().apply {
            color = android.graphics.Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = 32f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    Canvas(modifier = Modifier.fillMaxWidth().height(80.dp)) {
        val w = size.width
        val h = size.height
        val totalDuration = endTime - startTime

        // An end at or before the start would give a zero or negative scale, so nothing at all is
        // drawn, not even the baseline.
        if (totalDuration <= 0) return@Canvas

        // Splitting needs an onset strictly inside the interval; null or an onset at or outside
        // either end falls through to the single-bar branch.
        if (onsetTime != null && onsetTime > startTime && onsetTime < endTime) {
            val sleepDuration = onsetTime - startTime
            // Minutes are truncated by integer division, and awakeMins is the difference of the
            // truncated totals. For example, a 60-minute span with onset at 15 minutes gives
            // sleepMins 15 and awakeMins 45.
            val totalMins = (totalDuration / 60000).toInt()
            val sleepMins = (sleepDuration / 60000).toInt()
            val awakeMins = totalMins - sleepMins
            // Width follows the elapsed fraction: in that example the scale is 0.25, so on a 400
            // px canvas sleepWidth is 100.
            val scaleFactor = sleepDuration.toFloat() / totalDuration
            val sleepWidth = w * scaleFactor

            // Gradient bar for the time before onset
            val gradSleep = Brush.verticalGradient(
                colors = listOf(Color(0xFFBB86FC).copy(alpha = 0.5f), Color(0xFFBB86FC))
            )
            drawRect(
                brush = gradSleep,
                topLeft = Offset(0f, h * 0.2f),
                size = Size(sleepWidth, h * 0.8f)
            )

            // A label is drawn only when its segment is wider than 40 dp, so text does not spill
            // out of a narrow bar.
            if (sleepWidth > 40.dp.toPx()) {
                drawContext.canvas.nativeCanvas.drawText("$sleepMins min", sleepWidth / 2, h * 0.65f, textPaintBlack)
            }

            // Gradient bar for the time after onset
            val gradAwake = Brush.verticalGradient(
                colors = listOf(Color(0xFF6200EE).copy(alpha = 0.5f), Color(0xFF6200EE))
            )
            // This bar starts at 0.1h rather than 0.2h, so it stands taller; both bars end on the
            // bottom edge.
            drawRect(
                brush = gradAwake,
                topLeft = Offset(sleepWidth, h * 0.1f),
                size = Size(w - sleepWidth, h * 0.9f)
            )

            if (w - sleepWidth > 40.dp.toPx()) {
                drawContext.canvas.nativeCanvas.drawText("$awakeMins min", sleepWidth + (w - sleepWidth) / 2, h * 0.6f, textPaintWhite)
            }
        } else {
            // No onset: a single bar spans the whole duration
            val gradSleep = Brush.verticalGradient(
                colors = listOf(Color(0xFFBB86FC).copy(alpha = 0.5f), Color(0xFFBB86FC))
            )
            drawRect(
                brush = gradSleep,
                topLeft = Offset(0f, h * 0.2f),
                size = Size(w, h * 0.8f)
            )
            val totalMins = (totalDuration / 60000).toInt()
            // Unlike the split case, this label is drawn at any width.
            drawContext.canvas.nativeCanvas.drawText("$totalMins min", w / 2, h * 0.65f, textPaintBlack)
        }

        // Baseline at the bottom
        drawLine(
            color = Color.DarkGray,
            start = Offset(0f, h),
            end = Offset(w, h),
            strokeWidth = 2f
        )
    }
}
