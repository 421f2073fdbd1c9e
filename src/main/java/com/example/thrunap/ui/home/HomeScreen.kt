/*
 * Shows the home screen by turning live Bluetooth state from BleManager into plain values for
 * HomeScreenContent. When the Bluetooth-enabled state changes, a new device flow is built. Each
 * scanned list is then joined with the per-address signal map to form BleDevice entries. All tip
 * flags, session markers, settings and callbacks come from the caller and are passed down
 * unchanged, so the caller owns that state.
 */
package com.example.thrunap.ui.home

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.thrunap.ble.BleManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Stateless apart from the scan state held here; every toggle and session flag is hoisted, so
 * changing tip behaviour means changing the caller, not this function.
 */
@Composable
fun HomeScreen(
    bleManager: BleManager,
    lastUsedAddress: String?,
    showScientificTip: Boolean,
    showSolTip: Boolean,
    showOptimalNapTip: Boolean,
    showLateNapTip: Boolean,
    hasShownTipInSession: Boolean,
    hasShownSolTipInSession: Boolean,
    hasShownOptimalTipInSession: Boolean,
    hasShownLateTipInSession: Boolean,
    onTipShownInSession: () -> Unit,
    onSolTipShownInSession: () -> Unit,
    onOptimalTipShownInSession: () -> Unit,
    onLateTipShownInSession: () -> Unit,
    onShowScientificTipChange: (Boolean) -> Unit,
    onShowSolTipChange: (Boolean) -> Unit,
    onShowOptimalTipChange: (Boolean) -> Unit,
    onShowLateTipChange: (Boolean) -> Unit,
    onEnableBluetooth: () -> Unit,
    onStartNap: (Int, Int, BluetoothDevice?, Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    initialDuration: Int,
    initialBreathingSpeed: Float,
    onDurationChange: (Int) -> Unit,
    hrvConfigNotice: String?,
    onDismissHrvNotice: () -> Unit,
    showInertiaTip: Boolean,
    onShowInertiaTipChange: (Boolean) -> Unit,
    isInertiaProtectionEnabled: Boolean,
    onInertiaProtectionChange: (Boolean) -> Unit,
    isOtherDialogVisible: Boolean = false
) {
    // collectAsState without an initial value reads from a StateFlow, so this recomposes whenever
    // Bluetooth is switched on or off, and that change re-keys both the remember block and the
    // LaunchedEffect below.
    val isBluetoothEnabled by bleManager.isBluetoothEnabled().collectAsState()

    // Single BLE scan, started 1500 ms after Bluetooth becomes enabled; empty list otherwise.
    val devicesFlow = remember(isBluetoothEnabled) {
        // The flow is cold, so nothing scans until collectAsState collects it; when the key
        // changes, collectAsState switches to the new flow and cancels collection of the old one.
        if (isBluetoothEnabled) flow {
            delay(1500)
            // Each list emitted by scanForDevices replaces the shown list as a whole; it is not
            // merged with earlier results.
            bleManager.scanForDevices().collect { emit(it) }
        } else {
            // Emits one empty list, so turning Bluetooth off clears devices that were already
            // shown.
            flowOf(emptyList<android.bluetooth.BluetoothDevice>())
        }
    }
    // The initial empty list covers the time before the first emission, including the start delay.
    val scannedDevices by devicesFlow.collectAsState(initial = emptyList())
    
    // Track scanning state for UI feedback
    var isScanning by remember { mutableStateOf(false) }
    
    LaunchedEffect(isBluetoothEnabled) {
        // Follows only the Bluetooth state, so it reads true from the moment Bluetooth turns on,
        // through the start delay, whatever the scan emits.
        isScanning = isBluetoothEnabled
    }

    // Latest advertised signal per address, for the bars
    val scanRssi by bleManager.scanRssi.collectAsState()

    // UI-safe wrapper; name may be null on some devices
    val mappedDevices = scannedDevices.map { device ->
        BleDevice(device.name, device.address, device, scanRssi[device.address] ?: -100)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Of these arguments, only the device list, Bluetooth state and scanning flag are worked
        // out here; all the others are forwarded as received.
        HomeScreenContent(
            scannedDevices = mappedDevices,
            isBluetoothEnabled = isBluetoothEnabled,
            isScanning = isScanning,
            showScientificTip = showScientificTip,
            showSolTip = showSolTip,
            showOptimalNapTip = showOptimalNapTip,
            showLateNapTip = showLateNapTip,
            hasShownTipInSession = hasShownTipInSession,
            hasShownSolTipInSession = hasShownSolTipInSession,
            hasShownOptimalTipInSession = hasShownOptimalTipInSession,
            hasShownLateTipInSession = hasShownLateTipInSession,
            onTipShownInSession = onTipShownInSession,
            onSolTipShownInSession = onSolTipShownInSession,
            onOptimalTipShownInSession = onOptimalTipShownInSession,
            onLateTipShownInSession = onLateTipShownInSession,
            onShowScientificTipChange = onShowScientificTipChange,
            onShowSolTipChange = onShowSolTipChange,
            onShowOptimalTipChange = onShowOptimalTipChange,
            onShowLateTipChange = onShowLateTipChange,
            lastUsedAddress = lastUsedAddress,
            onEnableBluetooth = onEnableBluetooth,
            onStartNap = onStartNap,
            onOpenSettings = onOpenSettings,
            initialDuration = initialDuration,
            onDurationChange = onDurationChange,
            hrvConfigNotice = hrvConfigNotice,
            onDismissHrvNotice = onDismissHrvNotice,
            showInertiaTip = showInertiaTip,
            onShowInertiaTipChange = onShowInertiaTipChange,
            isInertiaProtectionEnabled = isInertiaProtectionEnabled,
            onInertiaProtectionChange = onInertiaProtectionChange,
            isOtherDialogVisible = isOtherDialogVisible
        )
    }
}
