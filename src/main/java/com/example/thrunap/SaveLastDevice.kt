/*
 * Stores the given Bluetooth device's address as the last device, or null when no device is given.
 */
package com.example.thrunap

import android.bluetooth.BluetoothDevice

suspend fun MainActivity.saveLastDevice(device: BluetoothDevice?) {
    settingsRepository.updateLastDeviceAddress(device?.address)
}
