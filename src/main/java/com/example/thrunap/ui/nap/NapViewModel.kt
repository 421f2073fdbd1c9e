/*
 * Runs one nap session end to end: it takes heart-rate packets from a Bluetooth sensor, calibrates
 * a resting baseline, decides when the user has fallen asleep, counts down the nap, raises a
 * repeating alarm and finally stores a NapLog through the DAO. The session moves through NapState
 * SETTLING, SLEEPING, ALARM and FINISHED, and exposes progress to the UI as read-only StateFlows
 * plus a toast SharedFlow. startNap must run first, because it resets every counter, list and flag
 * the other methods share, then starts the timers and the packet collector. Each incoming packet
 * goes through processHeartRateData, which feeds calibration, sleep detection and inertia
 * protection in that order. All background work is launched in viewModelScope, so it stops when
 * the ViewModel is cleared, and each start helper cancels its previous job before launching a new
 * one.
 */
package com.example.thrunap.ui.nap

import android.bluetooth.BluetoothDevice
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.thrunap.ble.BleManager
import com.example.thrunap.ble.HeartRateData
import com.example.thrunap.data.local.NapDao
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.data.preferences.Sensitivity
import com.example.thrunap.util.AlarmController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NapViewModel(
    private val bleManager: BleManager,
    private val napDao: NapDao,
    private val alarmController: AlarmController
) : ViewModel() {

    /**
     * Milliseconds left in the nap countdown: startNap sets it to the full duration,
     * onSleepDetected may replace it with an adapted length, and startTimer lowers it by 1000 each
     * second.
     */
    private val _timeLeft = MutableStateFlow<Long>(0)
    val timeLeft: StateFlow<Long> = _timeLeft.asStateFlow()

    /**
     * Moves SETTLING to SLEEPING to ALARM to FINISHED; startNap may begin directly in SLEEPING
     * when there is no smart detection or no device.
     */
    private val _napState = MutableStateFlow(NapState.SETTLING)
    val napState: StateFlow<NapState> = _napState.asStateFlow()

    private val _heartRateData = MutableStateFlow<HeartRateData?>(null)
    val heartRateData: StateFlow<HeartRateData?> = _heartRateData.asStateFlow()

    /**
     * Mean of the RR values received in the last 10 seconds, truncated to Int; null while that
     * window is empty.
     */
    private val _averageRrInterval = MutableStateFlow<Int?>(null)
    val averageRrInterval: StateFlow<Int?> = _averageRrInterval.asStateFlow()

    /**
     * Truncated mean of every heart rate received this session, not just recent ones.
     */
    private val _averageHeartRate = MutableStateFlow<Int?>(null)
    val averageHeartRate: StateFlow<Int?> = _averageHeartRate.asStateFlow()

    private val _guidedBreathingEnabled = MutableStateFlow(false)
    val guidedBreathingEnabled: StateFlow<Boolean> = _guidedBreathingEnabled.asStateFlow()

    private val _breathingSpeed = MutableStateFlow(6.0f)
    val breathingSpeed: StateFlow<Float> = _breathingSpeed.asStateFlow()

    /**
     * Tri-state: null while still searching, true once RR arrives in HRV mode or the user
     * upgrades, false after the RR flow has gone quiet for 10 seconds with more than 20 heart-rate
     * samples recorded.
     */
    private val _isRrDataAvailable = MutableStateFlow<Boolean?>(null)
    val isRrDataAvailable: StateFlow<Boolean?> = _isRrDataAvailable.asStateFlow()

    /**
     * Fraction from 0 to 1 of calibrationSamples over requiredCalibrationSamples, clamped.
     */
    private val _calibrationProgress = MutableStateFlow(0f)
    val calibrationProgress: StateFlow<Float> = _calibrationProgress.asStateFlow()

    private val _isCalibrated = MutableStateFlow(false)
    val isCalibrated: StateFlow<Boolean> = _isCalibrated.asStateFlow()

    /**
     * Baseline BPM times the effective threshold, truncated; set once per baseline in detectSleep
     * and compared against the recent 30-sample average.
     */
    private val _targetBpm = MutableStateFlow<Int?>(null)
    val targetBpm: StateFlow<Int?> = _targetBpm.asStateFlow()

    /**
     * Newest entry first and capped at 100 entries; finishNap reverses it to chronological order
     * for the saved log.
     */
    private val _debugLogs = MutableStateFlow<List<String>>(emptyList())
    val debugLogs: StateFlow<List<String>> = _debugLogs.asStateFlow()

    private val _useHrvAnalysis = MutableStateFlow(true)
    val useHrvAnalysis: StateFlow<Boolean> = _useHrvAnalysis.asStateFlow()

    private val _showRrErrorDialog = MutableStateFlow(false)
    val showRrErrorDialog: StateFlow<Boolean> = _showRrErrorDialog.asStateFlow()

    private val _showRrFoundDialog = MutableStateFlow(false)
    val showRrFoundDialog: StateFlow<Boolean> = _showRrFoundDialog.asStateFlow()

    /**
     * Seconds left before the RR watchdog gives up: 20 when a special sensor name was recognised,
     * 10 otherwise; set to 0 as soon as RR data shows up.
     */
    private val _rrSearchCountdown = MutableStateFlow(20)
    val rrSearchCountdown: StateFlow<Int> = _rrSearchCountdown.asStateFlow()

    /**
     * Seconds left on either RR dialog before the view model answers it automatically.
     */
    private val _rrDialogCountdown = MutableStateFlow(30)
    val rrDialogCountdown: StateFlow<Int> = _rrDialogCountdown.asStateFlow()

    private val _alarmTimeElapsed = MutableStateFlow<Long>(0)
    val alarmTimeElapsed: StateFlow<Long> = _alarmTimeElapsed.asStateFlow()

    /**
     * Latest non-null RSSI reported by the BLE manager; it keeps updating after the session
     * finishes.
     */
    private val _currentRssi = MutableStateFlow<Int?>(null)
    val currentRssi: StateFlow<Int?> = _currentRssi

    // User-facing notices, shown as toasts by MainActivity.
    private val _toastMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With a buffer of 8, tryEmit does not suspend and holds up to 8 pending messages for a slow
     * collector; with no active collector the message is dropped.
     */
    val toastMessages: Flow<String> = _toastMessages

    /**
     * RSSI readings gathered until the state becomes FINISHED, averaged into the saved
     * signal-quality text.
     */
    private val rssiSamples = mutableListOf<Int>()
    private var smartWakeupReason: String? = null
    /**
     * Counts every sleeping packet below 92% of baseline, not only consecutive ones; 600 of them
     * trigger a smart wake-up.
     */
    private var deepSleepCounterSeconds = 0
    /**
     * Running mean of heart rate, updated only for packets arriving after 75% of the planned nap
     * has passed since sleep onset.
     */
    private var averageSleepHeartRate = 0.0
    private var sleepSamplesCount = 0
    /**
     * Set when sleep is confirmed; null means the session never left SETTLING through detection.
     */
    private var sleepOnsetTime: Long? = null
    private var alarmStartTime: Long? = null
    private var alarmDurationAtStop: Long? = null
    private var wakeUpTrigger: String? = null
    private var wasDurationAdapted = false
    /**
     * Keeps the RR-found dialog to a single offer per session; reset only by startNap.
     */
    private var rrFoundOffered = false

    private val _specialSensorName = MutableStateFlow<String?>(null)
    val specialSensorName: StateFlow<String?> = _specialSensorName.asStateFlow()

    /**
     * Kept so resetRrCheck can reconnect to the same sensor.
     */
    private var currentDevice: BluetoothDevice? = null
    /**
     * Each job below is cancelled before its replacement is launched, so at most one of each kind
     * runs.
     */
    private var timerJob: Job? = null
    private var bleJob: Job? = null
    private var rssiJob: Job? = null
    private var safetyTimerJob: Job? = null
    private var alarmCycleJob: Job? = null
    private var alarmTimerJob: Job? = null
    private var rrWatchdogJob: Job? = null
    private var dialogCountdownJob: Job? = null

    private var totalDurationMillis: Long = 0
    private var startTime: Long = 0
    private var lastNapDurationSet: Int = 0
    private var lastSafetyLimitSet: Int = 0
    private var inertiaProtectionEnabled = false

    /**
     * Every heart rate of the session; finishNap treats its index as seconds since start.
     */
    private val heartRates = mutableListOf<Int>()
    /**
     * Every RR interval of the session, used for the current HRV window and the overall HRV score.
     */
    private val rrIntervals = mutableListOf<Int>()
    /**
     * RR intervals split by the nap state at arrival time; they feed the baseline HRV and the HRV
     * change.
     */
    private val settlingRrIntervals = mutableListOf<Int>()
    private val sleepingRrIntervals = mutableListOf<Int>()
    /**
     * RR value paired with its arrival time, pruned to a 10-second window on every packet.
     */
    private val recentRrIntervals = mutableListOf<Pair<Int, Long>>()
    /**
     * Sliding window of the last 60 heart rates; detectSleep averages its last 30.
     */
    private val recentHeartRates = mutableListOf<Int>()

    private var baselineHeartRate: Double? = null
    private var baselineHrv: Double? = null
    /**
     * Time both sleep conditions first held together; null whenever they are not met.
     */
    private var sleepConditionStartTime: Long? = null
    /**
     * Set when calibration completes; drives the 3-minute recalibration rule in detectSleep.
     */
    private var monitoringStartTime: Long? = null
    /**
     * Counts packets, not seconds, and is compared with calibrationSeconds, so calibration takes
     * that many seconds only when packets arrive once per second.
     */
    private var calibrationSamples = 0

    /**
     * Fraction of baseline BPM that counts as asleep; startNap replaces it with the chosen
     * sensitivity's threshold.
     */
    private var dynamicThreshold: Double = 0.92
    private var requiredCalibrationSamples: Int = 90

    /**
     * Optional callbacks that push breathing-speed and HRV-mode changes back to whoever registered
     * them.
     */
    private var onBreathingSpeedChanged: ((Float) -> Unit)? = null
    private var onHrvSettingsChanged: ((Boolean) -> Unit)? = null
    private var packetsReceivedCount = 0

    init {
        // Routes the BLE manager's own messages into the same session log that finishNap saves.
        bleManager.debugLogListener = { message -> addDebugLog(message) }
    }

    fun setBreathingSpeedListener(listener: (Float) -> Unit) { onBreathingSpeedChanged = listener }
    fun setHrvSettingsListener(listener: (Boolean) -> Unit) { onHrvSettingsChanged = listener }

    /**
     * Prepends a time-stamped line and keeps 100 lines, so the 101st entry pushes out the oldest
     * one.
     */
    fun addDebugLog(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        _debugLogs.value = (listOf("[$time] $message") + _debugLogs.value).take(100)
    }

    /**
     * Resets all session state, chooses the starting phase, then starts the timers and the BLE
     * collector; the reset must come first because those jobs read this state. totalDurationSet
     * and safetyLimitSet only feed the log text and the late-onset compensation, while
     * safetyLimitMinutes drives the safety timer.
     */
    fun startNap(
        durationMinutes: Int, safetyLimitMinutes: Int, device: BluetoothDevice?, isSmartNap: Boolean = true,
        initialBreathingSpeed: Float = 6.0f, sensitivity: Sensitivity = Sensitivity.MEDIUM,
        calibrationSeconds: Int = 90, useHrv: Boolean = true, totalDurationSet: Int = 0,
        safetyLimitSet: Int = 0, inertiaProtection: Boolean = false
    ) {
        // Example: 20 minutes gives 20 * 60 * 1000 = 1,200,000 ms.
        totalDurationMillis = durationMinutes * 60 * 1000L
        _timeLeft.value = totalDurationMillis
        startTime = System.currentTimeMillis()
        sleepOnsetTime = null
        monitoringStartTime = null
        currentDevice = device
        lastNapDurationSet = totalDurationSet
        lastSafetyLimitSet = safetyLimitSet
        inertiaProtectionEnabled = inertiaProtection
        deepSleepCounterSeconds = 0
        averageSleepHeartRate = 0.0
        sleepSamplesCount = 0
        rssiSamples.clear()
        packetsReceivedCount = 0
        alarmDurationAtStop = null
        wakeUpTrigger = null
        smartWakeupReason = null
        wasDurationAdapted = false
        rrFoundOffered = false

        rssiJob?.cancel()
        // Replaces any earlier RSSI collector; samples stop being stored once the state becomes
        // FINISHED.
        rssiJob = viewModelScope.launch { bleManager.currentRssi.collect { rssi ->
            if (rssi != null) {
                if (_napState.value != NapState.FINISHED) rssiSamples.add(rssi)
                _currentRssi.value = rssi
            }
        }}

        // A device with no name matches neither pattern and gets no special label.
        val name = device?.name ?: ""
        _specialSensorName.value = when {
            name.contains("Whoop", ignoreCase = true) -> "WHOOP"
            name.contains("Cirqa", ignoreCase = true) -> "CIRQA"
            else -> null
        }

        dynamicThreshold = sensitivity.threshold
        requiredCalibrationSamples = calibrationSeconds
        _useHrvAnalysis.value = useHrv
        _showRrErrorDialog.value = false
        _showRrFoundDialog.value = false
        
        // Recognised sensors get a 20-second RR search window, every other device 10 seconds.
        val initialCountdown = if (_specialSensorName.value != null) 20 else 10
        _rrSearchCountdown.value = initialCountdown
        
        // Smart mode with a device starts in SETTLING and waits for detected sleep; otherwise the
        // nap countdown starts at once.
        val initialState = if (isSmartNap && device != null) NapState.SETTLING else NapState.SLEEPING
        _napState.value = initialState
        _alarmTimeElapsed.value = 0
        alarmStartTime = null
        
        _averageRrInterval.value = null
        _averageHeartRate.value = null
        _isRrDataAvailable.value = null
        _guidedBreathingEnabled.value = false
        _breathingSpeed.value = initialBreathingSpeed
        _calibrationProgress.value = 0f
        _isCalibrated.value = false
        _targetBpm.value = null
        // Cleared before the CONFIG entries below, so they open the new session's log.
        _debugLogs.value = emptyList()
        
        addDebugLog("PHASE: Session started. Mode: ${if (isSmartNap) "Smart" else "Manual"}")
        if (_specialSensorName.value != null) {
            addDebugLog("CONFIG: ${_specialSensorName.value} optimization active (${initialCountdown}s watchdog).")
        }
        addDebugLog("CONFIG: Sensitivity ${sensitivity.name}, Calib ${calibrationSeconds}s, HRV $useHrv")

        heartRates.clear()
        rrIntervals.clear()
        settlingRrIntervals.clear()
        sleepingRrIntervals.clear()
        recentRrIntervals.clear()
        recentHeartRates.clear()
        baselineHeartRate = null
        baselineHrv = null
        sleepConditionStartTime = null
        calibrationSamples = 0

        // In SETTLING only the safety timer runs; the nap timer starts later from onSleepDetected.
        if (initialState == NapState.SLEEPING) startTimer() else startSafetyTimer(safetyLimitMinutes)

        // The RR watchdog runs only in HRV mode while waiting for sleep.
        if (_useHrvAnalysis.value && initialState == NapState.SETTLING) {
            startRrWatchdog(initialCountdown)
        }

        // Without a device nothing is collected, and the session runs on the timer alone.
        if (device != null) {
            bleJob?.cancel()
            bleJob = viewModelScope.launch {
                bleManager.connectToDevice(device).collect { data -> processHeartRateData(data) }
            }
        }
    }

    /**
     * Counts down once per second. The loop also ends early when processHeartRateData cancels the
     * job or sets the countdown to 0 on the first RR packet. If it reaches 0 with no RR recorded
     * while still settling, it shows the error dialog and starts a 30-second countdown. When that
     * countdown runs out with the dialog still open, the session falls back to BPM mode.
     */
    private fun startRrWatchdog(seconds: Int) {
        rrWatchdogJob?.cancel()
        _rrSearchCountdown.value = seconds
        _showRrErrorDialog.value = false
        
        rrWatchdogJob = viewModelScope.launch {
            while (_rrSearchCountdown.value > 0) {
                delay(1000)
                if (!isActive) return@launch
                _rrSearchCountdown.value = _rrSearchCountdown.value - 1
            }
            
            // rrIntervals holds every RR value of the session, or only those since the last retry,
            // which clears it.
            if (rrIntervals.isEmpty() && _napState.value == NapState.SETTLING) {
                _showRrErrorDialog.value = true
                addDebugLog("FAILSAFE: No RR data detected. Waiting 30s for user...")
                _rrDialogCountdown.value = 30
                dialogCountdownJob?.cancel()
                dialogCountdownJob = viewModelScope.launch {
                    while (_rrDialogCountdown.value > 0) {
                        delay(1000)
                        if (!isActive) return@launch
                        _rrDialogCountdown.value = _rrDialogCountdown.value - 1
                    }
                    // No answer from the user: fall back to BPM-only monitoring
                    if (_showRrErrorDialog.value && _napState.value == NapState.SETTLING) {
                        addDebugLog("FAILSAFE: No response. Auto-switching to BPM mode.")
                        _toastMessages.tryEmit("No RR data: switched to standard BPM mode")
                        switchToStandardMode()
                    }
                }
            }
        }
    }

    /**
     * Turns HRV analysis off and restarts calibration from zero, so the baseline is built from BPM
     * packets alone; this also serves as the automatic answer to the error dialog.
     */
    fun switchToStandardMode() {
        dialogCountdownJob?.cancel()
        _showRrErrorDialog.value = false
        _useHrvAnalysis.value = false
        _isRrDataAvailable.value = null
        calibrationSamples = 0
        _calibrationProgress.value = 0f
        onHrvSettingsChanged?.invoke(false)
        addDebugLog("FAILSAFE: User switched to Standard BPM mode.")
    }

    /**
     * Marks RR as available at once, because this is only reached after RR packets were seen, and
     * restarts calibration so HRV packets count from zero.
     */
    fun switchToAdvancedMode() {
        dialogCountdownJob?.cancel()
        _showRrFoundDialog.value = false
        _useHrvAnalysis.value = true
        _isRrDataAvailable.value = true
        calibrationSamples = 0
        _calibrationProgress.value = 0f
        onHrvSettingsChanged?.invoke(true)
        addDebugLog("UPGRADE: User switched to Advanced HRV mode.")
    }

    /**
     * Leaves BPM mode on; rrFoundOffered stays true, so the dialog does not come back this
     * session.
     */
    fun ignoreRrFound() {
        dialogCountdownJob?.cancel()
        _showRrFoundDialog.value = false
        addDebugLog("UPGRADE: User ignored detected RR data.")
    }

    /**
     * Runs in a coroutine so the 300 ms pause between hiding the dialog and restarting the
     * watchdog does not block the caller. RR lists are cleared so the watchdog's empty check only
     * sees data that arrives after the retry.
     */
    fun retryRrDetection() {
        viewModelScope.launch {
            dialogCountdownJob?.cancel()
            val retrySeconds = if (_specialSensorName.value != null) 20 else 10
            _showRrErrorDialog.value = false
            _rrSearchCountdown.value = retrySeconds
            _isRrDataAvailable.value = null
            calibrationSamples = 0
            _calibrationProgress.value = 0f
            rrIntervals.clear()
            recentRrIntervals.clear()
            settlingRrIntervals.clear()
            rrWatchdogJob?.cancel()
            
            delay(300)
            
            addDebugLog("FAILSAFE: User retrying RR detection (${retrySeconds}s).")
            startRrWatchdog(retrySeconds)
        }
    }

    /**
     * Handles one packet in a fixed order: record heart rate, handle RR (upgrade offer and
     * availability), count calibration, prune the 10-second RR window, run sleep detection, then
     * inertia protection. RR availability must be set before the calibration step so the first RR
     * packet already counts as a valid sample.
     */
    private fun processHeartRateData(data: HeartRateData) {
        packetsReceivedCount++
        val currentTime = System.currentTimeMillis()
        _heartRateData.value = data
        heartRates.add(data.heartRate)
        
        recentHeartRates.add(data.heartRate)
        // Keeps the window at 60 by dropping the oldest value.
        if (recentHeartRates.size > 60) recentHeartRates.removeAt(0)
        
        _averageHeartRate.value = if (heartRates.isNotEmpty()) heartRates.average().toInt() else null

        if (data.rrIntervals.isNotEmpty()) {
            // Offers the upgrade only once per settling phase, and only while still uncalibrated
            // in BPM mode. Ignoring it does not clear RR, and it is not offered again.
            if (!_useHrvAnalysis.value && _napState.value == NapState.SETTLING && !rrFoundOffered && !_isCalibrated.value) {
                // Marked before the dialog opens so later RR packets in the same session skip this
                // branch.
                rrFoundOffered = true
                _showRrFoundDialog.value = true
                addDebugLog("UPGRADE: RR data detected in BPM mode. Waiting 30s for user...")
                _rrDialogCountdown.value = 30
                dialogCountdownJob?.cancel()
                dialogCountdownJob = viewModelScope.launch {
                    while (_rrDialogCountdown.value > 0) {
                        delay(1000)
                        if (!isActive) return@launch
                        _rrDialogCountdown.value = _rrDialogCountdown.value - 1
                    }
                    if (_showRrFoundDialog.value && _napState.value == NapState.SETTLING) {
                        addDebugLog("UPGRADE: No response. Auto-switching to Advanced mode.")
                        _toastMessages.tryEmit("RR data found: switched to advanced HRV mode")
                        switchToAdvancedMode()
                    }
                }
            }

            // The first RR packet in HRV mode stops the watchdog; setting the countdown to 0 also
            // ends its loop if it is between ticks.
            if (_useHrvAnalysis.value && _isRrDataAvailable.value != true) {
                rrWatchdogJob?.cancel()
                _rrSearchCountdown.value = 0
                _isRrDataAvailable.value = true
                addDebugLog("PHASE: RR flow detected.")
            }
            
            rrIntervals.addAll(data.rrIntervals)
            // RR intervals arriving in ALARM or FINISHED go only into the overall and recent
            // lists.
            data.rrIntervals.forEach { rr ->
                recentRrIntervals.add(Pair(rr, currentTime))
                if (_napState.value == NapState.SETTLING) settlingRrIntervals.add(rr)
                else if (_napState.value == NapState.SLEEPING) sleepingRrIntervals.add(rr)
            }
        }

        // In HRV mode only packets after RR is confirmed count; in BPM mode every packet counts.
        // Example: with 90 required, 45 counted packets give progress 0.5.
        if (_napState.value == NapState.SETTLING && !_isCalibrated.value) {
            val hasValidSource = if (_useHrvAnalysis.value) _isRrDataAvailable.value == true else true
            if (hasValidSource) {
                calibrationSamples++
                _calibrationProgress.value = (calibrationSamples.toFloat() / requiredCalibrationSamples).coerceIn(0f, 1f)
                if (calibrationSamples >= requiredCalibrationSamples) {
                    _isCalibrated.value = true
                    monitoringStartTime = System.currentTimeMillis()
                    addDebugLog("PHASE: Calibration complete (${requiredCalibrationSamples}s).")
                }
            }
        }

        // Keep only RR intervals received within the last 10 seconds
        recentRrIntervals.removeAll { it.second < currentTime - 10000 }
        
        // Example: values 800, 820 and 840 ms inside the window give an average of 820.
        if (recentRrIntervals.isNotEmpty()) {
            _averageRrInterval.value = recentRrIntervals.map { it.first }.average().toInt()
        } else {
            _averageRrInterval.value = null
            // The warning repeats on every packet while the window is empty; availability turns
            // false only after more than 20 heart-rate samples, so early gaps only warn.
            if (_useHrvAnalysis.value && _isRrDataAvailable.value == true) {
                addDebugLog("WARN: RR flow lost (10s gap)")
                if (heartRates.size > 20) _isRrDataAvailable.value = false
            }
        }

        // Detection needs a finished calibration and either confirmed RR or BPM-only mode.
        if (_napState.value == NapState.SETTLING && _isCalibrated.value && 
            (_isRrDataAvailable.value == true || !_useHrvAnalysis.value)) {
            detectSleep()
        }

        // Runs on each sleeping packet; after a wake-up the state is ALARM, so it is not reached
        // again.
        if (_napState.value == NapState.SLEEPING && inertiaProtectionEnabled) {
            checkInertiaProtection(data.heartRate)
        }
    }

    /**
     * Two wake-up rules. First, each heart rate below 92% of baseline adds one to a cumulative
     * counter, and 600 such packets fire the alarm; with baseline 60, readings under 55.2 count.
     * Second, once more than 75% of the planned nap has passed since onset, a running mean is
     * kept, and after more than 60 such samples a reading over 105% of that mean fires the alarm.
     * The 75% uses totalDurationMillis, not the adapted countdown.
     */
    private fun checkInertiaProtection(currentHr: Int) {
        baselineHeartRate?.let { baseline ->
            if (currentHr < baseline * 0.92) {
                deepSleepCounterSeconds++
                if (deepSleepCounterSeconds >= 600) {
                    addDebugLog("INERTIA: Deep sleep limit reached (10m). Waking up.")
                    smartWakeupReason = "Deep Sleep Cap (10m)"
                    onTimerFinished("Smart Wakeup")
                    return
                }
            }
        }
        val now = System.currentTimeMillis()
        sleepOnsetTime?.let { onset ->
            val elapsed = now - onset
            if (elapsed.toFloat() / totalDurationMillis > 0.75) {
                sleepSamplesCount++
                averageSleepHeartRate = (averageSleepHeartRate * (sleepSamplesCount - 1) + currentHr) / sleepSamplesCount
                if (sleepSamplesCount > 60 && currentHr > averageSleepHeartRate * 1.05) {
                    addDebugLog("INERTIA: Natural wake-up detected (HR rise).")
                    smartWakeupReason = "Natural HR Rise"
                    onTimerFinished("Smart Wakeup")
                }
            }
        }
    }

    fun triggerTestVibration() { alarmController.vibrateParabola() }

    /**
     * Restarts the BLE collection after a 1.2-second pause and restarts calibration, but keeps the
     * recorded RR and heart-rate lists; with no stored device it only resets the counters.
     */
    fun resetRrCheck() {
        addDebugLog("Manual Reset triggered.")
        bleJob?.cancel()
        calibrationSamples = 0
        _calibrationProgress.value = 0f
        _isRrDataAvailable.value = null
        currentDevice?.let { device ->
            bleJob = viewModelScope.launch { 
                delay(1200)
                bleManager.connectToDevice(device).collect { data -> processHeartRateData(data) }
            }
        }
    }

    fun toggleGuidedBreathing(enabled: Boolean) { _guidedBreathingEnabled.value = enabled }
    /**
     * Also forwards the new speed to the registered listener.
     */
    fun updateBreathingSpeed(speed: Float) { _breathingSpeed.value = speed; onBreathingSpeedChanged?.invoke(speed) }

    /**
     * Called on each calibrated settling packet. If 3 minutes pass after calibration without a
     * confirmation in progress, it drops the baseline and sends the session back to calibration.
     * Otherwise it builds the baseline once, then checks the heart-rate target and optionally HRV,
     * and needs both to hold for 20 seconds.
     */
    private fun detectSleep() {
        if (!_isCalibrated.value) return
        monitoringStartTime?.let {
            // 180000 ms is 3 minutes; a running 20-second confirmation is not interrupted by this
            // rule.
            if (System.currentTimeMillis() - it > 180000 && sleepConditionStartTime == null) {
                addDebugLog("RECALIBRATION: No sleep detected in 3m. Updating baseline...")
                _isCalibrated.value = false
                calibrationSamples = 0
                _calibrationProgress.value = 0f
                // The BPM readings stay for the log; the new baseline takes only the latest ones.
                settlingRrIntervals.clear()
                baselineHeartRate = null
                baselineHrv = null
                monitoringStartTime = null
                return
            }
        }
        if (baselineHeartRate == null) {
            // Uses the newest N heart rates, which after a recalibration are the packets of the
            // new calibration run.
            val samples = heartRates.takeLast(requiredCalibrationSamples)
            baselineHeartRate = samples.average()
            val hrvSamples = settlingRrIntervals.takeLast(requiredCalibrationSamples)
            baselineHrv = calculateSimpleHRV(hrvSamples)
            val stdDev = calculateStandardDeviation(samples)
            // Example: stdDev 1.0 adds 0.02, so threshold 0.92 becomes 0.94 and a baseline of 65
            // gives a target of 61.1, truncated to 61; stdDev 3.5 lowers it to 0.90; the sum is
            // clamped to 0.85 to 0.99.
            val adaptiveOffset = when { stdDev < 1.2 -> 0.02; stdDev > 3.0 -> -0.02; else -> 0.0 }
            val effectiveThreshold = (dynamicThreshold + adaptiveOffset).coerceIn(0.85, 0.99)
            _targetBpm.value = (baselineHeartRate!! * effectiveThreshold).toInt()
            addDebugLog("MONITOR: Baseline ${baselineHeartRate?.toInt()} BPM. Target < ${_targetBpm.value} BPM")
            if (_useHrvAnalysis.value) addDebugLog("MONITOR: Baseline HRV: ${baselineHrv?.toInt()} ms")
        }
        // Averages up to the last 30 heart rates from the sliding window.
        val recentAvgHR = recentHeartRates.takeLast(30).average()
        val isHrConditionMet = recentAvgHR < _targetBpm.value!!
        // Uses the last 30 RR values of the whole session; fewer than 10 give null, which counts
        // as met below.
        val currentHrv = calculateSimpleHRV(rrIntervals.takeLast(30))
        var isHrvConditionMet = true
        if (_useHrvAnalysis.value && baselineHrv != null) {
            // Example: baseline HRV 100 ms needs current above 90; baseline 50 ms needs current
            // above 52.5.
            val factor = if (baselineHrv!! > 80) 0.90 else 1.05
            isHrvConditionMet = (currentHrv == null || currentHrv > baselineHrv!! * factor)
            if (!isHrvConditionMet && isHrConditionMet) addDebugLog("BLOCK: HRV too low (${currentHrv?.toInt()} ms vs Target > ${(baselineHrv!! * factor).toInt()} ms)")
        }
        // The first passing packet starts the clock, and a passing packet 20 s or more later
        // confirms sleep; any failing packet resets the clock.
        if (isHrConditionMet && isHrvConditionMet) {
            if (sleepConditionStartTime == null) {
                addDebugLog("TRIGGER: Conditions met. Confirming (20s)...")
                sleepConditionStartTime = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - sleepConditionStartTime!! >= 20000) {
                addDebugLog("TRIGGER: Sleep confirmed. BPM: ${recentAvgHR.toInt()}")
                onSleepDetected()
            }
        } else {
            if (sleepConditionStartTime != null) {
                val reason = if (!isHrConditionMet) "BPM rose to ${recentAvgHR.toInt()}" else "HRV dropped"
                addDebugLog("RESET: $reason")
            }
            sleepConditionStartTime = null
        }
    }

    /**
     * Population standard deviation (divides by n); an empty list gives 0.0.
     */
    private fun calculateStandardDeviation(samples: List<Int>): Double {
        if (samples.isEmpty()) return 0.0
        val m = samples.average()
        return Math.sqrt(samples.map { (it - m) * (it - m) }.sum() / samples.size)
    }

    /**
     * Cancels the safety timer and fits the nap into what is left of the safety window, with at
     * least 8 minutes. Example: safety 30 minutes and 15 minutes of settling leave 15, so a
     * 20-minute nap becomes 15; after 25 minutes of settling only 5 remain, so it becomes 8. It
     * reads lastSafetyLimitSet, not the minutes passed to the safety timer.
     */
    private fun onSleepDetected() {
        safetyTimerJob?.cancel()
        val now = System.currentTimeMillis()
        sleepOnsetTime = now
        val settlingElapsed = now - startTime
        val totalSafetyMillis = lastSafetyLimitSet * 60 * 1000L
        val remainingSafetyTime = totalSafetyMillis - settlingElapsed
        if (totalDurationMillis > remainingSafetyTime) {
            val minUltraNap = 8 * 60 * 1000L
            val adaptedDuration = maxOf(minUltraNap, remainingSafetyTime)
            _timeLeft.value = adaptedDuration
            wasDurationAdapted = true
            addDebugLog("COMPENSATION: Late onset. Nap adjusted to ${(adaptedDuration/60000).toInt()}m.")
        } else {
            _timeLeft.value = totalDurationMillis
            wasDurationAdapted = false
        }
        _napState.value = NapState.SLEEPING
        addDebugLog("PHASE: Sleeping. Monitoring interruptions...")
        // The vibration tells the user that sleep was detected.
        triggerTestVibration()
        startTimer()
    }

    /**
     * A single delay; it ends the session only if sleep was never detected by then.
     */
    private fun startSafetyTimer(limitMinutes: Int) {
        safetyTimerJob?.cancel()
        safetyTimerJob = viewModelScope.launch {
            delay(limitMinutes * 60 * 1000L)
            if (_napState.value == NapState.SETTLING) {
                addDebugLog("STOP: Safety Limit reached.")
                onTimerFinished("Safety Limit")
            }
        }
    }

    /**
     * Lowers the countdown by one second per tick until it reaches 0 or below, then starts the
     * alarm.
     */
    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (_timeLeft.value > 0) {
                delay(1000)
                _timeLeft.value -= 1000
            }
            onTimerFinished("Timer End")
        }
    }

    /**
     * Every wake-up path ends here: it closes both RR dialogs, switches to ALARM, records the
     * start time and trigger for the log, and starts the sound cycle and the elapsed-time ticker.
     */
    private fun onTimerFinished(trigger: String = "Unknown") {
        // A smart wake-up ends the countdown early, so it must not fire the alarm again later.
        timerJob?.cancel()
        dialogCountdownJob?.cancel()
        _showRrErrorDialog.value = false
        _showRrFoundDialog.value = false
        _napState.value = NapState.ALARM
        alarmStartTime = System.currentTimeMillis()
        wakeUpTrigger = trigger
        addDebugLog("PHASE: Alarm Active. Trigger: $trigger")
        startAlarmCycle()
        startAlarmTimer()
    }

    /**
     * Updates elapsed alarm time every 100 ms until stopAlarmSound or finishNap cancels it.
     */
    private fun startAlarmTimer() {
        alarmTimerJob?.cancel()
        alarmTimerJob = viewModelScope.launch {
            val start = System.currentTimeMillis()
            while (isActive) {
                _alarmTimeElapsed.value = System.currentTimeMillis() - start
                delay(100)
            }
        }
    }

    /**
     * Plays 30 seconds and pauses 60, a 90-second cycle; the state is checked only at the start of
     * each cycle.
     */
    private fun startAlarmCycle() {
        alarmCycleJob?.cancel()
        alarmCycleJob = viewModelScope.launch {
            while (_napState.value == NapState.ALARM) {
                alarmController.startAlarm()
                delay(30_000)
                alarmController.stopAlarm()
                delay(60_000)
            }
        }
    }

    /**
     * Allowed only before the alarm has started and before the session ends.
     */
    fun triggerAlarmTest() {
        if (_napState.value != NapState.FINISHED && _napState.value != NapState.ALARM) {
            addDebugLog("TEST: Manual Alarm trigger.")
            onTimerFinished("Manual Test")
        }
    }

    /**
     * Silences the alarm and records how long it rang; the state stays ALARM until finishNap.
     */
    fun stopAlarmSound() {
        addDebugLog("PHASE: Alarm stopped by user.")
        alarmCycleJob?.cancel()
        alarmTimerJob?.cancel()
        alarmController.stopAlarm()
        alarmDurationAtStop = alarmStartTime?.let { System.currentTimeMillis() - it }
    }

    /**
     * Runs once: a second call returns at the FINISHED check. It cancels every job except the RSSI
     * collector, sets FINISHED right away, then builds and stores the log in a coroutine; feedback
     * arguments are stored as given, including null.
     */
    fun finishNap(
        accuracy: Boolean? = null, intenseActivity: Boolean? = null,
        easyWakeUp: Boolean? = null, isEnvironmentPeaceful: Boolean? = null, feeling: Int? = null
    ) {
        if (_napState.value == NapState.FINISHED) return
        addDebugLog("PHASE: Session finished by user.")
        timerJob?.cancel()
        bleJob?.cancel()
        safetyTimerJob?.cancel()
        alarmCycleJob?.cancel()
        alarmTimerJob?.cancel()
        rrWatchdogJob?.cancel()
        dialogCountdownJob?.cancel()
        alarmController.stopAlarm()
        // Prefers the duration recorded by stopAlarmSound, otherwise measures up to now; null if
        // the alarm never started.
        val finalAlarmDuration = alarmDurationAtStop ?: alarmStartTime?.let { System.currentTimeMillis() - it }
        _napState.value = NapState.FINISHED
        viewModelScope.launch {
            val actualDeviceName = currentDevice?.name ?: "Unknown"
            // Labels the sensor RR or BPM from RR availability at finish time.
            val sensorInfo = "$actualDeviceName (${if (_isRrDataAvailable.value == true) "RR" else "BPM"})"
            val endTime = System.currentTimeMillis()
            val actualAverageRssi = if (rssiSamples.isNotEmpty()) rssiSamples.average().toInt() else 0
            
            // Example: a 1800-second session with 1710 packets gives 95.0%; the value is capped at
            // 100.
            val expectedDurationSec = ((endTime - startTime) / 1000).toInt()
            val reliabilityPct = if (expectedDurationSec > 0) {
                (packetsReceivedCount.toFloat() / expectedDurationSec * 100f).coerceAtMost(100f)
            } else 0f

            // Heart rate samples arrive about once per second, so the sample index approximates seconds since start
            val deepSleepMinutes = baselineHeartRate?.let { baseline ->
                if (heartRates.isNotEmpty()) {
                    // Skips samples from before onset: onset 12 minutes after start drops 720
                    // samples. The remaining readings under 92% of baseline are divided by 60 with
                    // integer division, giving whole minutes.
                    val sleepSamples = heartRates.drop((((sleepOnsetTime ?: startTime) - startTime) / 1000).toInt())
                    if (sleepSamples.isNotEmpty()) sleepSamples.count { it < baseline * 0.92 } / 60 else null
                } else null
            }

            val log = NapLog(
                startTime = startTime, endTime = endTime, durationMillis = endTime - startTime,
                detectedSleepTime = sleepOnsetTime, averageHeartRate = if (heartRates.isNotEmpty()) heartRates.average() else null,
                hrvScore = calculateSimpleHRV(rrIntervals), hrvChange = calculateHrvChange(),
                heartRateSamples = heartRates.toList(), rrIntervalSamples = rrIntervals.toList(), notes = "",
                baselineBpm = baselineHeartRate, targetBpm = _targetBpm.value,
                sessionLog = _debugLogs.value.reversed().joinToString("\n"),
                sensorInfo = sensorInfo,
                settingsSummary = "Nap: ${lastNapDurationSet}min, Safety: ${lastSafetyLimitSet}min, Sens: ${dynamicThreshold}, Calib: ${requiredCalibrationSamples}s, HRV: ${_useHrvAnalysis.value}",
                systemInfo = "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                signalQuality = "Avg RSSI: ${actualAverageRssi}dBm, Packet Reliability: ${String.format(Locale.getDefault(), "%.1f", reliabilityPct)}%",
                userAccuracy = accuracy, intenseActivity = intenseActivity,
                easyWakeUp = easyWakeUp, isEnvironmentPeaceful = isEnvironmentPeaceful,
                userFeeling = feeling, alarmDurationMillis = finalAlarmDuration,
                wakeUpTrigger = wakeUpTrigger, wasDurationAdapted = wasDurationAdapted,
                deepSleepMinutes = deepSleepMinutes, baselineHrv = baselineHrv,
                smartWakeupReason = smartWakeupReason
            )
            napDao.insertNapLog(log)
        }
    }

    /**
     * Sleeping HRV minus settling HRV, e.g. 55 - 40 = 15 ms; null if either list has fewer than 10
     * intervals.
     */
    private fun calculateHrvChange(): Double? {
        val hrvAwake = calculateSimpleHRV(settlingRrIntervals)
        val hrvSleep = calculateSimpleHRV(sleepingRrIntervals)
        return if (hrvAwake != null && hrvSleep != null) hrvSleep - hrvAwake else null
    }

    /**
     * Population standard deviation of the RR intervals in ms; fewer than 10 intervals give null.
     */
    private fun calculateSimpleHRV(intervals: List<Int>): Double? {
        if (intervals.size < 10) return null
        val mean = intervals.average()
        return Math.sqrt(intervals.sumOf { (it - mean) * (it - mean) } / intervals.size)
    }

    /**
     * Builds NapViewModel with the injected BLE manager, DAO and alarm controller; any other
     * requested class throws IllegalArgumentException.
     */
    class Factory(
        private val bleManager: BleManager, private val napDao: NapDao, private val alarmController: AlarmController
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(NapViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return NapViewModel(bleManager, napDao, alarmController) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
