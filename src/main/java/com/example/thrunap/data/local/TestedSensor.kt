package com.example.thrunap.data.local

/**
 * Represents the result of a test performed on a BLE sensor.
 */
data class TestedSensor(
    val address: String,
    val name: String,
    val isRrCompatible: Boolean,
    val lastTestedTimestamp: Long,
    val manufacturer: String? = null,
    val model: String? = null,
    val firmware: String? = null,
    val batteryLevel: Int? = null
)
