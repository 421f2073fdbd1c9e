/*
 * Turns heart-rate samples into a sequence of one-minute sleep phases and draws them as a stepped
 * row of rounded blocks on an 80dp canvas. Each block's phase comes from its average heart rate
 * compared with the baseline, but only for blocks that start at or after the sleep onset. The
 * phase list is cached with remember, and the drawing lambda is cached on that list. If there are
 * no samples, a text notice of the same height is shown instead.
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sleep-phase detailed graph: shows a notice when there are no heart-rate samples and
// otherwise draws the phases as rounded blocks on a canvas.

@Composable
fun SleepPhasesDetailedGraph(
    hrSamples: List<Int>,
    rrSamples: List<Int>,
    baselineBpm: Double,
    startTime: Long,
    onsetTime: Long?,
    endTime: Long
) {
    // Without samples there is nothing to average, so the notice replaces the canvas and the
    // function returns before any block math.
    if (hrSamples.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Detailed phases require biometric data",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        return
    }
    
    val totalDuration = endTime - startTime
    // A zero or negative time span draws nothing at all, not even the notice.
    if (totalDuration <= 0L) return
    
    // We will reconstruct 1-minute intervals to draw the colors
    val blockSize = 60 * 1000 // 1 minute blocks
    // Whole minutes only, with a minimum of one. For example, 90 minutes 30 seconds is 5,430,000
    // ms, which gives 90 blocks.
    val numBlocks = (totalDuration / blockSize).toInt().coerceAtLeast(1)
    
    // The phase list is cached across recompositions and recomputed when the samples, the onset,
    // the baseline or the time span change.
    val phases = remember(hrSamples, rrSamples, onsetTime, baselineBpm, startTime, numBlocks) {
        val list = mutableListOf<SleepPhaseType>()
        for (i in 0 until numBlocks) {
            // Block i averages sample indices i*60 up to i*60+59. The last block may hold fewer
            // samples, and the loop stops early when samples run out, so there can be fewer phases
            // than numBlocks.
            val sStart = i * 60 // index in samples
            val sEnd = (sStart + 60).coerceAtMost(hrSamples.size)
            if (sStart >= hrSamples.size) break
            
            val avgHr = hrSamples.subList(sStart, sEnd).average()
            // When onset is null, every block counts as awake and is labelled LIGHT.
            val isSleepBlock = if (onsetTime != null) {
                val bStart = startTime + blockSize.toLong() * i
                bStart >= onsetTime
            } else false
            
            val phase = if (!isSleepBlock) {
                SleepPhaseType.LIGHT
            } else {
                // With a baseline of 60 bpm, an average below 55.2 is DEEP, above 58.8 is REM, and
                // anything from 55.2 to 58.8 is LIGHT.
                when {
                    avgHr < baselineBpm * 0.92 -> SleepPhaseType.DEEP
                    avgHr > baselineBpm * 0.98 -> SleepPhaseType.REM
                    else -> SleepPhaseType.LIGHT
                }
            }
            list.add(phase)
        }
        list
    }
    
    val drawPhasesWithCurve: DrawScope.() -> Unit = remember(phases) {
        {
            // phases always has at least one entry here, because the samples are non-empty and
            // block 0 starts at index 0. This means the division is never by zero.
            val blockWidth = size.width / phases.size
            val h = size.height
            
            phases.forEachIndexed { index, phase ->
                val color = when (phase) {
                    SleepPhaseType.DEEP -> Color(0xFF6200EE)
                    SleepPhaseType.LIGHT -> Color(0xFFBB86FC)
                    // REM uses the same color as LIGHT and is told apart only by its outline style
                    // below.
                    SleepPhaseType.REM -> Color(0xFFBB86FC)
                }
                
                // Relative level of each phase: Deep is lowest, REM highest
                val level = when (phase) {
                    SleepPhaseType.DEEP -> 0.35f
                    SleepPhaseType.LIGHT -> 0.65f
                    SleepPhaseType.REM -> 0.95f
                }
                
                // On a phase change, place the block halfway between the previous and current level
                val blockLevel = if (index > 0 && phases[index - 1] != phase) {
                    val prevLevel = when (phases[index - 1]) {
                        SleepPhaseType.DEEP -> 0.35f
                        SleepPhaseType.LIGHT -> 0.65f
                        SleepPhaseType.REM -> 0.95f
                    }
                    (prevLevel + level) / 2f
                } else level
                
                val blockHeight = h * 0.35f
                
                // The y axis grows downward, so higher levels sit nearer the top. REM at 0.95 has
                // its top at 0.05h, and DEEP at 0.35 has its top at 0.65h, so with a height of
                // 0.35h its bottom lands exactly on the canvas edge.
                val yPos = h - h * blockLevel
                
                // Each block is drawn at 98% of its slot width, which leaves a small gap between
                // neighbours.
                val offsetX = index * blockWidth
                
                if (phase == SleepPhaseType.REM) {
                    // REM blocks are drawn as an outline only so they look empty ("hollow")
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(offsetX, yPos),
                        size = Size(blockWidth * 0.98f, blockHeight),
                        cornerRadius = CornerRadius(6.dp.toPx()),
                        style = Stroke(width = 2.dp.toPx())
                    )
                } else {
                    // We draw block representing phase
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(offsetX, yPos),
                        size = Size(blockWidth * 0.98f, blockHeight),
                        cornerRadius = CornerRadius(6.dp.toPx())
                    )
                }
            }
        }
    }
    
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
        onDraw = drawPhasesWithCurve
    )
}
