package com.example.thrunap

import androidx.compose.runtime.State
import com.example.thrunap.data.preferences.UserSettings
import com.example.thrunap.ui.main.MainViewModel

/**
 * Synchronizes the developer mode setting from the user settings to MainViewModel.
 */
fun syncDeveloperMode(
    mainViewModel: MainViewModel,
    settings: State<UserSettings>
) {
    // Reads the current snapshot only, so a later settings change needs this function to run again
    // to reach the view model.
    mainViewModel.isDeveloperModeEnabled = settings.value.isDeveloperMode
}
