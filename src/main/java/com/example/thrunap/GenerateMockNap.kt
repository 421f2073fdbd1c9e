package com.example.thrunap

import android.widget.Toast
import com.example.thrunap.data.local.NapLog

/**
 * Inserts one fixed-shape 40-minute nap log ending 20 minutes ago, for testing history screens.
 */
suspend fun MainActivity.generateMockNap() {
        val now = System.currentTimeMillis()
        val start = now - 60 * 60 * 1000 // 1 hour ago
        val end = start + 40 * 60 * 1000 // 40 mins later
        val asleep = start + 10 * 60 * 1000
        
        val history = mutableListOf<Int>()
        val profileTargets = listOf(
            0 to 76.0, 600 to 70.0, 1200 to 68.0, 1800 to 60.0, 2400 to 75.0
        )
        // One heart-rate sample per second, so the history holds 2400 entries.
        for (t in 0 until 40 * 60) {
            // Linear interpolation between the surrounding profile points
            var target = profileTargets.last().second
            // Profile points are seconds-to-bpm pairs; at t=900, between 600→70 and 1200→68,
            // progress 0.5 gives 69.
            for (i in 0 until profileTargets.size - 1) {
                val start_p = profileTargets[i]
                val end_p = profileTargets[i+1]
                if (t >= start_p.first && t < end_p.first) {
                    val progress = (t - start_p.first).toDouble() / (end_p.first - start_p.first)
                    target = start_p.second + (end_p.second - start_p.second) * progress
                    break
                }
            }
            // Adds uniform noise in [-0.8, 0.8) bpm before truncating to an integer.
            val noise = (Math.random() * 1.6 - 0.8)
            history.add((target + noise).toInt())
        }

        // Converts bpm to an RR interval in milliseconds, e.g. 60 bpm gives 1000, then jitters by
        // ±20 ms.
        val rrHistory = history.map { hr ->
            val base = 60000 / hr
            (base + (Math.random() * 40 - 20)).toInt()
        }

        val mockLog = NapLog(
            startTimeMillis = start,
            endTimeMillis = end,
            durationMillis = 40 * 60 * 1000,
            asleepAtMillis = asleep,
            baselineHr = 68.0,
            baselineRmssd = 45.0,
            baselineSdnn = 12.5,
            hrDuringNap = history,
            rrDuringNap = rrHistory,
            decisionReason = "MOCK CYCLIC NAP",
            lowestHr = 75.0,
            lowestHrTimeSeconds = 68,
            stageDetail = "MOCK TIMELINE: Settling -> Light -> Deep -> REM",
            algorithmMetrics = "Scientific Mock (RR)",
            runtimeConfig = "Nap: 30min, Safety: 42min, Sens: 0.92, Calib: 90s, HRV: true",
            deviceInfo = "Device: MOCK Android, Android: 14 (API 34)",
            bleStatus = "Avg RSSI: -65dBm, Packet Reliability: 99.8%",
            usedInertiaProtection = true,
            inertiaProtectionApplied = false,
            inertiaBlockUsed = true,
            samsungSnapAlignmentEnabled = true,
            samsungSnapAlignmentStage = 4,
            samsungSnapTargetBeforeCap = 15000L,
            samsungSnapWakeReason = "Smart Wakeup",
            samsungSnapGuardBandReached = true,
            samsungHrOnsetSeconds = 12,
            samsungHrOnsetBpm = 40.0,
            samsungHrSource = "Natural HR Rise"
        )
        // The toast is shown only after the insert returns.
        database.napDao().insertNapLog(mockLog)
        Toast.makeText(this, "Mock Nap Generated!", Toast.LENGTH_SHORT).show()
    }
