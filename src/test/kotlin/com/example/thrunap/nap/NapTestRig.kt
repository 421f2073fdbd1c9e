package com.example.thrunap.nap

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.ble.BleManager
import com.example.thrunap.data.local.AppDatabase
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.data.preferences.Sensitivity
import com.example.thrunap.resetDatabaseSingleton
import com.example.thrunap.stubs.HeartRateStrap
import com.example.thrunap.ui.nap.NapState
import com.example.thrunap.ui.nap.NapViewModel
import com.example.thrunap.util.AlarmController
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource

/**
 * One nap as MainActivity runs it: the real BleManager connected to the strap stand-in, the real
 * AlarmController and database, time advanced on Robolectric's paused main looper (the strap beats
 * once a second there and the view model's delays follow it). Test classes instrument ui.nap, so
 * its System.currentTimeMillis() is Robolectric's clock (SystemClock.uptimeMillis()) too.
 */
class NapTestRig {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    val dao = run { resetDatabaseSingleton(); AppDatabase.getDatabase(ctx).napDao() }
    lateinit var strap: HeartRateStrap
    var startedAt = 0L
    val vm: NapViewModel = ViewModelProvider(store, NapViewModel.Factory(BleManager(ctx), dao, AlarmController(ctx)))[NapViewModel::class.java]
    val toasts = mutableListOf<String>()
    /** The alarm's MediaPlayers, newest last. */
    val players = mutableListOf<MediaPlayer>()
    val vibrator: ShadowVibrator get() = shadowOf(ctx.getSystemService(Vibrator::class.java))
    /** (time, state) at every state change. */
    val states = mutableListOf<Pair<Long, NapState>>()

    init {
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(30_000, 0)
        )
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /** Amplitudes of the last waveform vibration (Robolectric keeps its segments). */
    @Suppress("UNCHECKED_CAST")
    fun amplitudes(): List<Float> =
        (ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }.get(null) as List<Any>)
            .map { it.javaClass.getMethod("getAmplitude").invoke(it) as Float }

    fun start(
        rates: List<Int>, withRr: Boolean = true, duration: Int = 10, safety: Int = 30, smart: Boolean = true,
        sensitivity: Sensitivity = Sensitivity.MEDIUM, calibration: Int = 30, useHrv: Boolean = true, inertia: Boolean = false
    ) {
        if (::strap.isInitialized) strap.stopBeating()
        strap = HeartRateStrap(rates, withRr = withRr).apply { enableAdapter() }
        startedAt = SystemClock.uptimeMillis()
        // As MainActivity calls it: duration and safety twice
        vm.startNap(duration, safety, strap.device, smart, 6.0f, sensitivity, calibration, useHrv, duration, safety, inertia)
        strap.startBeating()
        watch()
    }

    private fun watch() {
        if (scope != null) return
        scope = MainScope().apply {
            launch { vm.napState.collect { states += SystemClock.uptimeMillis() to it } }
            launch { vm.toastMessages.collect { toasts += it } }
        }
    }
    private var scope: CoroutineScope? = null

    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Advances a second at a time until [done], failing after [limit] seconds. */
    fun runUntil(limit: Long, done: () -> Boolean): Long {
        for (s in 1..limit) { pass(1); if (done()) return s }
        fail("not reached in $limit s; log: ${vm.debugLogs.value.take(8)}"); return -1
    }

    /** When the view model last entered [state]. */
    fun entered(state: NapState): Long = states.last { it.second == state }.first

    /** A BPM-mode nap (strap without RR), calibrated on [calm] BPM for [calibration] s. */
    fun calibrated(calm: Int = 70, calibration: Int = 10, duration: Int = 10, safety: Int = 30, inertia: Boolean = false,
                   sensitivity: Sensitivity = Sensitivity.MEDIUM, rates: List<Int> = listOf(calm)) {
        start(rates, withRr = false, duration = duration, safety = safety, calibration = calibration, useHrv = false,
            inertia = inertia, sensitivity = sensitivity)
        runUntil(calibration + 10L) { vm.isCalibrated.value }
    }

    /** The newest saved log, once the view model's insert of log number [count] has landed. */
    fun savedLog(count: Int = 1): NapLog {
        repeat(200) {
            pass(0)
            runBlocking { dao.getAllNapLogs().first() }.takeIf { it.size >= count }?.let { logs -> return logs.maxBy { it.id } }
            Thread.sleep(10)
        }
        fail("no NapLog saved"); throw IllegalStateException()
    }

    fun close() {
        strap.stopBeating()
        store.clear()
        scope?.cancel()
        resetDatabaseSingleton()
    }
}
