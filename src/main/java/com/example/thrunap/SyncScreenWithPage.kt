package com.example.thrunap

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/**
 * Syncs the current screen with pager state when on a paging screen.
 *
 * Only updates currentScreen if the pager state indicates a valid page.
 */
fun syncScreenWithPage(
    isPagingScreen: Boolean,
    pagerState: PagerState,
    currentScreen: MutableState<Screen>
) {
    if (isPagingScreen) {
        // This page order must match the one in scrollToCurrentScreen, or the two functions will
        // keep moving each other to different screens.
        val targetScreen = when (pagerState.currentPage) {
            0 -> Screen.Home
            1 -> Screen.History
            2 -> Screen.Trend
            3 -> Screen.Developer
            else -> null
        }

        // Only update if we have a valid target and it's different from current
        if (targetScreen != null && currentScreen.value != targetScreen) {
            // Skipping equal values avoids a needless state write and the recomposition it would
            // trigger.
            currentScreen.value = targetScreen
        }
    }
}
