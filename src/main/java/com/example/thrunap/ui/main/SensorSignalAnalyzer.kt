/*
 * Shows a Compose screen that scans for Bluetooth heart rate sensors, lets the user pick one, and
 * runs a live test on its packets to find out whether it sends RR intervals. All test state lives
 * in remembered variables inside the one composable. selectedDevice chooses between the device
 * list and the detail card, and it also keys the LaunchedEffect that connects and counts packets.
 * That effect writes isAnalyzing, isTimedOut, rrCount and analysisResult, and the card reads them
 * to pick one of three panels. Device specs come from BleManager state flows and are reported once
 * per test run through onTestFinished.
 */
package com.example.thrunap.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.example.thrunap.R
import com.example.thrunap.ble.BleManager
import com.example.thrunap.ui.settings.SettingsItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lists scanned sensors and, once one is picked, connects to it and counts RR intervals to judge
 * whether it supports HRV. onUseThisSensor gets the address and whether the result is "OK".
 * onTestFinished gets address, name, RR found, manufacturer, model, firmware and battery.
 */
@Composable
fun SensorSignalAnalyzer(
    bleManager: BleManager,
    onUseThisSensor: (String, Boolean) -> Unit,
    onTestFinished: (String, String, Boolean, String?, String?, String?, Int?) -> Unit,
    onExportSensorDb: () -> Unit
) {
    // Collected as Compose state so the screen recomposes when the adapter is switched on or off.
    // The value is also a key of produceState below, which restarts the scan on each change.
    val isBluetoothEnabled by bleManager.isBluetoothEnabled().collectAsState()
    // One scan while shown, started again when Bluetooth comes on (a scan without it ends at once)
    val devices by produceState(emptyList<android.bluetooth.BluetoothDevice>(), bleManager, isBluetoothEnabled) { bleManager.scanForDevices().collect { value = it } }
    
    // These four values come from BleManager and update as the connected sensor reports them. A
    // null value hides its row in the detail panels, so rows appear one by one while the test is
    // running.
    val manufacturer by bleManager.getManufacturer().collectAsState()
    val model by bleManager.getModel().collectAsState()
    val firmware by bleManager.getFirmware().collectAsState()
    val battery by bleManager.getBatteryLevel().collectAsState()
    
    // A null value shows the scan list and a non-null value shows the detail card. Setting it also
    // restarts the LaunchedEffect keyed on it. All of these flags use remember rather than
    // rememberSaveable, so they are lost if the activity is recreated.
    var selectedDevice by remember { mutableStateOf<android.bluetooth.BluetoothDevice?>(null) }
    // Stays null until the completion rule in the test effect is met, then becomes "OK" or
    // "NO_RR". The select button compares it against "OK".
    var analysisResult by remember { mutableStateOf<String?>(null) }
    // True from the start of a test until it either completes or times out. While it is true, the
    // progress panel takes precedence over every other panel.
    var isAnalyzing by remember { mutableStateOf(false) }
    var currentBpm by remember { mutableIntStateOf(0) }
    var rrCount by remember { mutableIntStateOf(0) }
    // Set only by the timeout job, when no packet has arrived within the time limit.
    var isTimedOut by remember { mutableStateOf(false) }
    // Reset at the start of each test so that onTestFinished fires at most once per effect run,
    // even though packets keep arriving after the result is set.
    var hasSavedResult by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.sensor_analyzer_title),
            modifier = Modifier.padding(top = 32.dp),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stringResource(id = R.string.sensor_analyzer_header_subtitle),
            color = Color.Gray,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(16.dp))

        // Using "!= true" treats a null state the same as false, so the list is only shown when
        // Bluetooth is known to be on.
        if (isBluetoothEnabled != true) {
            Text("Please enable Bluetooth to scan for sensors.", color = Color.Red)
        } else if (selectedDevice == null) {
            // This branch is the list mode. It is shown while no device has been picked.
            Spacer(modifier = Modifier.height(8.dp))
            // Sensor database export (styled like a settings item)
            SettingsItem(
                title = "Send Sensor Database",
                description = "Share technical specs of tested sensors",
                icon = Icons.Default.Share,
                onClick = onExportSensorDb
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            Text("Available sensors:", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))

            // weight(1f) gives the list the remaining height of the column, so long scan results
            // scroll inside it instead of pushing content off screen.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The whole devices list is replaced on each scan emission and recomposed from it.
                items(devices) { device ->
                    val deviceName = runCatching { device.name }.getOrNull() ?: "Unknown Device"
                    val address = device.address
                    // The name is split on spaces and each word is checked against the prefixes.
                    // For example, "Polar OH1 12345" splits into three words and "OH1" matches.
                    // "Polar H10 12345" matches none, because "H10" does not start with any listed
                    // prefix.
                    val isLikelyPolar = deviceName.split(" ").any {
                        it.startsWith("H20") || it.startsWith("H9") || it.startsWith("H7") || it.startsWith("OH1")
                    }
                    // Likely Polar sensors get a shorter row: Polar 50dp, others 58dp
                    val boxHeight = if (isLikelyPolar) 50.dp else 58.dp
                    
                    // The button sits at the bottom of a box of fixed height. The 8dp difference
                    // between the two row heights therefore becomes extra space above non-Polar
                    // rows.
                    Box(modifier = Modifier.fillMaxWidth().height(boxHeight)) {
                        // Tapping only sets selectedDevice. The recomposition switches to the
                        // detail card, and the keyed effect starts the test.
                        Button(
                            onClick = { selectedDevice = device },
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.BottomCenter),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isLikelyPolar) Color(0xFFFFD700) else MaterialTheme.colorScheme.surface,
                                contentColor = if (isLikelyPolar) Color.Black else MaterialTheme.colorScheme.onSurface
                            )
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = deviceName,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = if (isLikelyPolar) 16.sp else 14.sp
                                )
                                // The weighted spacer takes the free width, which pushes the
                                // address to the end of the row.
                                Spacer(modifier = Modifier.weight(1f))
                                Text(
                                    text = address,
                                    fontSize = 10.sp,
                                    color = if (isLikelyPolar) Color.Black.copy(alpha = 0.6f) else Color.Gray
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // DETAIL VIEW
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
            ) {
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The header says "Tested" whenever no test is running, including after a
                    // timeout.
                    val statusText = if (isAnalyzing) "Testing" else "Tested"
                    // The name is read here without runCatching, unlike in the list, and falls
                    // back to "Sensor" when it is null.
                    val devName = selectedDevice?.name ?: "Sensor"
                    Text(
                        text = "$statusText: $devName",
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    
                    // The branches are checked in order: analyzing, then timed out, then result. A
                    // result set after a timeout stays hidden, because isTimedOut is never cleared
                    // by the test itself. If none of the three holds, this area stays empty.
                    when {
                        isAnalyzing -> {
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The spinner runs until the test effect clears isAnalyzing,
                                // either on completion or on timeout.
                                CircularProgressIndicator(modifier = Modifier.size(48.dp))
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "Waiting for data packets...",
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                
                                manufacturer?.let { Text("Brand: $it", color = Color.Gray, fontSize = 12.sp) }
                                model?.let { Text("Model: $it", color = Color.Gray, fontSize = 12.sp) }
                                // A battery level below 20 turns red; for example, 19 is red and
                                // 20 is green.
                                battery?.let { 
                                    Text(
                                        "Sensor Battery: $it%", 
                                        color = if (it < 20) Color.Red else Color(0xFF4CAF50), 
                                        fontSize = 12.sp
                                    ) 
                                }
                                
                                Spacer(modifier = Modifier.height(16.dp))
                                
                                // The RR count is only shown once a nonzero BPM has arrived. A
                                // later packet with heart rate 0 switches this part back to the
                                // searching text.
                                if (currentBpm > 0) {
                                    Text(
                                        text = "Current Heart Rate: $currentBpm BPM",
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center
                                    )
                                    // rrCount is the running total of intervals across all
                                    // packets, not the count in the latest packet.
                                    Text(
                                        text = "RR Intervals found: $rrCount",
                                        color = if (rrCount > 0) Color(0xFF4CAF50) else Color.Gray,
                                        textAlign = TextAlign.Center
                                    )
                                } else {
                                    Text(
                                        "Searching for HR signal...",
                                        color = Color.Gray,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                        // This panel is reached only when the timeout job fired before any packet
                        // arrived.
                        isTimedOut -> {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    "⚠️ INCOMPATIBLE DEVICE",
                                    color = Color.Red,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    "This device does not appear to transmit standard Heart Rate signals. Please ensure you are using a compatible Bluetooth HR monitor.",
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center
                                )
                                
                                Spacer(modifier = Modifier.height(16.dp))
                                
                                // HW Specs Box
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                                ) {
                                    // The specs box here lists manufacturer, model and firmware,
                                    // each only when it is non-null.
                                    Column(modifier = Modifier.padding(12.dp)) {
                                        Text("Technical Specs:", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        Spacer(modifier = Modifier.height(4.dp))
                                        manufacturer?.let { DetailRow("Manufacturer", it) }
                                        model?.let { DetailRow("Model", it) }
                                        firmware?.let { DetailRow("Firmware", it) }
                                    }
                                }
                            }
                        }
                        analysisResult != null -> {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The title and colour use rrCount > 0, which is the same test
                                // that chose "OK" or "NO_RR" when the result was set.
                                val resultTitle = if (rrCount > 0) "✅ RR DATA DETECTED" else "❌ NO RR DATA FOUND"
                                val resultColor = if (rrCount > 0) Color(0xFF4CAF50) else Color.Red
                                
                                Text(
                                    text = resultTitle,
                                    color = resultColor,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                // The wording depends only on whether any RR interval was counted.
                                Text(
                                    text = if (rrCount > 0) 
                                        "Full HRM 2A37 compliance verified. Inter-beat intervals (RR) detected, enabling advanced HRV analysis."
                                    else 
                                        "BPM only mode. Standard HRS 180D active, but HRM 2A37 RR data is missing. Not suitable for HRV detection.",
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center
                                )

                                Spacer(modifier = Modifier.height(16.dp))

                                // HW Specs Box
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                                ) {
                                    // The same specs box as in the timeout panel, with battery
                                    // added as a percentage.
                                    Column(modifier = Modifier.padding(12.dp)) {
                                        Text("Technical Specs:", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        Spacer(modifier = Modifier.height(4.dp))
                                        manufacturer?.let { DetailRow("Manufacturer", it) }
                                        model?.let { DetailRow("Model", it) }
                                        firmware?.let { DetailRow("Firmware", it) }
                                        battery?.let { DetailRow("Battery", "$it%") }
                                    }
                                }
                            }
                        }
                    }

                    // The button row below is shown in every state of the detail card.
                    Spacer(modifier = Modifier.height(32.dp))

                    // Shared text size state for synchronized shrinking (auto-fit to one line)
                    val buttonTextSize = remember { mutableStateOf(14.sp) }
                    // Once true, this stops both buttons from shrinking further. It and
                    // buttonTextSize are remembered in this branch, so they start again at 14sp
                    // and false each time a device is picked from the list.
                    val isTextReady = remember { mutableStateOf(false) }

                    // Buttons side by side
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Clearing selectedDevice removes this branch from composition. That
                        // cancels the test effect, and with it the connection flow collection and
                        // the timeout job.
                        Button(
                            onClick = { 
                                selectedDevice = null
                                analysisResult = null
                                isAnalyzing = false
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text(
                                "BACK TO LIST",
                                fontSize = buttonTextSize.value,
                                maxLines = 1,
                                onTextLayout = {
                                    if (it.hasVisualOverflow && !isTextReady.value) {
                                        // Each overflowing layout lowers the shared size by 0.5sp
                                        // and triggers another layout. For example, 14sp, then
                                        // 13.5sp, then 13sp, until the text fits. The second
                                        // button reads the same state, so both labels shrink
                                        // together.
                                        buttonTextSize.value = (buttonTextSize.value.value - 0.5f).sp
                                    }
                                }
                            )
                        }
                        // The second button appears only after the test effect has set a result.
                        if (analysisResult != null) {
                            // The !! relies on this branch being composed only while
                            // selectedDevice is non-null.
                            Button(
                                onClick = { 
                                    onUseThisSensor(selectedDevice!!.address, analysisResult == "OK") 
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (analysisResult == "OK") Color(0xFF4CAF50) else Color.Gray
                                )
                            ) {
                                Text(
                                    text = if (analysisResult == "OK") "SELECT SENSOR" else "USE ANYWAY",
                                    fontSize = buttonTextSize.value,
                                    maxLines = 1,
                                    onTextLayout = {
                                        if (it.hasVisualOverflow && !isTextReady.value) {
                                            // This layout shrinks the shared size in the same way
                                            // as the back button.
                                            buttonTextSize.value = (buttonTextSize.value.value - 0.5f).sp
                                        } else {
                                            // The first layout of this label that fits locks the
                                            // size for both buttons. Without a result, this button
                                            // is absent and only the back button's own overflow
                                            // check applies.
                                            isTextReady.value = true
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Runs the signal test whenever a device is selected
            LaunchedEffect(selectedDevice) {
                // Every counter and flag is reset before connecting, so values from a previously
                // tested device do not leak into this run.
                if (selectedDevice != null) {
                    isAnalyzing = true
                    isTimedOut = false
                    rrCount = 0
                    currentBpm = 0
                    // This local counter is shared by the timeout job and the collect lambda. Both
                    // run as coroutines of this effect.
                    var packetsReceived = 0 // Track strict packet count
                    hasSavedResult = false
                    
                    // deviceName and deviceAddress are captured once here and passed to
                    // onTestFinished later.
                    val deviceName = selectedDevice!!.name ?: "Unknown"
                    val deviceAddress = selectedDevice!!.address
                    
                    // Marks the sensor as incompatible if no packet arrives in time
                    val timeoutJob = launch {
                        // The delay is in milliseconds, so the sensor gets 20 seconds to deliver
                        // its first packet.
                        delay(20000)
                        // The check covers a packet that arrives just as the delay ends, before
                        // the cancel takes effect. In that case the sensor is not marked
                        // incompatible.
                        if (packetsReceived == 0) {
                            isTimedOut = true
                            isAnalyzing = false
                        }
                    }

                    // Collection suspends here for as long as the flow keeps emitting, and ends
                    // only when the flow completes or the effect is cancelled.
                    bleManager.connectToDevice(selectedDevice!!)
                        .collect { data ->
                            packetsReceived++ // Track that data arrived
                            timeoutJob.cancel()
                            // Each packet overwrites the displayed BPM, while the RR intervals are
                            // added to the running total.
                            currentBpm = data.heartRate
                            if (data.rrIntervals.isNotEmpty()) {
                                rrCount += data.rrIntervals.size
                            }
                            
                            // The test completes once there is a nonzero BPM and more than 20
                            // intervals or more than 20 packets in total. For example, three
                            // packets with 8 intervals each give 24, so the test ends on the third;
                            // a strap without RR ends on its 21st packet. Collection keeps running
                            // afterwards, so the counts and the result keep updating on later
                            // packets.
                            if (currentBpm > 0 && (rrCount > 20 || packetsReceived > 20)) {
                                // Clearing isAnalyzing here hands the card over to the result
                                // panel, unless a timeout was already recorded.
                                isAnalyzing = false
                                // The string is computed again on every later packet that meets
                                // the rule. It can switch from "NO_RR" to "OK" if intervals arrive
                                // later.
                                analysisResult = if (rrCount > 0) "OK" else "NO_RR"
                                
                                // Automatic save logic. Testing SHOULD continue until user clicks buttons
                                if (!hasSavedResult && deviceAddress.isNotEmpty()) {
                                    // The flag is set before the callback is called, so
                                    // onTestFinished runs once per test run even as later packets
                                    // keep meeting the completion rule.
                                    hasSavedResult = true
                                    
                                    // Device info is read as it stands when this packet arrives.
                                    // Missing values are sent as null.
                                    onTestFinished(
                                        deviceAddress, 
                                        deviceName, 
                                        rrCount > 0, 
                                        manufacturer, 
                                        model, 
                                        firmware,
                                        battery
                                    )
                                }
                            }
                        }
                }
            }
        }
    }
}
