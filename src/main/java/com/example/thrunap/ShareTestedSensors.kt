/*
 * Loads every tested sensor from the database, formats them into a plain-text report, writes the
 * report to a cache file and offers it through a share chooser. When no sensors are stored, a
 * toast is shown and the function returns before any file is written. The file's URI is attached
 * as a stream with read permission granted, so the receiving app can open it.
 */
package com.example.thrunap

import android.content.Intent
import android.widget.Toast
import com.example.thrunap.ui.main.saveTextToCacheFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun MainActivity.shareTestedSensors() {
    val sensors = database.napDao().getAllTestedSensors()
    if (sensors.isEmpty()) {
        Toast.makeText(this, "No sensors tested yet.", Toast.LENGTH_SHORT).show()
        return
    }

    val report = StringBuilder()
    report.append("--- TESTED SENSORS DATABASE ---\n\n")
    for (sensor in sensors) {
        // A new formatter is built for each sensor and uses the device's default locale and time
        // zone, giving day/month/year followed by 24-hour time.
        val dateStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(sensor.lastTestedTimestamp))
        report.append("Name: ${sensor.name}\n")
        report.append("Address: ${sensor.address}\n")
        report.append("Manufacturer: ${sensor.manufacturer ?: "Unknown"}\n")
        report.append("Model: ${sensor.model ?: "Unknown"}\n")
        report.append("Firmware: ${sensor.firmware ?: "Unknown"}\n")
        // A level of 85 prints as 85%, and a null level prints as N/A.
        report.append("Battery: ${sensor.batteryLevel?.let { "$it%" } ?: "N/A"}\n")
        report.append("Compatibility: ${if (sensor.isRrCompatible) "✅ RR Compatible (HRM 2A37)" else "❌ BPM Only"}\n")
        report.append("Last Tested: $dateStr\n")
        report.append("-------------------------------\n\n")
    }

    val fileContent = report.toString()
    val uri = saveTextToCacheFile(this, "Tested_Sensors_Report.txt", fileContent)
    
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "ThruNap Tested Sensors Report")
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag, the receiving app could not read the cache file behind the URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(Intent.createChooser(intent, "Send Sensor Database..."))
}
