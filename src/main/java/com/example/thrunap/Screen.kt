package com.example.thrunap

/**
 * The app's screens. Home, History, Trend and Developer are the pager's tabs; the others are
 * drawn over the pager.
 */
sealed class Screen {
    object Splash : Screen()
    object Home : Screen()
    object History : Screen()
    object Trend : Screen()
    object Developer : Screen()
    object Nap : Screen()
    object Settings : Screen()
    data class NapDetail(val logId: Long) : Screen()
}
