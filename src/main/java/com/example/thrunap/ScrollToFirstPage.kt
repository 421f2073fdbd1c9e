package com.example.thrunap

import androidx.compose.foundation.pager.PagerState

/**
 * Scrolls the pager to the first page (page 0).
 */
suspend fun scrollToFirstPage(pagerState: PagerState) {
    // Animates, so it suspends until the scroll ends or the calling coroutine is cancelled.
    pagerState.animateScrollToPage(0)
}
