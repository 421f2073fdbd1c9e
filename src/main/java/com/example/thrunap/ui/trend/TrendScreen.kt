package com.example.thrunap.ui.trend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun TrendScreen(viewModel: TrendViewModel) {
    val stats by viewModel.trendStats.collectAsState()

    if (stats.totalNaps == 0) {
        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            Text("No naps of 10 minutes or more yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Trends", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        TrendRow("Naps (10 min or more)", "${stats.totalNaps} of ${stats.totalNapsIncludingShort}")
        TrendRow("Avg duration", format(stats.avgDurationMinutes, "min"))
        TrendRow("Avg sleep onset", format(stats.avgOnsetLatencyMinutes, "min"))
        TrendRow("Avg deep sleep", format(stats.avgDeepSleepMinutes, "min"))
        TrendRow("Avg heart rate", format(stats.avgHeartRate, "BPM"))
        TrendRow("Avg HRV", format(stats.avgHrvScore, "ms"))
        TrendRow("Avg HRV change", format(stats.avgHrvChange, "ms"))
        TrendRow("Avg wake-up time", format(stats.avgWakeUpActionDurationSeconds, "s"))
    }
}

@Composable
private fun TrendRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

private fun format(value: Double?, unit: String): String =
    value?.let { String.format(Locale.getDefault(), "%.1f %s", it, unit) } ?: "-"
