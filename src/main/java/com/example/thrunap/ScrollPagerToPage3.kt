/*
 * Animates the pager to its fourth page (index 3), suspending until the scroll animation finishes.
 */
package com.example.thrunap

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage3(pagerState: PagerState) {
    pagerState.animateScrollToPage(3)
}
