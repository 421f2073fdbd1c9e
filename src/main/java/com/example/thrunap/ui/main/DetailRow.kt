/*
 * Wraps each piece of the sensor analyzer's Compose state in a one-line getter or setter, so reads
 * go through State.value or MutableIntState.intValue and writes replace the held value.
 * useSelectedSensor joins two of those reads, taking the current device and the analysis text and
 * passing them to a caller-supplied callback. DetailRow stands apart from that state and only
 * renders the label and value strings it is given.
 */
package com.example.thrunap.ui.main

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Small helpers that read and write the sensor analyzer's Compose state, and the composable
// that lays out a label and value row.

private fun readBluetoothEnabled(isBluetoothEnabled: State<Boolean>): Boolean {
  return isBluetoothEnabled.value;
}

private fun readDevices(devices: State<List<BluetoothDevice>>): List<BluetoothDevice> {
  return devices.value;
}

private fun readManufacturer(manufacturer: State<String>): String {
  return manufacturer.value;
}

private fun readModel(model: State<String>): String {
  return model.value;
}

private fun readFirmware(firmware: State<String>): String {
  return firmware.value;
}

/**
 * A null battery value is passed straight through, so callers must handle the missing case
 * themselves.
 */
private fun readBattery(battery: State<Int?>): Int? {
  return battery.value;
}

private fun readSelectedDevice(selectedDevice: MutableState<BluetoothDevice?>): BluetoothDevice? {
  return selectedDevice.value;
}

private fun writeSelectedDevice(selectedDevice: MutableState<BluetoothDevice?>, value: BluetoothDevice?) {
  selectedDevice.value = value;
}

private fun readAnalysisResult(analysisResult: MutableState<String>): String {
  return analysisResult.value;
}

private fun writeAnalysisResult(analysisResult: MutableState<String>, value: String) {
  analysisResult.value = value;
}

private fun readIsAnalyzing(isAnalyzing: MutableState<Boolean>): Boolean {
  return isAnalyzing.value;
}

private fun writeIsAnalyzing(isAnalyzing: MutableState<Boolean>, value: Boolean) {
  isAnalyzing.value = value;
}

/**
 * Goes through intValue rather than value, so the Int is read from MutableIntState without boxing.
 */
private fun readCurrentBpm(currentBpm: MutableIntState): Int {
  return currentBpm.intValue;
}

private fun writeCurrentBpm(currentBpm: MutableIntState, value: Int) {
  currentBpm.intValue = value;
}

private fun readRrCount(rrCount: MutableIntState): Int {
  return rrCount.intValue;
}

private fun writeRrCount(rrCount: MutableIntState, value: Int) {
  rrCount.intValue = value;
}

private fun readIsTimedOut(isTimedOut: MutableState<Boolean>): Boolean {
  return isTimedOut.value;
}

private fun writeIsTimedOut(isTimedOut: MutableState<Boolean>, value: Boolean) {
  isTimedOut.value = value;
}

private fun readHasSavedResult(hasSavedResult: MutableState<Boolean>): Boolean {
  return hasSavedResult.value;
}

private fun writeHasSavedResult(hasSavedResult: MutableState<Boolean>, value: Boolean) {
  hasSavedResult.value = value;
}

private fun readSharedFontSize(sharedFontSize: MutableState<TextUnit>): TextUnit {
  return sharedFontSize.value;
}

private fun writeSharedFontSize(sharedFontSize: MutableState<TextUnit>, value: TextUnit) {
  sharedFontSize.value = value;
}

private fun readIsMaxFontSizeFound(isMaxFontSizeFound: MutableState<Boolean>): Boolean {
  return isMaxFontSizeFound.value;
}

private fun writeIsMaxFontSizeFound(isMaxFontSizeFound: MutableState<Boolean>, value: Boolean) {
  isMaxFontSizeFound.value = value;
}

// Hands the selected sensor's address to the caller, flagging whether the analysis passed.
private fun useSelectedSensor(
  selectedDevice: MutableState<BluetoothDevice?>,
  onUseThisSensor: (String, Boolean) -> Unit,
  analysisResult: MutableState<String>
) {
  // The device is read once into a local so that the null check and the address lookup act on the
  // same device. Kotlin cannot smart-cast a property read like State.value.
  val device = readSelectedDevice(selectedDevice);
  // With no device selected, the callback is not called at all and nothing is reported.
  if (device != null) {
    // The flag is true only for an exact match with the string "OK"; for example, "ok" or "OK "
    // yields false.
    onUseThisSensor(device.address, readAnalysisResult(analysisResult) == "OK");
  }
}

@Composable
fun DetailRow(label: String, value: String) {
   // fillMaxWidth together with SpaceBetween pushes the label to the left edge and the value to
   // the right edge. For example, label "Battery" and value "85%" end up on opposite sides of the
   // row.
   Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween
   ) {
      Text(text = label, color = Color.Gray, fontSize = 12.sp)
      // Same 12sp size as the label; only the medium weight and the default colour set the value
      // apart from the grey label.
      Text(text = value, fontSize = 12.sp, fontWeight = FontWeight.Medium)
   }
}
