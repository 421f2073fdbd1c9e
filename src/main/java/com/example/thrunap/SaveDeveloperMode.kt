/*
 * Stores the developer-mode flag; the overload that takes a pager also scrolls it back to its
 * first page.
 */
package com.example.thrunap

import androidx.compose.foundation.pager.PagerState

suspend fun MainActivity.saveDeveloperMode(enabled: Boolean) {
    settingsRepository.updateDeveloperMode(enabled)
}

suspend fun MainActivity.saveDeveloperMode(enabled: Boolean, pagerState: PagerState) {
    // The setting is saved before the scroll starts, because both calls suspend in order.
    settingsRepository.updateDeveloperMode(enabled)
    // Return to the first page
    pagerState.animateScrollToPage(0)
}
