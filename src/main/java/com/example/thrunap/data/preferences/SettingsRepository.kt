/*
 * Persists user settings in a Preferences DataStore and exposes them as one reactive UserSettings
 * snapshot. Every writer runs a DataStore edit transaction, and settingsFlow re-maps the whole
 * preference set after each commit, so collectors see each change without any explicit refresh.
 * Keys live in one private object, so the reader and the writers share the same names and types.
 * Absent keys fall back to hard-coded defaults in the reader, so a never-written key and a removed
 * key look the same to callers. Enum settings are stored as their constant names.
 */
package com.example.thrunap.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One DataStore file for the whole app, shared by every SettingsRepository. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    /**
     * These strings are the stored identifiers. Renaming one leaves the old value unreadable, and
     * that setting reverts to its default in settingsFlow.
     */
    private object PreferencesKeys {
        val DEFAULT_NAP_DURATION = intPreferencesKey("default_nap_duration")
        val SAFETY_LIMIT = intPreferencesKey("safety_limit")
        val LAST_DEVICE_ADDRESS = stringPreferencesKey("last_device_address")
        val SHOW_SCIENTIFIC_TIP = booleanPreferencesKey("show_scientific_tip")
        val SHOW_SOL_TIP = booleanPreferencesKey("show_sol_tip")
        val SHOW_OPTIMAL_NAP_TIP = booleanPreferencesKey("show_optimal_nap_tip")
        val SHOW_LATE_NAP_TIP = booleanPreferencesKey("show_late_nap_tip")
        val IS_DEVELOPER_MODE = booleanPreferencesKey("is_developer_mode")
        val BREATHING_SPEED = floatPreferencesKey("breathing_speed")
        val APP_THEME = stringPreferencesKey("app_theme")
        val DIMMING_LEVEL = floatPreferencesKey("dimming_level")
        val DETECTION_SENSITIVITY = stringPreferencesKey("detection_sensitivity")
        val CALIBRATION_TIME = intPreferencesKey("calibration_time")
        val USE_HRV_ANALYSIS = booleanPreferencesKey("use_hrv_analysis")
        val IS_INERTIA_PROTECTION_ENABLED = booleanPreferencesKey("is_inertia_protection_enabled")
        val SHOW_INERTIA_TIP = booleanPreferencesKey("show_inertia_tip")
        val LAST_SHOWN_WHATS_NEW_VERSION = intPreferencesKey("last_shown_whats_new_version")
    }

    /**
     * Each emission reads every key and builds a fresh UserSettings. The defaults here are never
     * written back to storage; they exist only in this mapping, so changing one changes the
     * effective value for every user who never set that key.
     */
    val settingsFlow: Flow<UserSettings> = context.dataStore.data.map { preferences ->
        val defaultNapDuration = preferences[PreferencesKeys.DEFAULT_NAP_DURATION] ?: 10
        val safetyLimit = preferences[PreferencesKeys.SAFETY_LIMIT] ?: 22
        // There is no default: an absent key stays null, which is also what
        // updateLastDeviceAddress(null) produces by removing the key.
        val lastDeviceAddress = preferences[PreferencesKeys.LAST_DEVICE_ADDRESS]
        val showScientificTip = preferences[PreferencesKeys.SHOW_SCIENTIFIC_TIP] ?: true
        val showSolTip = preferences[PreferencesKeys.SHOW_SOL_TIP] ?: true
        val showOptimalNapTip = preferences[PreferencesKeys.SHOW_OPTIMAL_NAP_TIP] ?: true
        val showLateNapTip = preferences[PreferencesKeys.SHOW_LATE_NAP_TIP] ?: true
        val breathingSpeed = preferences[PreferencesKeys.BREATHING_SPEED] ?: 6f
        // valueOf needs the stored string to match a constant name exactly, and it throws inside
        // the flow otherwise, so renaming an AppTheme constant breaks reading of values written
        // earlier. An absent key yields "SYSTEM", which maps to AppTheme.SYSTEM.
        val theme = AppTheme.valueOf(preferences[PreferencesKeys.APP_THEME] ?: AppTheme.SYSTEM.name)
        val dimmingLevel = preferences[PreferencesKeys.DIMMING_LEVEL] ?: 0.075f
        // The same name-matching rule applies to Sensitivity. An absent key resolves to MEDIUM.
        val sensitivity = Sensitivity.valueOf(preferences[PreferencesKeys.DETECTION_SENSITIVITY] ?: Sensitivity.MEDIUM.name)
        val calibrationTime = preferences[PreferencesKeys.CALIBRATION_TIME] ?: 90
        val useHrvAnalysis = preferences[PreferencesKeys.USE_HRV_ANALYSIS] ?: true
        val isDeveloperMode = preferences[PreferencesKeys.IS_DEVELOPER_MODE] ?: false
        val isInertiaProtectionEnabled = preferences[PreferencesKeys.IS_INERTIA_PROTECTION_ENABLED] ?: false
        val showInertiaTip = preferences[PreferencesKeys.SHOW_INERTIA_TIP] ?: true
        // Stays 0 until updateLastShownWhatsNewVersion writes a value.
        val lastShownWhatsNewVersion = preferences[PreferencesKeys.LAST_SHOWN_WHATS_NEW_VERSION] ?: 0

        UserSettings(
            defaultNapDurationMinutes = defaultNapDuration,
            safetyLimitMinutes = safetyLimit,
            lastDeviceAddress = lastDeviceAddress,
            showScientificTip = showScientificTip,
            showSolTip = showSolTip,
            showOptimalNapTip = showOptimalNapTip,
            showLateNapTip = showLateNapTip,
            showInertiaTip = showInertiaTip,
            breathingSpeed = breathingSpeed,
            theme = theme,
            dimmingLevel = dimmingLevel,
            sensitivity = sensitivity,
            calibrationSeconds = calibrationTime,
            useHrvAnalysis = useHrvAnalysis,
            isDeveloperMode = isDeveloperMode,
            isInertiaProtectionEnabled = isInertiaProtectionEnabled,
            lastShownWhatsNewVersion = lastShownWhatsNewVersion
        )
    }

    /**
     * edit applies the lambda as an atomic read-modify-write and suspends until the change is
     * committed. settingsFlow then emits a new snapshot containing the value.
     */
    suspend fun updateDeveloperMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_DEVELOPER_MODE] = enabled
        }
    }

    /**
     * No range check is made: any Int, including zero or a negative value, is stored and read back
     * unchanged.
     */
    suspend fun updateDefaultNapDuration(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.DEFAULT_NAP_DURATION] = minutes
        }
    }

    /**
     * The value is stored as given, with no check against the default nap duration or any other
     * setting.
     */
    suspend fun updateSafetyLimit(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SAFETY_LIMIT] = minutes
        }
    }

    /**
     * Passing null removes the key instead of storing a value, so the reader returns null again
     * rather than a leftover address.
     */
    suspend fun updateLastDeviceAddress(address: String?) {
        context.dataStore.edit { preferences ->
            if (address == null) {
                preferences.remove(PreferencesKeys.LAST_DEVICE_ADDRESS)
            } else {
                preferences[PreferencesKeys.LAST_DEVICE_ADDRESS] = address
            }
        }
    }

    suspend fun updateShowScientificTip(show: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_SCIENTIFIC_TIP] = show
        }
    }

    suspend fun updateShowSolTip(show: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_SOL_TIP] = show
        }
    }

    suspend fun updateShowOptimalNapTip(show: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_OPTIMAL_NAP_TIP] = show
        }
    }

    suspend fun updateShowLateNapTip(show: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_LATE_NAP_TIP] = show
        }
    }

    /**
     * The Float is stored unclamped, and any value passed comes back as-is from settingsFlow.
     */
    suspend fun updateBreathingSpeed(speed: Float) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.BREATHING_SPEED] = speed
        }
    }

    /**
     * Only the enum's name is stored, which is the string that the valueOf call in settingsFlow
     * parses.
     */
    suspend fun updateTheme(theme: AppTheme) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.APP_THEME] = theme.name
        }
    }

    /**
     * No bounds are enforced here. Any Float replaces the 0.075f fallback once it is written.
     */
    suspend fun updateDimmingLevel(level: Float) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.DIMMING_LEVEL] = level
        }
    }

    /**
     * The stored value is the constant's name, which pairs with Sensitivity.valueOf in
     * settingsFlow.
     */
    suspend fun updateSensitivity(sensitivity: Sensitivity) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.DETECTION_SENSITIVITY] = sensitivity.name
        }
    }

    /**
     * The Int is stored without validation and replaces the fallback of 90.
     */
    suspend fun updateCalibrationTime(seconds: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.CALIBRATION_TIME] = seconds
        }
    }

    suspend fun updateUseHrvAnalysis(use: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.USE_HRV_ANALYSIS] = use
        }
    }

    suspend fun updateInertiaProtection(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_INERTIA_PROTECTION_ENABLED] = enabled
        }
    }

    suspend fun updateShowInertiaTip(show: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_INERTIA_TIP] = show
        }
    }

    /**
     * This overwrites the stored value, even with a lower version; nothing here requires the
     * version to increase.
     */
    suspend fun updateLastShownWhatsNewVersion(version: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.LAST_SHOWN_WHATS_NEW_VERSION] = version
        }
    }

    /**
     * All five tip flags are set in one edit, so collectors see a single emission instead of five.
     * Writing true explicitly gives the same result as removing the keys, because the reader also
     * defaults each of them to true. Non-tip settings such as developer mode are left untouched.
     */
    suspend fun resetAllTips() {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_SCIENTIFIC_TIP] = true
            preferences[PreferencesKeys.SHOW_SOL_TIP] = true
            preferences[PreferencesKeys.SHOW_OPTIMAL_NAP_TIP] = true
            preferences[PreferencesKeys.SHOW_LATE_NAP_TIP] = true
            preferences[PreferencesKeys.SHOW_INERTIA_TIP] = true
        }
    }
}
