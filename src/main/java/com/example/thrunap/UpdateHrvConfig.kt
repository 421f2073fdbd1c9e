/*
 * Saves the chosen sensor address and HRV flag, switches the screen to Home, and sets a notice on
 * the view model that says which analysis mode is active.
 */
package com.example.thrunap

import androidx.compose.runtime.MutableState
import com.example.thrunap.ui.main.MainViewModel

suspend fun MainActivity.updateHrvConfig(
    address: String,
    isHrv: Boolean,
    mainViewModel: MainViewModel,
    currentScreen: MutableState<Screen>
) {
    settingsRepository.updateLastDeviceAddress(address)
    settingsRepository.updateUseHrvAnalysis(isHrv)
    // Both settings writes finish before the screen changes.
    currentScreen.value = Screen.Home
    mainViewModel.hrvConfigNotice =
        if (isHrv) "Advanced Analysis Enabled: Your sensor is fully compatible with advanced inter-beat detection (HRM 2A37)."
        else "Standard Analysis Active: Your sensor does not provide RR data. HRV Analysis has been disabled to ensure monitoring stability."
}
