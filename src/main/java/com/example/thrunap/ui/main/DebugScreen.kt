/*
 * Keeps the chosen debug sub-screen in composable state, showing the hub first, opening the report
 * console from a hub callback, and going back to the hub on system back or a new positive reset
 * signal.
 */
package com.example.thrunap.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.data.preferences.UserSettings

// Holds the current debug sub-screen and switches between the debug hub and the report console.
@Composable
fun DebugScreen(
    debugLogs: List<String>,
    napLogs: List<NapLog>,
    settings: UserSettings,
    resetSignal: Long = 0L,
    onGenerateMock: () -> Unit,
    onDeactivateDevMode: () -> Unit
) {
    var currentSubScreen by remember { mutableStateOf(DebugSubScreen.HUB) }
    // Read during composition so the hub's send callback can pass a context to sendLatestNapLog
    // later.
    val context = LocalContext.current

    // The effect reruns only when resetSignal changes, so the default 0 never resets, while each
    // new positive value, such as 1 then 2, returns to the hub.
    LaunchedEffect(resetSignal) {
        if (resetSignal > 0) {
            currentSubScreen = DebugSubScreen.HUB
        }
    }

    when (currentSubScreen) {
        DebugSubScreen.HUB -> {
            DebugHub(
                onOpenReportConsole = { currentSubScreen = DebugSubScreen.REPORT_CONSOLE },
                onSendLatestNapLog = { sendLatestNapLog(context, debugLogs, napLogs, settings) },
                onGenerateMock = onGenerateMock,
                onDeactivateDevMode = onDeactivateDevMode
            )
        }
        DebugSubScreen.REPORT_CONSOLE -> {
            // Composed only while the console shows, so back is intercepted only here.
            BackHandler {
                currentSubScreen = DebugSubScreen.HUB
            }
            ReportConsole(debugLogs, napLogs, settings)
        }
    }
}
