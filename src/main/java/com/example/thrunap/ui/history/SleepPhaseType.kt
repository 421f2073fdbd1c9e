/*
 * Three fixed sleep-phase categories for the history views: deep, light and REM.
 */
package com.example.thrunap.ui.history

enum class SleepPhaseType {
    DEEP,
    LIGHT,
    REM
}
