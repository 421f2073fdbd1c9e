/*
 * Decides what the start button does. It reads the device clock's hour and either starts the nap
 * at once or parks the start in pendingNapAction and raises the optimal-nap or late-nap dialog
 * flag; the tip dialog's buttons later run that parked action. startNapNow turns the screen's
 * MutableState holders into the arguments for onStartNap. DeviceListItem draws one selectable
 * Bluetooth device row, and two previews render HomeScreenContent in the theme.
 */
package com.example.thrunap.ui.home

import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.ui.theme.ThruNapTheme
import java.util.Calendar

// Selects the last used device.
private fun selectLastUsedDevice(
    lastUsedDevice: BleDevice,
    selectedDevice: MutableState<BleDevice?>
) {
    // Overwrites any current selection with the given device.
    setSelectedDevice(selectedDevice, lastUsedDevice)
}

// Start button handler: shows the optimal-nap or late-nap tip first when needed,
// otherwise starts the nap right away.
internal fun startNapOrShowTip(
    showOptimalNapTip: Boolean,
    hasShownOptimalTipInSession: Boolean,
    showLateNapTip: Boolean,
    hasShownLateTipInSession: Boolean,
    onStartNap: (Int, Int, BluetoothDevice?, Boolean) -> Unit,
    duration: MutableState<Float>,
    safetyLimit: MutableState<Float>,
    selectedDevice: MutableState<BleDevice?>,
    isSmartNap: MutableState<Boolean>,
    pendingNapAction: MutableState<(() -> Unit)?>,
    showOptimalNapDialog: MutableState<Boolean>,
    showLateNapDialog: MutableState<Boolean>
) {
    // Uses the device's local time zone, giving 0 to 23.
    val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // The lambda reads the state holders only when it is invoked, so a start deferred behind a tip
    // uses the duration, limit, device and mode current when the tip is closed, not when the
    // button was pressed.
    val action = {
        startNapNow(
            onStartNap,
            duration,
            safetyLimit,
            selectedDevice,
            isSmartNap
        )
    }
    Log.d("ThruNap", "Time Check: Hour $currentHour")
    // Branches are checked in order. At 13 or 14 with the optimal tip on and not yet shown, the
    // optimal dialog wins. If that tip is already shown, hour 13 falls to the next branch and
    // starts at once because 13 is in 5..14.
    if (currentHour in 13..14 && showOptimalNapTip && !hasShownOptimalTipInSession) {
        setPendingNapAction(pendingNapAction, action)
        setShowOptimalNapDialog(showOptimalNapDialog, true)
    } else if ((currentHour < 15 && currentHour >= 5) || !showLateNapTip || hasShownLateTipInSession) {
        // Runs at hours 5 to 14, or at any hour when the late tip is off or already shown this
        // session.
        action()
    } else {
        // Reached at hours 15 to 23 and 0 to 4 with the late tip on and not yet shown. For
        // example, hour 16 or hour 3 opens the late dialog.
        setPendingNapAction(pendingNapAction, action)
        setShowLateNapDialog(showLateNapDialog, true)
    }
}

private fun startNapNow(
    onStartNap: (Int, Int, BluetoothDevice?, Boolean) -> Unit,
    duration: MutableState<Float>,
    safetyLimit: MutableState<Float>,
    selectedDevice: MutableState<BleDevice?>,
    isSmartNap: MutableState<Boolean>
) {
    // Float values are truncated by toInt, so 30.7 minutes is passed as 30. With no device
    // selected, null is passed as the device.
    onStartNap(
        getDuration(duration).toInt(),
        getSafetyLimit(safetyLimit).toInt(),
        getSelectedDevice(selectedDevice)?.originalDevice,
        getIsSmartNap(isSmartNap)
    )
}

// Reads and writes of the screen's state holders, by the names the handlers above use.
private fun getDuration(duration: MutableState<Float>) = duration.value
/**
 * One-line accessors, so each handler's reads and writes of a state holder go through a named
 * call.
 */
private fun getSafetyLimit(safetyLimit: MutableState<Float>) = safetyLimit.value
private fun getSelectedDevice(selectedDevice: MutableState<BleDevice?>) = selectedDevice.value
private fun setSelectedDevice(selectedDevice: MutableState<BleDevice?>, device: BleDevice) { selectedDevice.value = device }
private fun getIsSmartNap(isSmartNap: MutableState<Boolean>) = isSmartNap.value
private fun setShowOptimalNapDialog(showOptimalNapDialog: MutableState<Boolean>, value: Boolean) { showOptimalNapDialog.value = value }
private fun setShowLateNapDialog(showLateNapDialog: MutableState<Boolean>, value: Boolean) { showLateNapDialog.value = value }
private fun setPendingNapAction(pendingNapAction: MutableState<(() -> Unit)?>, action: () -> Unit) { pendingNapAction.value = action }

/**
 * Tapping anywhere on the row and tapping the radio button both call onSelect. Whether it is
 * marked comes only from isSelected.
 */
@Composable
internal fun DeviceListItem(
    device: BleDevice,
    isSelected: Boolean,
    onSelect: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect() }
            .padding(horizontal = 16.dp, vertical = 0.3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 設備文字資訊
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A device with no name shows its address as the main line.
            Text(
                text = device.name ?: device.address,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp
            )
            // The small address line appears only under a name, so an unnamed device's address is
            // not shown twice.
            if (device.name != null) {
                Text(
                    text = device.address,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    lineHeight = 12.sp
                )
            }
        }

        // 單選按鈕（RadioButton）
        RadioButton(
            selected = isSelected,
            onClick = onSelect,
            modifier = Modifier
                .scale(0.8f)
                .size(32.dp)
        )
    }
}

////////////////////////////////////////////////////////////////
// 預覽用途
///////////////////////////////////////////////////////////////
@Composable
@Preview(showBackground = true)
fun HomeScreenContentPreview() {
    ThruNapTheme {
        // Positional arguments, all empty lists, blank strings, no-op lambdas, zero or false
        // except the first two booleans.
        HomeScreenContent(
            emptyList(),
            true, true, false, false, false, false, false, false, false, false,
            {}, {}, {}, {},
            {}, {}, {}, {},
            "",
            {},
            { _, _, _, _ -> },
            {},
            0,
            {},
            "",
            {},
            false,
            {},
            false,
            {},
            false
        )
    }
}

/**
 * Same arguments as the preview above except the third, which is false here instead of true.
 */
@Composable
@Preview(showBackground = true, name = "Bluetooth Off State")
fun HomeScreenBluetoothOffPreview() {
    ThruNapTheme {
        HomeScreenContent(
            emptyList(),
            true, false, false, false, false, false, false, false, false, false,
            {}, {}, {}, {},
            {}, {}, {}, {},
            "",
            {},
            { _, _, _, _ -> },
            {},
            0,
            {},
            "",
            {},
            false,
            {},
            false,
            {},
            false
        )
    }
}
