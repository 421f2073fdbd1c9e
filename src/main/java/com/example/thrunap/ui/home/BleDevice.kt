package com.example.thrunap.ui.home

import android.bluetooth.BluetoothDevice

/**
 * Address is required; name may be null when the device reports none.
 */
data class BleDevice(
    val name: String?,
    val address: String,
    val originalDevice: BluetoothDevice? = null,
    // Signal strength in dBm from the scan; the default lights no bar.
    val rssi: Int = -100
)
