/*
 * Three singleton states describe a BLE link: connected, connecting or disconnected.
 */
package com.example.thrunap.ble

sealed class BleConnectionState {
    object Connected : BleConnectionState()
    object Connecting : BleConnectionState()
    object Disconnected : BleConnectionState()
}
