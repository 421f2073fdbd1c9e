/*
 * Holds one heart rate reading together with its list of RR interval values.
 */
package com.example.thrunap.ble

data class HeartRateData(
    val heartRate: Int,
    val rrIntervals: List<Int>
)
