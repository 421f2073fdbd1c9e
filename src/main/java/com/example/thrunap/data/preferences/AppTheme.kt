package com.example.thrunap.data.preferences

/**
 * Defines the available application themes.
 */
enum class AppTheme {
    /**
     * SYSTEM follows the device's light or dark setting instead of forcing one.
     */
    LIGHT, DARK, SYSTEM
}
