package com.example.thrunap.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a Bluetooth LE heart-rate strap (a device), for runs under Robolectric. It acts
 * through Robolectric's Bluetooth shadows, so the app's real BleManager scans, connects and parses:
 * it advertises a scan result with an RSSI, offers GATT services Heart Rate 0x180D (0x2A37 with its
 * 0x2902 descriptor), Device Information 0x180A (0x2A29, 0x2A24, 0x2A26) and Battery 0x180F
 * (0x2A19), answers RSSI reads, and sends Heart Rate Measurement packets built from [heartRates]
 * (one RR interval per packet, 60000/hr ms in 1/1024 s units) once notifications are enabled.
 *
 * How to:
 *   val strap = HeartRateStrap(listOf(60, 62, 64))  // options: sixteenBit, withRr, withEnergy, rssi...
 *   strap.enableAdapter()          // Bluetooth on, Bluetooth permissions granted
 *   strap.advertise()              // visible to running and later scans
 *   // the app connects through BleManager.connectToDevice(strap.device)
 *   strap.beat(3)                  // sends the next 3 packets of the sequence (it repeats)
 *   strap.startBeating()           // or one packet per second on the main looper; stopBeating()
 *   strap.setBluetoothEnabled(false)  // adapter off: link dropped, ACTION_STATE_CHANGED sent (its
 *                                     // receivers run when the main looper idles)
 * A "strap without RR" is HeartRateStrap(..., withRr = false).
 */
class HeartRateStrap(
    var heartRates: List<Int> = listOf(62),
    val address: String = "C0:FF:EE:00:12:34",
    val name: String? = "HR Strap",
    var sixteenBit: Boolean = false,
    var withRr: Boolean = true,
    var withEnergy: Boolean = false,
    val manufacturer: String = "Stand-in Labs",
    val model: String = "HRS-1",
    val firmware: String = "1.0.3",
    val battery: Int = 87,
    rssi: Int = -63
) {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { d ->
        shadowOf(d).setName(name)
        shadowOf(d).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** The app's latest GATT connection to this strap, null before the first. */
    var gatt: BluetoothGatt? = null
        private set

    var rssi: Int = rssi
        set(value) { field = value; gatt?.let { shadowOf(it).setRssi(value) } }

    private val measurement = BluetoothGattCharacteristic(HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val ccc = BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
    private var sent = 0
    private val handler = Handler(Looper.getMainLooper())
    private val beatOnce = object : Runnable {
        override fun run() { beat(1); handler.postDelayed(this, 1000) }
    }

    init {
        measurement.addDescriptor(ccc)
    }

    val isConnected: Boolean get() = gatt?.let { shadowOf(it).isConnected } == true
    val isClosed: Boolean get() = gatt?.let { shadowOf(it).isClosed } == true

    fun enableAdapter() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        setBluetoothEnabled(true)
    }

    fun setBluetoothEnabled(on: Boolean) {
        if (!on && isConnected) shadowOf(gatt!!).notifyDisconnection(address)
        shadowOf(adapter).setEnabled(on)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    /** Adds the strap's scan result (with [rssi]) for later scans and reports it to running ones. */
    fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        val result = ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).addScanResult(result)
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Sends the next [count] packets, if connected with notifications enabled; returns how many went. */
    fun beat(count: Int = 1): Int {
        val g = gatt ?: return 0
        @Suppress("DEPRECATION")
        if (!isConnected || !ccc.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return 0
        repeat(count) {
            val bytes = packet(heartRates[sent % heartRates.size])
            sent++
            @Suppress("DEPRECATION")
            measurement.value = bytes
            shadowOf(g).gattCallback.onCharacteristicChanged(g, measurement, bytes)
        }
        return count
    }

    fun startBeating() { handler.removeCallbacks(beatOnce); handler.post(beatOnce) }
    fun stopBeating() = handler.removeCallbacks(beatOnce)

    /** Flags: bit 0 16-bit heart rate, bit 3 energy expended (cumulative kJ), bit 4 RR intervals. */
    private fun packet(hr: Int): ByteArray {
        val out = mutableListOf((if (sixteenBit) 0x01 else 0) or (if (withEnergy) 0x08 else 0) or (if (withRr) 0x10 else 0))
        fun u16(v: Int) { out += v and 0xFF; out += (v shr 8) and 0xFF }
        if (sixteenBit) u16(hr) else out += hr and 0xFF
        if (withEnergy) u16(sent + 1)
        if (withRr) u16((60000.0 / hr * 1024 / 1000).roundToInt())
        return ByteArray(out.size) { out[it].toByte() }
    }

    /** A new GATT connection from the app: offer the services, then connect. */
    private fun accept(g: BluetoothGatt) {
        gatt = g
        @Suppress("DEPRECATION")
        ccc.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        val shadow = shadowOf(g)
        shadow.setRssi(rssi)
        val hrService = service(HEART_RATE_SERVICE)
        hrService.addCharacteristic(measurement)
        shadow.addDiscoverableService(hrService)
        shadow.allowCharacteristicNotification(measurement)
        shadow.addDiscoverableService(service(DEVICE_INFO_SERVICE).apply {
            addCharacteristic(readable(MANUFACTURER_NAME, manufacturer.toByteArray()))
            addCharacteristic(readable(MODEL_NUMBER, model.toByteArray()))
            addCharacteristic(readable(FIRMWARE_REVISION, firmware.toByteArray()))
        })
        shadow.addDiscoverableService(service(BATTERY_SERVICE).apply {
            addCharacteristic(readable(BATTERY_LEVEL, byteArrayOf(battery.toByte())))
        })
        g.connect()
    }

    private fun service(uuid: UUID) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

    @Suppress("DEPRECATION")
    private fun readable(uuid: UUID, value: ByteArray) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
            .apply { this.value = value }

    companion object {
        private fun uuid16(id: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))
        val HEART_RATE_SERVICE = uuid16(0x180D)
        val HEART_RATE_MEASUREMENT = uuid16(0x2A37)
        val CLIENT_CONFIG = uuid16(0x2902)
        val DEVICE_INFO_SERVICE = uuid16(0x180A)
        val MANUFACTURER_NAME = uuid16(0x2A29)
        val MODEL_NUMBER = uuid16(0x2A24)
        val FIRMWARE_REVISION = uuid16(0x2A26)
        val BATTERY_SERVICE = uuid16(0x180F)
        val BATTERY_LEVEL = uuid16(0x2A19)
    }
}
