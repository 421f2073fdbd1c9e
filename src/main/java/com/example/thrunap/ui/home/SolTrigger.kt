/*
 * Three fixed trigger choices: TEXT, SLIDER and NONE.
 */
package com.example.thrunap.ui.home

enum class SolTrigger {
    TEXT,
    SLIDER,
    NONE
}
