package com.example.thrunap.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Bluetooth LE access for the app: adapter state, scanning, and one GATT connection per collection
 * of connectToDevice, which streams Heart Rate Measurement notifications (service 0x180D) and fills
 * the device-information, battery and RSSI flows. Permissions are requested by MainActivity.
 */
@SuppressLint("MissingPermission")
class BleManager(private val context: Context) {

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?

    private val _isBluetoothEnabled = MutableStateFlow(bluetoothManager?.adapter?.isEnabled == true)
    private val _currentRssi = MutableStateFlow<Int?>(null)
    private val _scanRssi = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val _manufacturer = MutableStateFlow<String?>(null)
    private val _model = MutableStateFlow<String?>(null)
    private val _firmware = MutableStateFlow<String?>(null)
    private val _batteryLevel = MutableStateFlow<Int?>(null)

    /** RSSI of the connected device, read every RSSI_INTERVAL_MS while connected; null before. */
    val currentRssi: StateFlow<Int?> = _currentRssi.asStateFlow()

    /** Latest advertised RSSI per device address, filled while scanForDevices is collected. */
    val scanRssi: StateFlow<Map<String, Int>> = _scanRssi.asStateFlow()

    /** Receives every log line; the nap screen shows them in its debug log. */
    var debugLogListener: ((String) -> Unit)? = null

    private fun log(message: String) {
        Log.d(TAG, message)
        debugLogListener?.invoke(message)
    }

    /** Reads the adapter state again; called on ACTION_STATE_CHANGED and after the enable request. */
    fun updateBluetoothState() {
        _isBluetoothEnabled.value = bluetoothManager?.adapter?.isEnabled == true
    }

    // Each getter returns the same instance every call, so collectAsState keeps one collection
    // across recompositions.
    private val bluetoothEnabled = _isBluetoothEnabled.asStateFlow()
    private val manufacturer = _manufacturer.asStateFlow()
    private val model = _model.asStateFlow()
    private val firmware = _firmware.asStateFlow()
    private val batteryLevel = _batteryLevel.asStateFlow()

    fun isBluetoothEnabled(): StateFlow<Boolean> = bluetoothEnabled

    fun getManufacturer(): StateFlow<String?> = manufacturer
    fun getModel(): StateFlow<String?> = model
    fun getFirmware(): StateFlow<String?> = firmware
    fun getBatteryLevel(): StateFlow<Int?> = batteryLevel

    /**
     * Scans while collected and emits every device found so far, in order of discovery, each time
     * a new one appears. Without Bluetooth the flow ends at once with no emission. One flow
     * instance serves every call (each collection still runs its own scan), so a caller that
     * collects it as state without remember does not restart the scan on each recomposition.
     */
    fun scanForDevices(): Flow<List<BluetoothDevice>> = scanFlow

