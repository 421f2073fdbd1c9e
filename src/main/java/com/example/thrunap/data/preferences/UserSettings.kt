package com.example.thrunap.data.preferences

/**
 * Represents all user-configurable settings for the app.
 */
data class UserSettings(
    val defaultNapDurationMinutes: Int,
    val safetyLimitMinutes: Int,
    val lastDeviceAddress: String? = null,
    val showScientificTip: Boolean = true,
    val showSolTip: Boolean = true,
    val showOptimalNapTip: Boolean = true,
    val showLateNapTip: Boolean = true,
    val showInertiaTip: Boolean = true,
    val breathingSpeed: Float = 6.0f,
    val theme: AppTheme = AppTheme.SYSTEM,
    val dimmingLevel: Float = 0.075f, // Default 7.5%
    val sensitivity: Sensitivity = Sensitivity.MEDIUM,
    val calibrationSeconds: Int = 90, // 1:30 min
    val useHrvAnalysis: Boolean = true,
    val isDeveloperMode: Boolean = false,
    val isInertiaProtectionEnabled: Boolean = false,
    val lastShownWhatsNewVersion: Int = 0
)
