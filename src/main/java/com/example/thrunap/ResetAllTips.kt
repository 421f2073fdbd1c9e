/*
 * Suspending pass-through to the activity's settings repository resetAllTips call, so callers need
 * a coroutine.
 */
package com.example.thrunap

suspend fun resetAllTips(activity: MainActivity) {
    activity.settingsRepository.resetAllTips()
}
