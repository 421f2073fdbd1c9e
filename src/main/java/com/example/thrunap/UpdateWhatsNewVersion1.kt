package com.example.thrunap

/**
 * Stores the given version code so later launches can compare against it.
 */
suspend fun updateWhatsNewVersion1(activity: MainActivity, currentVersionCode: Int) {
    activity.settingsRepository.updateLastShownWhatsNewVersion(currentVersionCode)
}
