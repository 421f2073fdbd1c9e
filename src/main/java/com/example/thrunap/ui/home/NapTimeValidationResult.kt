package com.example.thrunap.ui.home

/**
 * Outcome of checking a typed nap time. A message is shown when present; what a valid value
 * becomes (clamping included) is left to the caller.
 */
data class NapTimeValidationResult(
    val warningMessage: String?,
    val isValid: Boolean = false
)

// No number is invalid; above max is valid with a warning, since callers clamp it themselves.
fun validateNapTime(value: Int?, max: Int, label: String): NapTimeValidationResult = when {
    value == null -> NapTimeValidationResult("$label must be a number.")
    value > max -> NapTimeValidationResult("$label is limited to $max minutes.", true)
    else -> NapTimeValidationResult(null, true)
}
