/*
 * Forwards a calibration time in seconds to the activity's settings repository; must be called
 * from a coroutine.
 */
package com.example.thrunap

suspend fun setCalibrationTime(activity: MainActivity, seconds: Int) {
    activity.settingsRepository.updateCalibrationTime(seconds)
}
