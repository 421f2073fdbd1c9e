/*
 * Forwards the inertia protection flag to settingsRepository from a coroutine.
 */
package com.example.thrunap

suspend fun MainActivity.saveInertiaProtection(enabled: Boolean) {
    settingsRepository.updateInertiaProtection(enabled)
}
