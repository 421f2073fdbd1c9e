/*
 * Builds a fake 40-minute nap, stores it in the activity's database and then shows a toast. A
 * per-second heart-rate trace is interpolated from a fixed profile with jitter, and RR intervals
 * are derived from it. The other NapLog fields are fixed values.
 */
package com.example.thrunap

import android.widget.Toast
import com.example.thrunap.data.local.NapLog

suspend fun MainActivity.generateMockNap() {
        val now = System.currentTimeMillis()
        // Epoch milliseconds: the nap starts an hour back and ends 40 minutes later, 20 minutes
        // before now.
        val start = now - 60 * 60 * 1000 // 1 hour ago
        val end = start + 40 * 60 * 1000 // 40 mins later
        val asleep = start + 10 * 60 * 1000
        
        val history = mutableListOf<Int>()
        // Pairs are (second into nap, bpm); the last point at 2400 s matches the 2400 samples
        // built below.
        val profileTargets = listOf(
            0 to 76.0, 600 to 70.0, 1200 to 68.0, 1800 to 60.0, 2400 to 75.0
        )
        for (t in 0 until 40 * 60) {
            // Linear interpolation between the surrounding profile points
            var target = profileTargets.last().second
            for (i in 0 until profileTargets.size - 1) {
                val startPoint = profileTargets[i]
                val endPoint = profileTargets[i+1]
                if (t >= startPoint.first && t < endPoint.first) {
                    // Example: t = 300 lies in 0..600, so progress is 0.5 and target is 76 + (70 -
                    // 76) * 0.5 = 73.
                    val progress = (t - startPoint.first).toDouble() / (endPoint.first - startPoint.first)
                    target = startPoint.second + (endPoint.second - startPoint.second) * progress
                    break
                }
            }
            // Noise spans -0.8 to 0.8 bpm, and toInt truncates, so 73.6 is stored as 73.
            val noise = (Math.random() * 1.6 - 0.8)
            history.add((target + noise).toInt())
        }

        // Each RR value is 60000 / bpm in milliseconds (integer division) plus up to ±20 ms; 60
        // bpm gives about 1000.
        val rrHistory = history.map { hr ->
            val base = 60000 / hr
            (base + (Math.random() * 40 - 20)).toInt()
        }

        // Summary fields are constants and are not computed from the samples.
        val mockLog = NapLog(
            startTime = start,
            endTime = end,
            durationMillis = 40 * 60 * 1000,
            detectedSleepTime = asleep,
            averageHeartRate = 68.0,
            hrvScore = 45.0,
            hrvChange = 12.5,
            heartRateSamples = history,
            rrIntervalSamples = rrHistory,
            notes = "MOCK CYCLIC NAP",
            baselineBpm = 75.0,
            targetBpm = 68,
            sessionLog = "MOCK TIMELINE: Settling -> Light -> Deep -> REM",
            sensorInfo = "Scientific Mock (RR)",
            settingsSummary = "Nap: 30min, Safety: 42min, Sens: 0.92, Calib: 90s, HRV: true",
            systemInfo = "Device: MOCK Android, Android: 14 (API 34)",
            signalQuality = "Avg RSSI: -65dBm, Packet Reliability: 99.8%",
            userAccuracy = true,
            intenseActivity = false,
            easyWakeUp = true,
            isEnvironmentPeaceful = true,
            userFeeling = 4,
            alarmDurationMillis = 15000L,
            wakeUpTrigger = "Smart Wakeup",
            wasDurationAdapted = true,
            deepSleepMinutes = 12,
            baselineHrv = 40.0,
            smartWakeupReason = "Natural HR Rise"
        )
        // The toast comes after the insert, so it is skipped if the insert throws.
        database.napDao().insertNapLog(mockLog)
        Toast.makeText(this, "Mock Nap Generated!", Toast.LENGTH_SHORT).show()
    }
