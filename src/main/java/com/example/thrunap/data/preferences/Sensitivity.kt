package com.example.thrunap.data.preferences

/**
 * Enum for signal sensitivity levels, each with its detection threshold.
 */
enum class Sensitivity(val threshold: Double) {
    /**
     * Higher sensitivity means a higher threshold, so HIGH is strictest.
     */
    HIGH(0.97),
    MEDIUM(0.95), // Default threshold
    LOW(0.93)
}
