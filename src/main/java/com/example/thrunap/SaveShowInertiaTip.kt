/*
 * Forwards the inertia tip visibility flag to settingsRepository from a coroutine.
 */
package com.example.thrunap

suspend fun MainActivity.saveShowInertiaTip(show: Boolean) {
    settingsRepository.updateShowInertiaTip(show)
}
