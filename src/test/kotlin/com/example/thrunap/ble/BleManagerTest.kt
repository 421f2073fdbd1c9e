/*
 * Robolectric tests that drive BleManager against the HeartRateStrap stub. Each test turns the
 * stub's adapter on, builds a manager on the test application context, and collects the manager's
 * flows on Dispatchers.Unconfined, so collection is already running before the test sends stub
 * events such as advertise or beat. A test ends a scan or a connection by cancelling the
 * collecting job. It then checks the stub or the shadow scanner to see what the manager released.
 * State values such as scanRssi, currentRssi and the device-info getters are read straight after
 * collection starts.
 */
package com.example.thrunap.ble

import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.stubs.HeartRateStrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.bluetooth.BluetoothManager
import android.content.Context

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Dispatchers.Unconfined starts the collector in the calling thread before launch returns, so
     * the flow is subscribed before the next line runs. The returned Job must be cancelled,
     * because runBlocking does not return while a child is still collecting.
     */
    private fun <T> CoroutineScope.collectInto(flow: Flow<T>, out: MutableList<T>) =
        launch(Dispatchers.Unconfined) { flow.collect { out += it } }

    /**
     * The adapter is enabled before BleManager is built, so anything the manager reads at
     * construction already sees Bluetooth on; bluetoothOffIsReportedAfterUpdate relies on this
     * when it starts from true.
     */
    private fun strapAndManager(strap: HeartRateStrap = HeartRateStrap()): Pair<HeartRateStrap, BleManager> {
        strap.enableAdapter()
        return strap to BleManager(context)
    }

    @Test
    fun scanningListsTheStrapWithItsRssiAndStopsWhenCancelled() = runBlocking {
        val (strap, ble) = strapAndManager(HeartRateStrap(rssi = -71))
        val lists = mutableListOf<List<android.bluetooth.BluetoothDevice>>()
        val job = collectInto(ble.scanForDevices(), lists)
        strap.advertise()
        strap.advertise() // a device seen again is not a new emission
        // One emission holding only the strap, even after two advertisements.
        assertEquals(listOf(listOf(strap.device)), lists)
        assertEquals("HR Strap", lists.last().single().name)
        // scanRssi is keyed by device address.
        assertEquals(-71, ble.scanRssi.value[strap.address])
        job.cancel()
        // After cancellation the shadow scanner holds no callbacks, which shows that cancelling
        // the collection stopped the scan.
        val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
    }

    @Test
    fun connectingYieldsTheHeartRatesAndRrIntervalsTheStrapSent() = runBlocking {
        // 60000/hr ms is a whole number of ms for these rates, so RR survives the 1/1024 s units
        val rates = listOf(60, 75, 80, 120)
        // For 60, 75, 80 and 120 BPM this gives 1000, 800, 750 and 500 ms, one expected interval
        // per beat.
        val rr = rates.map { 60000 / it }
        // Each tuple is one measurement layout: an 8- or 16-bit rate, with or without RR, with or
        // without energy expended. In the standard heart rate measurement layout the energy field
        // comes before the RR values. Every pass builds a fresh stub and manager.
        for ((sixteenBit, withRr, withEnergy) in listOf(
            Triple(false, true, false), Triple(true, true, true), Triple(false, false, true), Triple(true, false, false)
        )) {
            val (strap, ble) = strapAndManager(HeartRateStrap(rates, sixteenBit = sixteenBit, withRr = withRr, withEnergy = withEnergy))
            val got = mutableListOf<HeartRateData>()
            val job = collectInto(ble.connectToDevice(strap.device), got)
            // beat returns how many beats reached a connection, so 4 means every notification was
            // delivered.
            assertEquals(4, strap.beat(4))
            job.cancel()
            val form = "16-bit $sixteenBit, RR $withRr, energy $withEnergy"
            assertEquals(form, rates, got.map { it.heartRate })
            // single() also checks that each reading carries exactly one interval. Without RR
            // every reading has an empty list.
            assertEquals(form, if (withRr) rr else List(4) { emptyList<Int>() }, got.map { if (withRr) it.rrIntervals.single() else it.rrIntervals })
        }
    }

    @Test
    fun connectingReadsDeviceInfoBatteryAndRssiAndLogs() = runBlocking {
        val (strap, ble) = strapAndManager(HeartRateStrap(battery = 42, rssi = -58))
        val logs = mutableListOf<String>()
        // Every log line the manager writes goes to this listener.
        ble.debugLogListener = { logs += it }
        val job = collectInto(ble.connectToDevice(strap.device), mutableListOf())
        assertEquals("Stand-in Labs", ble.getManufacturer().value)
        assertEquals("HRS-1", ble.getModel().value)
        assertEquals("1.0.3", ble.getFirmware().value)
        assertEquals(42, ble.getBatteryLevel().value)
        assertEquals(-58, ble.currentRssi.value)
        assertTrue(logs.toString(), logs.any { "notifications enabled" in it })
        job.cancel()
    }

    @Test
    fun cancellingTheCollectionDisconnectsAndCloses() = runBlocking {
        val (strap, ble) = strapAndManager()
        val job = collectInto(ble.connectToDevice(strap.device), mutableListOf())
        assertTrue(strap.isConnected)
        job.cancel()
        assertFalse(strap.isConnected)
        assertTrue(strap.isClosed)
        // Once the connection is closed, beat reaches no connection and reports 0.
        assertEquals(0, strap.beat())
    }

    /**
     * No flow is collected here, so runBlocking is not needed. The changed state is read only
     * after updateBluetoothState.
     */
    @Test
    fun bluetoothOffIsReportedAfterUpdate() {
        val (strap, ble) = strapAndManager()
        assertTrue(ble.isBluetoothEnabled().value)
        strap.setBluetoothEnabled(false)
        ble.updateBluetoothState()
        assertFalse(ble.isBluetoothEnabled().value)
    }
}
