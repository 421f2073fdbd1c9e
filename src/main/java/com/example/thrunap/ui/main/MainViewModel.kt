package com.example.thrunap.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.example.thrunap.Screen

class MainViewModel : ViewModel() {

    // --- 1. MAIN NAVIGATION ---
    var currentScreen by mutableStateOf<Screen>(Screen.Splash)
    var selectedTab by mutableIntStateOf(0)
    /**
     * Default nap length, in the same unit the duration picker uses.
     */
    var selectedDuration by mutableIntStateOf(10)

    /**
     * Keeps the screen, tab and duration that MainActivity shows, so they are restored when its
     * content is built again.
     */
    fun updateFromPager(currentScreen: Screen, selectedTab: Int, selectedDuration: Int) {
        this.currentScreen = currentScreen
        this.selectedTab = selectedTab
        this.selectedDuration = selectedDuration
    }

    // --- 2. TIP LOGIC ---
    // Track if specific tips have been shown in this session
    var hasShownScientificTipInSession by mutableStateOf(false)
    var hasShownSolTipInSession by mutableStateOf(false)
    var hasShownOptimalTipInSession by mutableStateOf(false)

    // Track if we've already explained why the nap was too late
    var hasShownLateTipInSession by mutableStateOf(false)

    // --- 3. HISTORY STATE ---
    var showAllHistoryLogs by mutableStateOf(false)

    /**
     * Remembered first visible item index of the history list.
     */
    var historyListIndex by mutableIntStateOf(0)

    /**
     * Remembered first visible item scroll offset of the history list.
     */
    var historyListOffset by mutableIntStateOf(0)

    // --- 4. DEVELOPER MODE LOGIC ---
    var isDeveloperModeEnabled by mutableStateOf(false)
    var devModeTapCount by mutableIntStateOf(0)
    private var lastTapTimestamp = 0L

    // Signal to force internal Debug/Report screens to refresh and return to Hub
    var resetDebugScreenSignal by mutableLongStateOf(0L)
        private set

    /**
     * A fresh timestamp always differs from the last value, so every call is seen as a new signal.
     */
    fun triggerDebugReset() {
        resetDebugScreenSignal = System.currentTimeMillis()
    }

    // Notice about the RR configuration, null when there is none
    var hrvConfigNotice by mutableStateOf<String?>(null)

    /**
     * Handles the 10-tap debug activation logic.
     * Ignores ultra-fast taps and provides countdown feedback.
     */
    fun handleDebugActivationTap(
        onMessage: (String) -> Unit,
        onActivated: (Boolean) -> Unit
    ) {
        // Taps are timed against the previous accepted tap, not the first one in the series.
        val now = System.currentTimeMillis()

        // PRE-FILTER: Ignore ultra-fast accidental double-taps (threshold: 150ms)
        if (now - lastTapTimestamp < 150) return

        // Reset count if user stops tapping for more than 1 second
        if (now - lastTapTimestamp > 1000) {
            // A pause over one second starts a new series; the current tap then counts as the
            // first.
            devModeTapCount = 0
        }
        // Updated only for accepted taps, so filtered double-taps don't extend the one-second
        // window.
        lastTapTimestamp = now

        devModeTapCount++

        if (!isDeveloperModeEnabled) {
            // Countdown appears from the fifth tap: taps 5 to 9 show 5 down to 1 steps left.
            if (devModeTapCount in 5..9) {
                val stepsLeft = 10 - devModeTapCount
                onMessage("You are now $stepsLeft steps away from Debug mode")
            } else if (devModeTapCount >= 10) {
                isDeveloperModeEnabled = true
                onMessage("Debug mode activated")
                onActivated(true)
                // Counting starts over so further taps need a full ten again.
                devModeTapCount = 0
            }
        } else if (devModeTapCount >= 10) {
            onMessage("Debug mode is already active")
            devModeTapCount = 0
        }
    }

    /**
     * Clears the tap count so reactivation always needs ten new taps.
     */
    fun deactivateDeveloperMode(onDeactivated: (Boolean) -> Unit) {
        isDeveloperModeEnabled = false
        devModeTapCount = 0
        onDeactivated(false)
    }
}
