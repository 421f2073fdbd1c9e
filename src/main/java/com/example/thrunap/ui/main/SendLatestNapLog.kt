/*
 * Turns the newest nap record, the current settings and recent debug lines into a text report,
 * writes it to the app cache and hands its content URI to a share chooser. sendLatestNapLog builds
 * the text and the intent. saveTextToCacheFile writes the file and returns the URI that becomes
 * the attachment. DebugScreenPreview feeds fixed sample data into DebugScreen.
 */
package com.example.thrunap.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.data.preferences.Sensitivity
import com.example.thrunap.data.preferences.UserSettings
import com.example.thrunap.ui.theme.ThruNapTheme
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Builds a plain-text report of the first nap log plus recent debug lines and shares it
// as a cached .txt attachment through a chooser.
fun sendLatestNapLog(context: Context, debugLogs: List<String>, napLogs: List<NapLog>, settings: UserSettings) {
    // Only index 0 is reported, so callers must order the list with the wanted log first. An empty
    // list shows a toast and returns before any file is written or intent is built.
    val latestLog = napLogs.firstOrNull() ?: run {
        Toast.makeText(context, "No nap logs found to report.", Toast.LENGTH_SHORT).show()
        return
    }

    // Both this stamp and the file-name date below use the device's default locale and time zone.
    val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(latestLog.startTime))

    val settingsInfo = """
        --- APP SETTINGS ---
        Sensitivity: ${settings.sensitivity.name}
        Calibration: ${settings.calibrationSeconds}s
        HRV Analysis: ${if (settings.useHrvAnalysis) "ON" else "OFF"}
        
    """.trimIndent()

    // Numeric fields with null values print "N/A", except hrvChange, which falls back to 0.0. The
    // toInt calls truncate, so a baseline of 65.9 prints as 65.
    val napData = """
        --- LATEST NAP DATA ---
        ID: ${latestLog.id} | Date: $dateStr
        System: ${latestLog.systemInfo}
        Sensor: ${latestLog.sensorInfo} | Signal: ${latestLog.signalQuality}
        Settings: ${latestLog.settingsSummary}
        
        Timeline:
        ${latestLog.sessionLog}
        
        Scientific Data:
        Baseline: ${latestLog.baselineBpm?.toInt() ?: "N/A"} BPM | Target: < ${latestLog.targetBpm ?: "N/A"} BPM
        Avg HR: ${latestLog.averageHeartRate?.toInt() ?: "N/A"} BPM | HRV Change: ${String.format(Locale.getDefault(), "%.1f", latestLog.hrvChange ?: 0.0)} ms
        
        HR Samples: ${latestLog.heartRateSamples.joinToString(",")}
        RR Samples: ${latestLog.rrIntervalSamples.joinToString(",")}
    """.trimIndent()

    // The attachment is added later as EXTRA_STREAM, so the body text here only points to it.
    val emailIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_EMAIL, arrayOf("nap-reports@mail.example"))
        putExtra(Intent.EXTRA_SUBJECT, "ThruNap Latest Nap Report (v2.024)")
        putExtra(Intent.EXTRA_TEXT, "Report generated on ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())}\n\nLatest nap log attached as .txt file.")
    }

    // take(100) keeps the first 100 entries in list order, or all of them when there are fewer.
    val fileContent = settingsInfo + "\n" + napData + "\n\n--- RECENT DEBUG LOG ---\n" +
            debugLogs.take(100).joinToString("\n")

    // The name comes from the nap's start day, so two naps on the same day share a name and a
    // later report overwrites the earlier cache file.
    val napDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(latestLog.startTime))
    val fileName = "ThruNap_log_$napDate.txt"
    val uri = saveTextToCacheFile(context, fileName, fileContent)
    emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
    // Without this read grant, the app picked in the chooser could not open the content URI.
    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // startActivity throws when no activity can handle the intent; any exception is caught and
    // reported with a toast.
    try {
        context.startActivity(Intent.createChooser(emailIntent, "Send Nap Log..."))
    } catch (e: Exception) {
        Toast.makeText(context, "No email app found.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Any existing file with the same name in cacheDir is overwritten. Kotlin's toByteArray encodes as
 * UTF-8.
 */
fun saveTextToCacheFile(context: Context, fileName: String, content: String): Uri {
    val file = File(context.cacheDir, fileName)
    FileOutputStream(file).use { outputStream ->
        outputStream.write(content.toByteArray())
    }
    // getUriForFile throws IllegalArgumentException if no provider with this authority covers the
    // cache directory.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

@Composable
fun DebugScreenPreview() {
    val mockSettings = UserSettings(
        defaultNapDurationMinutes = 20,
        safetyLimitMinutes = 45,
        sensitivity = Sensitivity.MEDIUM,
        calibrationSeconds = 90,
        useHrvAnalysis = true
    )
    // Times are relative to now. The start is 3,600,000 ms (1 h) ago and the end 1,800,000 ms ago,
    // which matches durationMillis of 30 min. Sleep is detected 3,000,000 ms ago, 10 min after the
    // start.
    val mockNapLogs = listOf(
        NapLog(
            id = 1,
            startTime = System.currentTimeMillis() - 3600000,
            endTime = System.currentTimeMillis() - 1800000,
            durationMillis = 1800000,
            detectedSleepTime = System.currentTimeMillis() - 3000000,
            averageHeartRate = 55.0, hrvScore = null,
            baselineBpm = 65.0,
            targetBpm = 42,
            hrvChange = 4.5,
            sessionLog = "[12:00] Session started\n[12:10] Sleep detected\n[12:30] Alarm triggered",
            sensorInfo = "Polar H10",
            signalQuality = "Excellent",
            systemInfo = "Android 14",
            easyWakeUp = true,
            userFeeling = 4
        )
    )
    val mockDebugLogs = listOf(
        "[12:00:01] Service bound",
        "[12:00:05] Scanning for BLE devices...",
        "[12:00:10] Connected to Polar H10",
        "[12:00:15] Session started"
    )

    ThruNapTheme {
        Surface(color = MaterialTheme.colorScheme.background) {
            // The callbacks are empty lambdas, so actions triggered in this preview do nothing.
            DebugScreen(
                debugLogs = mockDebugLogs,
                napLogs = mockNapLogs,
                settings = mockSettings,
                onGenerateMock = {},
                onDeactivateDevMode = {}
            )
        }
    }
}
