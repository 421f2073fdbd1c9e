package com.example.thrunap.ui.trend

// Averages over naps of 10 minutes or more; null where no such nap has the value.
data class TrendStats(
    val avgOnsetLatencyMinutes: Double?,
    val avgHeartRate: Double?,
    val avgWakeUpActionDurationSeconds: Double?,
    val avgHrvScore: Double?,
    val avgHrvChange: Double?,
    val avgDurationMinutes: Double?,
    val avgDeepSleepMinutes: Double?,
    val totalNaps: Int,
    val totalNapsIncludingShort: Int
)
