/*
 * Animates the pager to its second page (index 1), suspending until the scroll animation finishes.
 */
package com.example.thrunap

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage1(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
