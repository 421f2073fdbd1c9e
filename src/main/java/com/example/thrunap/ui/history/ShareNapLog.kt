/*
 * Turns one nap log into a plain-text report, writes it to the app cache, and opens a share sheet
 * with the file attached. Data flows from the log's fields into a formatted string, then to a
 * cache file, then to a content URI from FileProvider, and finally into a send intent that grants
 * the receiver read access.
 */
package com.example.thrunap.ui.history

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.thrunap.data.local.NapLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun shareNapLog(context: Context, log: NapLog) {
    // startTime is read as epoch milliseconds and formatted in the device's default locale and
    // time zone.
    val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(log.startTime))
    // An empty sample list joins to an empty string, so the report line stays but has no values.
    val hrSamplesStr = log.heartRateSamples.joinToString(",")
    val rrSamplesStr = log.rrIntervalSamples.joinToString(",")

    // Missing numbers print "N/A", but a null hrvChange prints "0.0". Alarm time uses integer
    // division, so 12500 ms prints "12s". Null feedback answers print "N/A".
    val reportText = """
        --- ThruNap Raw Data Report ---
        Date: $dateStr | ID: ${log.id}
        
        System Info:
        ${log.systemInfo}
        
        Signal Quality:
        ${log.signalQuality}
        
        Timeline:
        ${log.sessionLog}
        
        Settings Summary:
        ${log.settingsSummary}
        
        Sensor Info:
        ${log.sensorInfo}
        
        Scientific Data:
        Baseline: ${log.baselineBpm?.toInt() ?: "N/A"} BPM
        Target: < ${log.targetBpm ?: "N/A"} BPM
        Avg HR: ${log.averageHeartRate?.toInt() ?: "N/A"} BPM
        HRV Change: ${String.format(Locale.getDefault(), "%.1f", log.hrvChange ?: 0.0)} ms
        Alarm Ringing: ${log.alarmDurationMillis?.let { "${it / 1000}s" } ?: "N/A"}
        
        User Feedback:
        Peaceful Environment: ${when(log.isEnvironmentPeaceful) { true -> "YES"; false -> "NO"; else -> "N/A" }}
        Accurate detection: ${when(log.userAccuracy) { true -> "YES"; false -> "NO"; else -> "N/A" }}
        Intense Activity: ${when(log.intenseActivity) { true -> "YES"; false -> "NO"; else -> "N/A" }}
        Easy Wakeup: ${when(log.easyWakeUp) { true -> "YES"; false -> "NO"; else -> "N/A" }}
        Wake Feeling: ${log.userFeeling ?: "N/A"}/5
        
        HR Samples: $hrSamplesStr
        
        RR Samples: $rrSamplesStr
    """.trimIndent()

    // The name holds only the day, so a second nap on the same day overwrites the earlier file.
    val fileName = "ThruNap_log_${SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(log.startTime))}.txt"
    val file = File(context.cacheDir, fileName)
    // Kotlin's toByteArray encodes as UTF-8, and use closes the stream even if the write fails.
    file.outputStream().use { it.write(reportText.toByteArray()) }

    // The authority must match a FileProvider declared for this package whose paths cover the
    // cache directory, or this call throws.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )

    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        putExtra(Intent.EXTRA_SUBJECT, "ThruNap Nap Data - $dateStr")
        putExtra(Intent.EXTRA_TEXT, "Biometric data for nap on $dateStr is attached.")
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag the chosen app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Share Nap Data via..."))
}