    private val scanFlow: Flow<List<BluetoothDevice>> = callbackFlow {
        val scanner = bluetoothManager?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            log("SCAN: Bluetooth unavailable")
            close()
            return@callbackFlow
        }
        val found = LinkedHashMap<String, BluetoothDevice>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                _scanRssi.update { it + (device.address to result.rssi) }
                val list = synchronized(found) {
                    if (found.put(device.address, device) != null) return
                    found.values.toList()
                }
                trySend(list)
            }

            override fun onScanFailed(errorCode: Int) {
                log("SCAN: Failed, error $errorCode")
            }
        }
        log("SCAN: Started")
        scanner.startScan(callback)
        awaitClose {
            scanner.stopScan(callback)
            log("SCAN: Stopped")
        }
    }

    /**
     * Connects while collected: discovers services, enables Heart Rate Measurement notifications,
     * reads device information and battery once and RSSI every RSSI_INTERVAL_MS, and emits one
     * HeartRateData per notification. GATT requests go out one at a time, each after the previous
     * one's callback. Cancelling the collection disconnects and closes; a disconnect by the device
     * ends the flow.
     */
    fun connectToDevice(device: BluetoothDevice): Flow<HeartRateData> = callbackFlow {
        val pending = ArrayDeque<(BluetoothGatt) -> Boolean>()
        var busy = false

        fun runNext(gatt: BluetoothGatt): Unit = synchronized(pending) {
            while (!busy) {
                val op = pending.removeFirstOrNull() ?: return
                busy = true
                // A request that did not start gets no callback, so the queue moves on
                if (!op(gatt)) busy = false
            }
        }

        fun enqueue(gatt: BluetoothGatt, op: (BluetoothGatt) -> Boolean) {
            synchronized(pending) { pending.addLast(op) }
            runNext(gatt)
        }

        fun done(gatt: BluetoothGatt) {
            synchronized(pending) { busy = false }
            runNext(gatt)
        }

        fun read(gatt: BluetoothGatt, service: UUID, characteristic: UUID) {
            val c = gatt.getService(service)?.getCharacteristic(characteristic) ?: return
            enqueue(gatt) { it.readCharacteristic(c) }
        }

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    log("BLE: Connected to ${device.address}, discovering services")
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    log("BLE: Disconnected (status $status)")
                    _currentRssi.value = null
                    close()
                }
            }

            @Suppress("DEPRECATION")
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                log("BLE: Services discovered (status $status)")
                val hr = gatt.getService(HEART_RATE_SERVICE)?.getCharacteristic(HEART_RATE_MEASUREMENT)
                if (hr == null) {
                    log("BLE: No Heart Rate service")
                } else {
                    gatt.setCharacteristicNotification(hr, true)
                    hr.getDescriptor(CLIENT_CONFIG)?.let { ccc ->
                        enqueue(gatt) {
                            ccc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            it.writeDescriptor(ccc)
                        }
                    }
                }
                read(gatt, DEVICE_INFO_SERVICE, MANUFACTURER_NAME)
                read(gatt, DEVICE_INFO_SERVICE, MODEL_NUMBER)
                read(gatt, DEVICE_INFO_SERVICE, FIRMWARE_REVISION)
                read(gatt, BATTERY_SERVICE, BATTERY_LEVEL)
                enqueue(gatt) { it.readRemoteRssi() }
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                log("BLE: Heart rate notifications enabled (status $status)")
                done(gatt)
            }

            @Deprecated("Deprecated in API 33")
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val value = characteristic.value
                if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.isNotEmpty()) {
                    val text by lazy { String(value, Charsets.UTF_8).trimEnd('\u0000').trim() }
                    when (characteristic.uuid) {
                        MANUFACTURER_NAME -> _manufacturer.value = text
                        MODEL_NUMBER -> _model.value = text
                        FIRMWARE_REVISION -> _firmware.value = text
                        BATTERY_LEVEL -> _batteryLevel.value = value[0].toInt() and 0xFF
                    }
                }
                done(gatt)
            }

            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) _currentRssi.value = rssi
                done(gatt)
            }

            @Deprecated("Deprecated in API 33")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                if (characteristic.uuid != HEART_RATE_MEASUREMENT) return
                parseHeartRate(characteristic.value ?: return)?.let { trySend(it) }
            }
        }

        log("BLE: Connecting to ${device.address}")
        // Values of a previously connected device must not be taken for this one's
        _currentRssi.value = null
        _manufacturer.value = null
        _model.value = null
        _firmware.value = null
        _batteryLevel.value = null
        val gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        launch {
            while (true) {
                delay(RSSI_INTERVAL_MS)
                enqueue(gatt) { it.readRemoteRssi() }
            }
        }
        awaitClose {
            log("BLE: Closing connection")
            gatt.disconnect()
            gatt.close()
        }
    }

    companion object {
        private const val TAG = "BleManager"
        private const val RSSI_INTERVAL_MS = 5000L

        val HEART_RATE_SERVICE: UUID = uuid16(0x180D)
        val HEART_RATE_MEASUREMENT: UUID = uuid16(0x2A37)
        val CLIENT_CONFIG: UUID = uuid16(0x2902)
        val DEVICE_INFO_SERVICE: UUID = uuid16(0x180A)
        val MANUFACTURER_NAME: UUID = uuid16(0x2A29)
        val MODEL_NUMBER: UUID = uuid16(0x2A24)
        val FIRMWARE_REVISION: UUID = uuid16(0x2A26)
        val BATTERY_SERVICE: UUID = uuid16(0x180F)
        val BATTERY_LEVEL: UUID = uuid16(0x2A19)

        private fun uuid16(id: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))

        /**
         * Heart Rate Measurement: flags byte; bit 0 selects a 16-bit heart rate, bit 3 an energy
         * expended field (skipped), bit 4 RR intervals in 1/1024 s that follow to the end.
         */
        private fun parseHeartRate(bytes: ByteArray): HeartRateData? {
            if (bytes.size < 2) return null
            fun u8(i: Int) = bytes[i].toInt() and 0xFF
            fun u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
            val flags = u8(0)
            var offset = 1
            val heartRate = if (flags and 0x01 != 0) u16(offset).also { offset += 2 } else u8(offset).also { offset += 1 }
            if (flags and 0x08 != 0) offset += 2
            val rr = mutableListOf<Int>()
            if (flags and 0x10 != 0) {
                while (offset + 1 < bytes.size) {
                    rr += Math.round(u16(offset) * 1000.0 / 1024.0).toInt()
                    offset += 2
                }
            }
            return HeartRateData(heartRate, rr)
        }
    }
}
