/*
 * Forwards the late nap tip visibility flag to settingsRepository from a coroutine.
 */
package com.example.thrunap

suspend fun MainActivity.saveShowLateNapTip(show: Boolean) {
                                        settingsRepository.updateShowLateNapTip(show)
                                    }
