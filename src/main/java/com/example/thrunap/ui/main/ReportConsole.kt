/*
 * Builds a Compose screen that collects an email address and an issue description, previews a
 * summary of recorded nap sessions, and writes a plain-text report into a single-entry ZIP in the
 * app cache. A button hands that ZIP to a share chooser. The nap logs feed two derived strings, a
 * short per-session summary and a verbose raw dump, and each is recomputed only when the log list
 * changes. The summary, the raw dump, the settings, the debug log lines and both text fields are
 * joined into one report string. That string is rebuilt whenever an input changes and is read by
 * the button's click handler at the moment of the press.
 */
package com.example.thrunap.ui.main

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.example.thrunap.R
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.data.preferences.UserSettings
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.trimIndent

/**
 * Renders the whole report form and owns no data of its own: debugLogs, napLogs and settings come
 * from the caller, and each change in them recomputes the remembered strings that depend on it.
 */
@Composable
fun ReportConsole(
    debugLogs: List<String>,
    napLogs: List<NapLog>,
    settings: UserSettings
) {
    // The email is held as a TextFieldValue so the cursor and selection survive recomposition;
    // only its text goes into the report and the share intent.
    var userEmail by remember { mutableStateOf(TextFieldValue("")) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 1) Session Summary for the visual report
    val sessionsSummary = remember(napLogs) {
        // An empty list yields this fixed sentence, which the preview below detects by its "No
        // sessions" prefix so it can show a hint instead of lines.
        if (napLogs.isEmpty()) "No sessions recorded."
        else {
            val builder = StringBuilder()
            builder.append("--- SESSIONS SUMMARY (${napLogs.size}) ---\n")
            napLogs.forEach { log ->
                val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(log.startTime))
                // Integer division truncates toward zero, so a log with durationMillis 149999
                // shows "2 min".
                val duration = "${log.durationMillis / 60000} min"
                // The rating suffix is left out entirely when userFeeling is null, so an unrated
                // session line ends right after the duration.
                val rating = if (log.userFeeling != null) " (Rated: ${log.userFeeling}/5)" else ""
                builder.append("- [ID ${log.id}] $date - $duration$rating\n")
            }
            builder.toString()
        }
    }

    // 2) Detailed Raw Data for the ZIP file
    val napRawData = remember(napLogs) {
        // The separator is placed only between entries, so the first log has no header. A null
        // hrvChange is formatted as "0.0", while the other nullable fields print "N/A".
        if (napLogs.isEmpty()) ""
        else napLogs.joinToString("\n\n--- NAP LOG ---\n") { log ->
            val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(log.startTime))
            """
            ID: ${log.id} | Date: $date
            System: ${log.systemInfo}
            Sensor: ${log.sensorInfo} | Signal: ${log.signalQuality}
            Settings: ${log.settingsSummary}
            Baseline: ${log.baselineBpm?.toInt() ?: "N/A"} BPM | Target: < ${log.targetBpm ?: "N/A"} BPM
            Avg HR: ${log.averageHeartRate?.toInt() ?: "N/A"} BPM | HRV Change: ${String.format(Locale.getDefault(), "%.1f", log.hrvChange ?: 0.0)} ms
            
            User Feedback:
            Accuracy: ${when(log.userAccuracy) { true -> "OK"; false -> "FAIL"; else -> "N/A" }}
            Intense Activity: ${when(log.intenseActivity) { true -> "YES"; false -> "NO"; else -> "N/A" }}
            Wake Feeling: ${log.userFeeling ?: "N/A"}/5
            
            Timeline:
            ${log.sessionLog}
            
            HR Samples: ${log.heartRateSamples.joinToString(",")}
            RR Samples: ${log.rrIntervalSamples.joinToString(",")}
            """.trimIndent()
        }
    }

    // Description prefilled with the date and the time of the latest session start
    val logMessagePrefix = remember(debugLogs) {
        // The last matching line wins, so when the debug log holds several sessions the prefix
        // refers to the most recent start.
        val latestStart = debugLogs.lastOrNull { it.contains("Session started") }
        if (latestStart != null) {
            // Takes the text between the first "[" and the next "]", so "[14:32:05] Session
            // started" gives "14:32:05". A line without brackets is used whole.
            val time = latestStart.substringAfter("[").substringBefore("]")
            // The date is the current day at computation time and is not read from the log line.
            val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
            "Nap on $date at $time:\n"
        } else ""
    }

    // Keyed on the prefix, so when a new session start changes the prefix, any text the user typed
    // is replaced by the new prefix.
    var issueDescription by remember(logMessagePrefix) { mutableStateOf(logMessagePrefix) }

    // Final combined text written into the ZIP report
    val fullReportText = remember(userEmail.text, issueDescription, napRawData, settings, debugLogs) {
        // trimIndent drops only the first and last blank lines, so the whitespace-only line before
        // the closing quotes survives as an empty line. The block therefore ends with a newline.
        // sessionsSummary is not a key, but it changes only with napLogs, which napRawData already
        // tracks.
        val settingsBlock = """
            --- APP SETTINGS ---
            Sensitivity: ${settings.sensitivity.name}
            Calibration: ${settings.calibrationSeconds}s
            HRV Analysis: ${if (settings.useHrvAnalysis) "ON" else "OFF"}
            
        """.trimIndent()
        
        "User Email: ${userEmail.text}\n\n" +
                "Issue:\n${issueDescription}\n\n" +
                settingsBlock + "\n" +
                sessionsSummary + "\n\n" +
                "--- DEBUG LOG ---\n" + debugLogs.joinToString("\n") + "\n\n" +
                "--- RAW BIOMETRIC DATA ---\n" + napRawData
    }

    // The preview Surface below takes weight 1f, so it absorbs whatever height is left after the
    // fixed-height fields and spacers.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title column shrink on narrow screens while the button keeps its
            // natural width.
            Column(modifier = Modifier.weight(1f)) {
                Text("Report Console", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.report_console_subtitle),
                    fontSize = 12.sp,
                    color = Color.Gray
                )
            }
            // ACTION BUTTON: creates the ZIP file and shares it as an attachment
            Button(
                onClick = {
                    val timestamp = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
                    val zipFile = File(context.cacheDir, "ThruNap_Report_$timestamp.zip")
                    
                    try {
                        // use closes the ZipOutputStream, and with it the FileOutputStream, even
                        // if writing throws. The ZIP name uses only the day, so a second send on
                        // the same day overwrites the earlier file in cacheDir.
                        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                            val entry = ZipEntry("ThruNap_log_$timestamp.txt")
                            zos.putNextEntry(entry)
                            // toByteArray encodes with UTF-8, Kotlin's default charset, so
                            // non-ASCII input such as accented names is stored as multi-byte
                            // sequences.
                            zos.write(fullReportText.toByteArray())
                            zos.closeEntry()
                        }

                        // The authority must match a FileProvider declared with this package-name
                        // suffix whose paths cover the cache directory. Otherwise getUriForFile
                        // throws IllegalArgumentException and the catch below shows the toast.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            zipFile
                        )

                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "application/zip"
                            putExtra(Intent.EXTRA_EMAIL, arrayOf("reports@mail.example"))
                            putExtra(Intent.EXTRA_SUBJECT, "ThruNap Data Analysis Report (v2.024)")
                            putExtra(Intent.EXTRA_TEXT, "Full history report compressed for analysis. User Email: ${userEmail.text}")
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The read grant lets the receiving app open the content URI without
                            // any storage permission of its own.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // Wrapping the intent in a chooser makes the system show its app picker on
                        // every send, instead of reusing a remembered default.
                        context.startActivity(Intent.createChooser(intent, "Send Full Report..."))
                    } catch (e: Exception) {
                        // Any failure here, whether writing the file, building the URI or
                        // launching the activity, ends with only a short toast. The exception is
                        // not rethrown.
                        Toast.makeText(context, "Error creating ZIP", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.padding(end = 8.dp),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("SEND REPORT", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Every edit replaces the whole TextFieldValue, and its text is one of fullReportText's
        // keys, so the report is rebuilt on each keystroke.
        OutlinedTextField(
            value = userEmail,
            onValueChange = { userEmail = it },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.EmailAddress },
            shape = RoundedCornerShape(8.dp),
            label = { Text("Your Email (Required)", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false
            )
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Name of the ZIP file that will be attached
        val zipFileName = remember(napLogs) {
            // The date is taken when napLogs last changed, while the button computes its own
            // timestamp at press time. An empty log list shows a message in place of a file name.
            val timestamp = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            if (napLogs.isEmpty()) "No data to attach" else "ThruNap_Report_$timestamp.zip"
        }
        
        // Read-only with a no-op change handler, so this field only displays the name computed
        // above.
        OutlinedTextField(
            value = zipFileName,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            textStyle = LocalTextStyle.current.copy(fontWeight = FontWeight.Medium),
            shape = RoundedCornerShape(8.dp),
            label = { Text("Attached File", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
            leadingIcon = { Text("Simulated ZIP attachment", fontSize = 12.sp) }
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Edits here flow into fullReportText through its issueDescription key, and the button
        // reads that text when pressed.
        OutlinedTextField(
            value = issueDescription,
            onValueChange = { issueDescription = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp),
            shape = RoundedCornerShape(8.dp),
            label = { Text("Issue Description (Required)", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
            placeholder = { if (issueDescription.isEmpty()) Text("Describe here what happened...", fontSize = 12.sp, color = Color.Gray) }
        )
        Spacer(modifier = Modifier.height(12.dp))

        Text("Full Report Content (Preview):", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
        
        Surface(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF1E1E1E)
        ) {
            // The preview shows only the session summary, not the settings, debug log or raw data
            // that go into the ZIP.
            val previewText = remember(sessionsSummary) { sessionsSummary }
            // The summary ends with a newline, so splitting leaves one empty trailing item, which
            // renders as a blank row.
            val previewLines = remember(previewText) { previewText.split("\n") }
            LazyColumn(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                // The fixed empty-list sentence starts with "No sessions", so an empty log list
                // falls through to the hint item.
                if (previewText.isNotEmpty() && !previewText.startsWith("No sessions")) {
                    items(previewLines) { line ->
                        Text(
                           line,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            fontFamily = FontFamily.Monospace,
                            color = Color.Green
                        )
                    }
                } else {
                    item {
                        Text(
                            "Press SEND REPORT to compress full history.",
                            fontSize = 12.sp,
                            color = Color.Green,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
        // Keeps a fixed gap below the weighted preview so it does not touch the bottom edge of the
        // screen.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
