/*
 * Stores a new default nap duration through the activity's settings repository.
 */
package com.example.thrunap

suspend fun MainActivity.saveDefaultNapDuration(newDuration: Int) {
    settingsRepository.updateDefaultNapDuration(newDuration)
}
