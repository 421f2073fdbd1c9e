package com.example.thrunap.data.local

/**
 * Represents a single nap session log.
 *
 * Stores timing information, heart rate data, detected sleep time, and optional metrics.
 *
 * @property id Log ID (0 for new entries).
 * @property startTime Epoch time in milliseconds when the nap tracking began.
 * @property endTime Epoch time in milliseconds when the nap tracking ended.
 * @property durationMillis Total tracking duration in milliseconds.
 * @property detectedSleepTime Detected sleep time (null if none).
 * @property averageHeartRate Average BPM during tracking (null if not available).
 * @property hrvScore HRV score (null if not available).
 * @property hrvChange Change in HRV (null if not available).
 */
data class NapLog(
    val id: Long = 0,
    val startTime: Long,
    val endTime: Long,
    val durationMillis: Long,
    val detectedSleepTime: Long?,
    val averageHeartRate: Double?,
    val hrvScore: Double?,
    val hrvChange: Double? = null,
    val heartRateSamples: List<Int> = emptyList(),
    val rrIntervalSamples: List<Int> = emptyList(),
    val notes: String = "",
    val baselineBpm: Double? = null,
    val targetBpm: Int? = null,
    val sessionLog: String = "",
    val sensorInfo: String = "",
    val settingsSummary: String = "",
    val systemInfo: String = "",
    val signalQuality: String = "",
    val userAccuracy: Boolean? = null,
    val intenseActivity: Boolean? = null,
    val easyWakeUp: Boolean? = null,
    val isEnvironmentPeaceful: Boolean? = null,
    val userFeeling: Int? = null,
    val alarmDurationMillis: Long? = null, // Duration of alarm/wake-up activity
    val wakeUpTrigger: String? = null, // What triggered the wake-up
    val wasDurationAdapted: Boolean = false, // Whether the duration was adapted
    val deepSleepMinutes: Int? = null, // Detected deep sleep time in minutes
    val baselineHrv: Double? = null, // Baseline HRV
    val smartWakeupReason: String? = null // Reason for a smart wake-up
)
