/*
 * Animates the pager to its third page (index 2), suspending until the scroll animation finishes.
 */
package com.example.thrunap

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage2(pagerState: PagerState) {
    pagerState.animateScrollToPage(2)
}
