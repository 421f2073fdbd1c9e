/*
 * Forwards the optimal nap tip visibility flag to settingsRepository from a coroutine.
 */
package com.example.thrunap

suspend fun MainActivity.saveShowOptimalNapTip(show: Boolean) {
                                        settingsRepository.updateShowOptimalNapTip(show)
                                    }
