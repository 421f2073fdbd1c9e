package com.example.thrunap

/**
 * Same write as saveWhatsNewVersionOnDismiss, storing the passed version code unchanged.
 */
suspend fun saveWhatsNewVersionOnConfirm(activity: MainActivity, currentVersionCode: Int) {
    activity.settingsRepository.updateLastShownWhatsNewVersion(currentVersionCode)
}
