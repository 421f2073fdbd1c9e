/*
 * Builds the home screen's device picker as rows of a lazy list, along with two small handlers for
 * a tip dialog and a duration setting. The list shows the last-used device first, if there is one,
 * and then either a button that reveals other devices or the full list of them. All selection and
 * expand/collapse state lives in MutableState holders passed in by the caller, so a click here
 * changes the caller's state and the list recomposes.
 */
package com.example.thrunap.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun ScientificTipDismissButton(
    onShowScientificTipChange: (Boolean) -> Unit,
    onTipShownInSession: () -> Unit,
    showScientificDialog: MutableState<Boolean>
) {
    // Dismissing turns the tip preference off, closes the dialog and then records that the tip was
    // shown this session, in that order.
    val onDismiss = remember(onShowScientificTipChange, onTipShownInSession) {
        {
            onShowScientificTipChange(false)
            showScientificDialog.value = false
            onTipShownInSession()
        }
    }
    TextButton(
        onClick = onDismiss,
        content = ComposableSingletonsHomeScreenKt.scientificTipDontShowAgainLabel
    )
}

/**
 * The value reported is truncated while the comparison uses the float: 20.7 reports 20 yet still
 * raises the warning, and exactly 20.0 is stored as valid.
 */
private fun onDurationChanged(
    onDurationChange: (Int) -> Unit,
    duration: MutableState<Float>,
    showDurationWarning: MutableState<Boolean>,
    lastValidDuration: MutableState<Float>
) {
    onDurationChange(duration.value.toInt())
    // Durations above 20 raise a warning instead of being kept as the last valid value
    if (duration.value > 20.0f) {
        showDurationWarning.value = true
    } else {
        lastValidDuration.value = duration.value
    }
}

private fun LazyListScope.deviceListSection(
    lastUsedDevice: BleDevice?,
    otherDevices: List<BleDevice>,
    selectedDevice: MutableState<BleDevice>,
    showOtherDevices: MutableState<Boolean>,
    isScanning: Boolean
) {
    // With no last-used device, its header, row and divider are all left out.
    if (lastUsedDevice != null) {
        item(content = ComposableSingletonsHomeScreenKt.lastUsedMonitorHeader)
        item {
            // Selection is decided by equality with the selected device, not by identity.
            val isSelected = selectedDevice.value == lastUsedDevice
            val onSelect = remember(lastUsedDevice) {
                { selectedDevice.value = lastUsedDevice }
            }
            DeviceListItem(
                device = lastUsedDevice,
                isSelected = isSelected,
                onSelect = onSelect
            )
        }
        item(content = ComposableSingletonsHomeScreenKt.lastUsedDivider)
    }
    // While collapsed, the button text greys out only when the list is empty and a scan is
    // running; an empty list with no scan still offers to show devices.
    if (!showOtherDevices.value) {
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                val onClick = remember {
                    { showOtherDevices.value = true }
                }
                TextButton(onClick = onClick) {
                    Text(
                        text = if (otherDevices.isEmpty() && isScanning) "Searching for other devices..." else "Show other available devices",
                        color = if (otherDevices.isEmpty() && isScanning) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f) else MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    } else if (otherDevices.isNotEmpty()) {
        // When expanded with an empty list, nothing is emitted here, including the hide button.
        item(content = ComposableSingletonsHomeScreenKt.availableMonitorsHeader)
        // With a null key, rows are identified by position, so reordering the list reuses row
        // state by index.
        items(
            count = otherDevices.size,
            key = null,
            contentType = { null },
            itemContent = { index ->
                val device = otherDevices[index]
                DeviceListItem(
                    device = device,
                    isSelected = device == selectedDevice.value,
                    onSelect = { selectedDevice.value = device }
                )
            }
        )
        // Clearing the flag returns the list to the collapsed branch above.
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                TextButton(
                    onClick = { showOtherDevices.value = false },
                    content = ComposableSingletonsHomeScreenKt.hideOtherDevicesLabel
                )
            }
        }
    }
}
