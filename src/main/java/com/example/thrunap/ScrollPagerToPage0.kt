package com.example.thrunap

import androidx.compose.foundation.pager.PagerState

// Helper functions to navigate the pager
suspend fun scrollPagerToPage0(pagerState: PagerState) {
    // Suspends until the animation ends, so call it from a coroutine scope.
    pagerState.animateScrollToPage(0)
}
