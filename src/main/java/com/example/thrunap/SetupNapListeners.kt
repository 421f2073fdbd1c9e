package com.example.thrunap

import com.example.thrunap.ui.nap.NapViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sets up NapViewModel listeners to sync settings back to the repository.
 */
fun setupNapListeners(
    napViewModel: NapViewModel,
    scope: CoroutineScope,
    activity: MainActivity
) {
    // Breathing Speed: Sync back to repository when changed
    napViewModel.setBreathingSpeedListener { newSpeed ->
        scope.launch {
            // Each change launches its own coroutine, so rapid speed changes may reach the
            // repository in any order.
            activity.settingsRepository.updateBreathingSpeed(newSpeed)
        }
    }

    // HRV Settings: Sync back to repository when changed
    napViewModel.setHrvSettingsListener { newHrv ->
        scope.launch {
            // Runs in the caller's scope; if that scope is cancelled, a pending HRV write is
            // dropped.
            activity.settingsRepository.updateUseHrvAnalysis(newHrv)
        }
    }

}
