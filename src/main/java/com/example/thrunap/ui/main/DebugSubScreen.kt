/*
 * Names the two debug sub-screens: a hub and a report console.
 */
package com.example.thrunap.ui.main

enum class DebugSubScreen {
    HUB,
    REPORT_CONSOLE
}
