package com.example.thrunap.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.R
import com.example.thrunap.ble.BleManager
import com.example.thrunap.data.preferences.AppTheme
import com.example.thrunap.data.preferences.Sensitivity
import com.example.thrunap.data.preferences.UserSettings
import com.example.thrunap.ui.main.SensorSignalAnalyzer
import kotlin.math.roundToInt

@Composable
fun SettingsCategory(title: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.height(8.dp))
        content()
    }
}

@Composable
fun SettingsItem(title: String, description: String, icon: ImageVector, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable { onClick() }) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(title, fontWeight = FontWeight.Bold)
                Text(description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * App settings. Every change goes out through its callback; the caller saves it and hands the new
 * [settings] back. onExportSensorDb is the analyzer's "Send Sensor Database" item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: UserSettings,
    bleManager: BleManager,
    onThemeChange: (AppTheme) -> Unit,
    onBreathingSpeedChange: (Float) -> Unit,
    onSensitivityChange: (Sensitivity) -> Unit,
    onCalibrationChange: (Int) -> Unit,
    onUseHrvChange: (Boolean) -> Unit,
    onResetTips: () -> Unit,
    onSendFeedback: () -> Unit,
    onUseSensor: (String, Boolean) -> Unit,
    onTestFinished: (String, String, Boolean, String?, String?, String?, Int?) -> Unit,
    onClearLastDevice: () -> Unit,
    onVersionTap: () -> Unit,
    onShowWhatsNew: () -> Unit,
    onBack: () -> Unit,
    onExportSensorDb: () -> Unit = {}
) {
    val parts = ComposableSingletons.SettingsScreenParts
    var showResetDialog by remember { mutableStateOf(false) }
    var showSensorAnalyzer by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val versionName = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() }

    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = parts.resetTipsDialogTitle,
            text = parts.resetTipsDialogText,
            confirmButton = {
                TextButton(onClick = { showResetDialog = false; onResetTips() }, content = parts.resetTipsConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }, content = parts.resetTipsCancelLabel)
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = parts.topBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = parts.backIcon) }
            )
        }
    ) { padding ->
        if (showSensorAnalyzer) {
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                Box(modifier = Modifier.weight(1f)) {
                    SensorSignalAnalyzer(bleManager, onUseSensor, onTestFinished, onExportSensorDb)
                }
                Button(onClick = { showSensorAnalyzer = false }, modifier = Modifier.fillMaxWidth().padding(16.dp), content = parts.closeAnalyzerLabel)
            }
            return@Scaffold
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())
        ) {
            SettingsCategory(title = "Appearance") {
                ChoiceRow(AppTheme.entries, settings.theme, onThemeChange)
            }
            SettingsCategory(title = "Nap") {
                Text("Breathing speed: ${settings.breathingSpeed.roundToInt()} s")
                Slider(
                    value = settings.breathingSpeed,
                    onValueChange = onBreathingSpeedChange,
                    steps = 5,
                    valueRange = 4f..10f,
                    thumb = parts.sliderThumb
                )
                Text("Sleep detection sensitivity")
                ChoiceRow(Sensitivity.entries, settings.sensitivity, onSensitivityChange)
                Text("Calibration time: ${settings.calibrationSeconds / 60}:${"%02d".format(settings.calibrationSeconds % 60)} min")
                Slider(
                    value = settings.calibrationSeconds.toFloat(),
                    onValueChange = { onCalibrationChange(it.roundToInt()) },
                    steps = 4,
                    valueRange = 30f..180f,
                    thumb = parts.sliderThumb
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("HRV analysis", modifier = Modifier.weight(1f))
                    Switch(checked = settings.useHrvAnalysis, onCheckedChange = onUseHrvChange)
                }
            }
            SettingsCategory(title = "Sensor") {
                SettingsItem(stringResource(R.string.sensor_analyzer_title), stringResource(R.string.sensor_analyzer_header_subtitle), Icons.Default.Sensors) { showSensorAnalyzer = true }
                settings.lastDeviceAddress?.let { address ->
                    Spacer(Modifier.height(8.dp))
                    SettingsItem("Forget last device", address, Icons.Default.BluetoothDisabled, onClearLastDevice)
                }
            }
            SettingsCategory(title = "About") {
                SettingsItem("Reset Tips", "Show all scientific tips again", Icons.Default.Refresh) { showResetDialog = true }
                Spacer(Modifier.height(8.dp))
                SettingsItem("Send feedback", "Write us an e-mail", Icons.Default.Email, onSendFeedback)
                Spacer(Modifier.height(8.dp))
                SettingsItem("What's New", "See the changes in this version", Icons.Default.NewReleases, onShowWhatsNew)
                Spacer(Modifier.height(8.dp))
                SettingsItem("Version", "${stringResource(R.string.app)} ${versionName.orEmpty()}", Icons.Default.Info, onVersionTap)
            }
        }
    }
}

@Composable
private fun <T : Enum<T>> ChoiceRow(options: List<T>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option.name) })
        }
    }
}
