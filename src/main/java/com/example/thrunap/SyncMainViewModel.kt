package com.example.thrunap

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.thrunap.ui.main.MainViewModel

/**
 * Synchronizes the MainViewModel with the current UI state (CurrentScreen, pager page, selected duration).
 */
fun syncMainViewModel(
    mainViewModel: MainViewModel,
    pagerState: PagerState,
    currentScreen: MutableState<Screen>,
    selectedDuration: MutableIntState
) {
    // Basic navigation state synchronization
    mainViewModel.currentScreen = currentScreen.value
    // Tab index comes from the pager, not the screen, so it can differ briefly from the screen
    // during a swipe.
    mainViewModel.selectedTab = pagerState.currentPage
    // Pushes the value once per call; later duration changes need another call.
    mainViewModel.selectedDuration = selectedDuration.intValue
}
