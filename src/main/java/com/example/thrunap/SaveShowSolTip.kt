/*
 * Forwards the sol tip visibility flag to settingsRepository from a coroutine.
 */
package com.example.thrunap

suspend fun MainActivity.saveShowSolTip(show: Boolean) {
                                        settingsRepository.updateShowSolTip(show)
                                    }
