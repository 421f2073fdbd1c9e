package com.example.thrunap.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, backgroundColor = 0xFFF0F0F0)
@Composable
fun HomeScreenPreview() {
    MaterialTheme {
        // Fixed sample values, with every callback a no-op, render a connected state without a
        // real device.
        HomeScreen(
            isConnected = true,
            connectedDeviceName = "Preview Device",
            selectedDuration = 30,
            isAlarmEnabled = true,
            alarmHour = 0,
            alarmMinute = 0,
            currentLux = 150, // Preview Lux
            currentSol = SolData(ts = 12345, sc = 10, sl = 0.0f, dio = 0), // Preview SOL
            onDurationChange = {},
            onAlarmEnabledChange = {},
            onSetAlarmTimeClick = {},
            onActionButtonClick = {},
            actionButtonText = "Start Nap",
            isActionButtonEnabled = true,
            onConnectClick = {},
            onDisconnectClick = {}
        )
    }
}
