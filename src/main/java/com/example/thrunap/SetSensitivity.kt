/*
 * Hands the chosen Sensitivity value unchanged to the activity's settings repository, suspending
 * until the update call returns.
 */
package com.example.thrunap

import com.example.thrunap.data.preferences.Sensitivity

suspend fun setSensitivity(activity: MainActivity, sensitivity: Sensitivity) {
    activity.settingsRepository.updateSensitivity(sensitivity)
}
