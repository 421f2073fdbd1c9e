/*
 * Forwards the scientific tip visibility flag to settingsRepository from a coroutine.
 */
package com.example.thrunap

suspend fun MainActivity.saveShowScientificTip(show: Boolean) {
                                        settingsRepository.updateShowScientificTip(show)
                                    }
