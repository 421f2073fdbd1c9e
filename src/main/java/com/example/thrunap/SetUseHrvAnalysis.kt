/*
 * Forwards the HRV analysis on/off flag to the activity's settings repository; must be called from
 * a coroutine.
 */
package com.example.thrunap

suspend fun setUseHrvAnalysis(activity: MainActivity, use: Boolean) {
    activity.settingsRepository.updateUseHrvAnalysis(use)
}
