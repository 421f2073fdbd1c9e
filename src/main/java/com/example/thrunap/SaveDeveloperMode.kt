package com.example.thrunap

/**
 * Persists the developer mode flag through the settings repository.
 */
suspend fun MainActivity.saveDeveloperMode(enabled: Boolean) {
    settingsRepository.updateDeveloperMode(enabled)
}
