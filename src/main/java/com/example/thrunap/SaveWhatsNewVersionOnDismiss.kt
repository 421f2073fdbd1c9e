/*
 * Passes the current version code to the repository's last-shown What's New update, suspending
 * until it returns.
 */
package com.example.thrunap

suspend fun saveWhatsNewVersionOnDismiss(activity: MainActivity, currentVersionCode: Int) {
    activity.settingsRepository.updateLastShownWhatsNewVersion(currentVersionCode)
}
