package com.example.thrunap

/**
 * Same write as updateWhatsNewVersion1, storing the passed version code unchanged.
 */
suspend fun updateWhatsNewVersion2(activity: MainActivity, currentVersionCode: Int) {
    activity.settingsRepository.updateLastShownWhatsNewVersion(currentVersionCode)
}
