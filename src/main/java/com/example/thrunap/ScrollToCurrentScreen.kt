package com.example.thrunap

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/**
 * Scrolls the pager to match the current screen state.
 *
 * Maps screens to page indices: Home=0, History=1, Trend=2, Developer=3
 */
suspend fun scrollToCurrentScreen(
    pagerState: PagerState,
    currentScreen: MutableState<Screen>
) {
    // Non-paging screens map to -1 so the pager stays where it is while they show.
    val targetPage = when (currentScreen.value) {
        is Screen.Home -> 0
        is Screen.History -> 1
        is Screen.Trend -> 2
        is Screen.Developer -> 3
        else -> -1 // Not a paging screen
    }

    // Only scroll if we have a valid target and the current page doesn't match
    if (targetPage != -1 && pagerState.currentPage != targetPage) {
        // Jumps without animation; the page check keeps a repeat call from scrolling again.
        pagerState.scrollToPage(targetPage)
    }
}
