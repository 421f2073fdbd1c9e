/*
 * Turns the stored nap logs into average statistics for a trend view. Each list the DAO emits is
 * filtered to naps of at least ten minutes and passed to calculateStats. The result is published
 * as a StateFlow that starts collecting at once and holds an all-null, zero-count value until the
 * first list arrives. The nested Factory supplies the DAO when the ViewModel is built.
 */
package com.example.thrunap.ui.trend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.thrunap.data.local.NapDao
import com.example.thrunap.data.local.NapLog
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.TimeUnit

class TrendViewModel(
    private val napDao: NapDao
) : ViewModel() {

    /**
     * 600,000 ms; shorter naps are left out of every average but still counted in
     * totalNapsIncludingShort.
     */
    private val MIN_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(10)

    val trendStats: StateFlow<TrendStats> = napDao.getAllNapLogs()
        .map { allLogs ->
            val validNaps = allLogs.filter { it.durationMillis >= MIN_DURATION_MILLIS }
            // The unfiltered size is passed so the totals can show how many short naps were
            // dropped.
            calculateStats(validNaps, allLogs.size)
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = TrendStats(
                avgOnsetLatencyMinutes = null,
                avgHeartRate = null,
                avgWakeUpActionDurationSeconds = null,
                avgHrvScore = null,
                avgHrvChange = null,
                avgDurationMinutes = null,
                avgDeepSleepMinutes = null,
                totalNaps = 0,
                totalNapsIncludingShort = 0
            )
        )

    fun calculateStats(validNaps: List<NapLog>, totalCount: Int): TrendStats {
        // With no valid naps every average stays null rather than zero, while the all-log total is
        // still reported.
        if (validNaps.isEmpty()) {
            return TrendStats(
                avgOnsetLatencyMinutes = null,
                avgHeartRate = null,
                avgWakeUpActionDurationSeconds = null,
                avgHrvScore = null,
                avgHrvChange = null,
                avgDurationMinutes = null,
                avgDeepSleepMinutes = null,
                totalNaps = 0,
                totalNapsIncludingShort = totalCount
            )
        }

        // Sleep detected 300,000 ms after start gives 5.0 minutes; naps without a detected time
        // are skipped, not averaged as zero.
        val onsetTimes = validNaps.mapNotNull { log ->
            log.detectedSleepTime?.let { (it - log.startTime).toDouble() / TimeUnit.MINUTES.toMillis(1) }
        }
        
        // Unlike the other averages, naps lacking detection, samples or a baseline add 0.0 here
        // and so pull the average down. With a baseline of 60 the threshold is 55.2, and 180
        // samples below it give 3.0 minutes.
        val deepSleepMinutes = validNaps.map { log ->
            val detectedSleep = log.detectedSleepTime
            val baseline = log.baselineBpm
            if (detectedSleep != null && log.heartRateSamples.isNotEmpty() && baseline != null) {
                // 每秒一筆樣本，從入睡時間點開始取樣
                val stableStartIndex = ((detectedSleep - log.startTime) / 1000).toInt()
                // Integer division truncates, so sleep detected 90,500 ms after start skips the
                // first 90 samples; past the end the list is empty and the nap adds 0.0.
                val stableSamples = log.heartRateSamples.drop(stableStartIndex)

                if (stableSamples.isNotEmpty()) {
                    // 判斷標準：心跳低於安眠基準的 92%
                    val deepThreshold = baseline * 0.92
                    val deepSeconds = stableSamples.count { it < deepThreshold }
                    deepSeconds / 60.0
                } else {
                    0.0
                }
            } else {
                0.0
            }
        }

        val durationsMinutes = validNaps.map { it.durationMillis.toDouble() / TimeUnit.MINUTES.toMillis(1) }
        val averageHrs = validNaps.mapNotNull { it.averageHeartRate }
        val hrvScores = validNaps.mapNotNull { it.hrvScore }
        val hrvChanges = validNaps.mapNotNull { it.hrvChange }

        val wakeUpDurations = validNaps.mapNotNull { log ->
            val duration = log.alarmDurationMillis
            if (duration != null) {
                val endTime = log.startTime + log.durationMillis
                // endTime minus alarmTime equals the alarm duration itself, so 45,000 ms gives
                // 45.0 seconds.
                val alarmTime = endTime - duration
                (endTime - alarmTime).toDouble() / 1000.0
            } else {
                null
            }
        }

        // Each takeIf leaves a field null when no nap supplied that value, instead of averaging an
        // empty list, which would give NaN.
        return TrendStats(
            avgOnsetLatencyMinutes = onsetTimes.takeIf { it.isNotEmpty() }?.average(),
            avgHeartRate = averageHrs.takeIf { it.isNotEmpty() }?.average(),
            avgWakeUpActionDurationSeconds = wakeUpDurations.takeIf { it.isNotEmpty() }?.average(),
            avgHrvScore = hrvScores.takeIf { it.isNotEmpty() }?.average(),
            avgHrvChange = hrvChanges.takeIf { it.isNotEmpty() }?.average(),
            avgDurationMinutes = durationsMinutes.takeIf { it.isNotEmpty() }?.average(),
            totalNaps = validNaps.size,
            avgDeepSleepMinutes = deepSleepMinutes.takeIf { it.isNotEmpty() }?.average(),
            totalNapsIncludingShort = totalCount
        )
    }

    class Factory(
        private val napDao: NapDao
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class falls through to the exception below.
            if (modelClass.isAssignableFrom(TrendViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return TrendViewModel(napDao) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
