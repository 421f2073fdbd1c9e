/*
 * Lists the four states a nap can be in, declared from settling to finished.
 */
package com.example.thrunap.ui.nap

enum class NapState {
    SETTLING,

    SLEEPING,

    ALARM,

    FINISHED
}
