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
private fun homeScreenContentLambda88SelectLastUsedDevice(
    lastUsedDevice: BleDevice,
    selectedDeviceDelegate: MutableState<BleDevice?>
) {
    homeScreenContentLambda8(selectedDeviceDelegate, lastUsedDevice)
}

// Start button handler: shows the optimal-nap or late-nap tip first when needed,
// otherwise starts the nap right away.
internal fun homeScreenContentLambda88StartNap(
    showOptimalNapTip: Boolean,
    hasShownOptimalTipInSession: Boolean,
    showLateNapTip: Boolean,
    hasShownLateTipInSession: Boolean,
    onStartNap: (Int, Int, BluetoothDevice?, Boolean) -> Unit,
    durationDelegate: MutableState<Float>,
    safetyLimitDelegate: MutableState<Float>,
    selectedDeviceDelegate: MutableState<BleDevice?>,
    isSmartNapDelegate: MutableState<Boolean>,
    pendingNapActionDelegate: MutableState<(() -> Unit)?>,
    showOptimalNapDialogDelegate: MutableState<Boolean>,
    showLateNapDialogDelegate: MutableState<Boolean>
) {
    val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val action = {
        homeScreenContentLambda88StartNapAction(
            onStartNap,
            durationDelegate,
            safetyLimitDelegate,
            selectedDeviceDelegate,
            isSmartNapDelegate
        )
    }
    Log.d("ThruNap", "Time Check: Hour $currentHour")
    if (currentHour in 13..14 && showOptimalNapTip && !hasShownOptimalTipInSession) {
        homeScreenContentLambda54(pendingNapActionDelegate, action)
        homeScreenContentLambda45(showOptimalNapDialogDelegate, true)
    } else if ((currentHour < 15 && currentHour >= 5) || !showLateNapTip || hasShownLateTipInSession) {
        action()
    } else {
        homeScreenContentLambda54(pendingNapActionDelegate, action)
        homeScreenContentLambda48(showLateNapDialogDelegate, true)
    }
}

private fun homeScreenContentLambda88StartNapAction(
    onStartNap: (Int, Int, BluetoothDevice?, Boolean) -> Unit,
    durationDelegate: MutableState<Float>,
    safetyLimitDelegate: MutableState<Float>,
    selectedDeviceDelegate: MutableState<BleDevice?>,
    isSmartNapDelegate: MutableState<Boolean>
) {
    onStartNap(
        homeScreenContentLambda1(durationDelegate).toInt(),
        homeScreenContentLambda4(safetyLimitDelegate).toInt(),
        homeScreenContentLambda7(selectedDeviceDelegate)?.originalDevice,
        homeScreenContentLambda10(isSmartNapDelegate)
    )
}

// Reads and writes of the screen's state holders, by the names the handlers above use.
private fun homeScreenContentLambda1(durationDelegate: MutableState<Float>) = durationDelegate.value
private fun homeScreenContentLambda4(safetyLimitDelegate: MutableState<Float>) = safetyLimitDelegate.value
private fun homeScreenContentLambda7(selectedDeviceDelegate: MutableState<BleDevice?>) = selectedDeviceDelegate.value
private fun homeScreenContentLambda8(selectedDeviceDelegate: MutableState<BleDevice?>, device: BleDevice) { selectedDeviceDelegate.value = device }
private fun homeScreenContentLambda10(isSmartNapDelegate: MutableState<Boolean>) = isSmartNapDelegate.value
private fun homeScreenContentLambda45(showOptimalNapDialogDelegate: MutableState<Boolean>, value: Boolean) { showOptimalNapDialogDelegate.value = value }
private fun homeScreenContentLambda48(showLateNapDialogDelegate: MutableState<Boolean>, value: Boolean) { showLateNapDialogDelegate.value = value }
private fun homeScreenContentLambda54(pendingNapActionDelegate: MutableState<(() -> Unit)?>, action: () -> Unit) { pendingNapActionDelegate.value = action }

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
            Text(
                text = device.name ?: device.address,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp
            )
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
